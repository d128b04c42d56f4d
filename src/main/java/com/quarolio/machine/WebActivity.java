/*
 * Hosts the app's web portal in a full-screen WebView and connects page JavaScript to native
 * features through two bridges, "CosdApp" and "CosdPrint". onCreate builds the view tree (the
 * WebView plus a bottom download bar), sets up the WebView clients and a download-complete
 * receiver, then loads the start page or restores saved state. Page downloads reach native storage
 * by two paths: the page itself fetches them and streams base64 chunks to dlBegin/dlChunk/dlEnd,
 * or DownloadManager fetches them and its completion broadcast shows the bar. Shared fields carry
 * work that spans callbacks: transfer maps keyed by id, the admin-proof generation counter, the
 * pending media-permission request, and the saved audio state for meeting pages.
 */
package com.quarolio.machine;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Single-activity browser shell; nearly all behaviour is wired up inside onCreate as anonymous
 * clients and bridge objects that read and write the fields below.
 */
public class WebActivity extends FragmentActivity {
    /**
     * The one page WebView; bridge callbacks that run later check it for null before use.
     */
    private WebView web;
    /**
     * REQ_FILE pairs the file chooser with onActivityResult. REQ_MEDIA marks WebRTC permission
     * prompts, which are the only results onRequestPermissionsResult acts on. REQ_PERM is the
     * startup camera prompt and REQ_GALLERY the storage prompt after a failed gallery save; their
     * answers get no further handling here.
     */
    private static final int REQ_FILE=1001, REQ_PERM=2001, REQ_MEDIA=2002, REQ_GALLERY=7124;
    /**
     * Set by onShowFileChooser and answered once in onActivityResult, then cleared, so each
     * chooser gets exactly one reply.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * At most one WebRTC request waits for a runtime-permission answer; a newer request denies the
     * older one before replacing it.
     */
    private PermissionRequest pendingMedia=null;
    /**
     * Permissions refused during this activity's lifetime; they are never asked for again, so
     * later requests are granted only the resources already held.
     */
    private final HashSet<String> mediaRefused=new HashSet<>();

    // page downloads are streamed in through CosdApp.dlBegin/dlChunk/dlEnd
    private static final String DL_HOOK=
          "(function(){" +
          "if(window.__cosdDlHook)return;window.__cosdDlHook=1;" +
          "var B=window.CosdApp;if(!B||!B.dlBegin)return;" +
          "function send(name,mime,b64){var id='';try{id=B.dlBegin(name||'download',mime||'');}catch(e){}if(!id)return false;" +
          "var step=240000,i=0;try{while(i<b64.length){if(!B.dlChunk(id,b64.substr(i,step))){B.dlAbort(id);return false;}i+=step;}B.dlEnd(id);}catch(e){try{B.dlAbort(id);}catch(e2){}return false;}return true;}" +
          "function fromBlob(blob,name){try{var fr=new FileReader();fr.onload=function(){var s=String(fr.result||'');var p=s.indexOf(',');send(name,blob.type||'',p<0?'':s.slice(p+1));};fr.readAsDataURL(blob);}catch(e){}}" +
          "function nameOf(cd,fb){try{var m=/filename\\*=(?:UTF-8'')?([^;]+)/i.exec(cd||'')||/filename=([^;]+)/i.exec(cd||'');if(m&&m[1])return decodeURIComponent(m[1].replace(/^[\\s'\\x22]+|[\\s'\\x22]+$/g,''));}catch(e){}return fb||'download';}" +
          "window.__cosdGrab=function(u,cd){try{fetch(u).then(function(r){return r.blob();}).then(function(b){fromBlob(b,nameOf(cd,''));}).catch(function(){});}catch(e){}};" +
          "var AC=HTMLAnchorElement.prototype.click;" +
          "HTMLAnchorElement.prototype.click=function(){var self=this;try{var hf=self.getAttribute('href')||'';var dn=self.getAttribute('download');if(dn!==null&&/^(blob:|data:)/i.test(hf)){fetch(hf).then(function(r){return r.blob();}).then(function(b){fromBlob(b,dn||'download');}).catch(function(){try{AC.call(self);}catch(e){}});return;}}catch(e){}return AC.apply(self,arguments);};"
          + "})()";
    /**
     * Keeps a reference to the latest hidden print WebView while it loads; each doPrintHtml call
     * replaces it.
     */
    private WebView printWv;
    /**
     * rootFl stacks the page and the download bar; kbFix changes its height while the keyboard is
     * shown. dlTxt is always child 0 of dlBar.
     */
    private FrameLayout rootFl; private LinearLayout dlBar; private TextView dlTxt;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver dlRecv;
    /**
     * Runs only the bar's auto-hide; showDl clears every pending post before adding a new one, so
     * the timer counts from the latest download.
     */
    private final Handler dlH=new Handler();
    /**
     * Open stream per transfer id. All three maps receive an entry together in dlBegin and lose it
     * together in dlEnd, dlEndGallery, dlAbort, shareEnd or onDestroy.
     */
    private final HashMap<String,FileOutputStream> dlOpen=new HashMap<>();
    /**
     * Part file in the cache directory that backs each open stream.
     */
    private final HashMap<String,File> dlTmp=new HashMap<>();
    /**
     * Cleaned file name for each transfer, passed to Dl.freeFile, Gallery.save or used as the
     * share file name.
     */
    private final HashMap<String,String> dlName=new HashMap<>();
    /**
     * Counter joined with the current time to build transfer ids, so two transfers started in the
     * same millisecond still differ.
     */
    private int dlSeq=0;

    /**
     * Allow-list for hasApp and openApp; any other package name makes both return false.
     */
    private static final List<String> APP_OK=Arrays.asList("com.tencent.wework");
    /**
     * pendingSession is session JSON waiting to be written into the page on its next matching
     * load. startUrl is the page reloaded after that write, and the LAN fallback rewrites it.
     */
    private String pendingSession=null; private String startUrl="";
    /**
     * lanFellBack limits the host fallback to one per activity. loginMode comes from the "mode"
     * extra and makes the back key report RESULT_CANCELED.
     */
    private boolean lanFellBack=false; private boolean loginMode=false;
    // audio state saved while a /meet page is open
    private boolean meetAudioOn=false; private int meetOldMode=0; private boolean meetOldSpk=false;
    // request code for the screen-capture consent
    private static final int REQ_MP=7301; private String raSid="";
    /**
     * Last height applied to rootFl, or -1 when no keyboard is shown; -1 equals MATCH_PARENT, so
     * storing it restores full height.
     */
    private int kbH=-1;
    /**
     * Running proof flow, or null when idle.
     */
    private AdminBioFlow adminBioFlow;
    /**
     * URL of the approval page a flow belongs to. It is volatile because the liveness check handed
     * to AdminBioFlow.start reads it, and that check may run off the UI thread.
     */
    private volatile String adminBioUrl = "";
    /**
     * Generation counter. Every new flow and every page leave increments it, so checks and
     * callbacks that captured an older value see a mismatch and stop or are ignored.
     */
    private volatile int adminBioSeq = 0;
    /**
     * While true, a new proof request gets an immediate busy reply instead of starting a second
     * flow.
     */
    private boolean adminBioBusy = false;
    /**
     * Indexed by langIdx, so the order must stay Chinese, Vietnamese, English, matching LANGS_C.
     */
    private static final String[] OV_TIP=
        {"想看到管理员在你屏幕上画的红圈:请在接下来的页面打开【显示在其他应用上层】(不开也能共享屏幕)",
         "Để thấy vòng đỏ quản trị viên vẽ: hãy bật 「Hiển thị trên ứng dụng khác」 ở trang tiếp theo (không bật vẫn chia sẻ được)",
         "To see the admin's red circles on your screen, turn on \"Display over other apps\" on the next page (sharing works without it)"};

    /**
     * Invalidates any running proof flow when the page changes or the activity ends. The sequence
     * bump comes before cancel, so callbacks the old flow fires after this point fail their seq
     * check and never reach the page.
     */
    private void leaveAdminBioPage(String nextUrl) {
        // Recording the new URL lets doUpdateVisitedHistory skip repeated reports of the same
        // address without cancelling again.
        adminBioUrl = nextUrl == null ? "" : nextUrl;
        ++adminBioSeq;
        AdminBioFlow flow = adminBioFlow;
        adminBioFlow = null;
        // The flow is detached from the field first, so adminBioFlow is already null by the time
        // cancel runs.
        if (flow != null) flow.cancel();
        adminBioBusy = false;
    }

    /** Keeps focused inputs usable above the soft keyboard by shrinking the root layout. */
    @SuppressWarnings("deprecation")
    private void kbFix(){
        // The WebView must be focusable to receive soft-keyboard input.
        web.setFocusable(true); web.setFocusableInTouchMode(true);
        web.setOnTouchListener(new android.view.View.OnTouchListener(){
            public boolean onTouch(android.view.View v, android.view.MotionEvent e){
                int a=e.getActionMasked();
                // A down or up touch moves focus to the WebView. The listener returns false, so
                // the page still receives the touch normally.
                if(a==android.view.MotionEvent.ACTION_DOWN||a==android.view.MotionEvent.ACTION_UP)
                    if(!v.hasFocus()) v.requestFocus();
                return false;
            }
        });
        // Resizes the root itself on every global layout rather than relying on the window's
        // resize behaviour, which a full-screen window does not apply.
        final android.view.View decor=getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener(){
            @Override public void onGlobalLayout(){
                if(rootFl==null)return;
                Rect r=new Rect(); decor.getWindowVisibleDisplayFrame(r);
                int full=decor.getRootView().getHeight();
                // The keyboard height is the part of the root view below the visible frame.
                int kb=full-r.bottom;
                int h=-1;
                // A gap above one fifth of the screen counts as a keyboard. Example: full 2400,
                // visible bottom 1400, root top 0 gives kb 1000 > 480, so h = max(200, 1400 - 0) =
                // 1400.
                if(kb>full/5){
                    int[] lo=new int[2]; rootFl.getLocationOnScreen(lo);
                    h=Math.max(200, r.bottom-lo[1]);   // keyboard is up
                }
                // Skipping an unchanged height avoids asking for another layout, which would fire
                // this listener again.
                if(h==kbH)return; kbH=h;
                android.view.ViewGroup.LayoutParams lp=rootFl.getLayoutParams();
                if(lp!=null && lp.height!=h){ lp.height=h; rootFl.setLayoutParams(lp); }
                // scroll the focused field into view
                if(h!=-1 && web!=null) web.postDelayed(new Runnable(){ public void run(){
                    try{ web.evaluateJavascript("(function(){var a=document.activeElement;if(a&&/INPUT|TEXTAREA|SELECT/.test(a.tagName)&&a.scrollIntoView)a.scrollIntoView({block:'center'});})();",null);}catch(Exception ex){}
                }}, 120);
            }
        });
    }

    /**
     * Builds and wires everything in order: immersive flags, camera prompt, start URL, view tree,
     * settings, page client, both bridges, chrome client, download listener, completion receiver,
     * then restore or load.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Deprecated immersive flags hide the status and navigation bars; the suppression on the
        // method covers them.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The camera is requested up front; the answer arrives under REQ_PERM and is not acted on.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERM);
        }

        String url = getIntent().getStringExtra("url");
        // Without a "url" extra the portal under the current HomeActivity.BASE opens.
        if (url == null || url.isEmpty()) url = HomeActivity.BASE + "/portal";
        startUrl = url;

        web = new WebView(this);
        rootFl=new FrameLayout(this);
        rootFl.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootFl.addView(buildDlBar());
        setContentView(rootFl);
        // kbFix uses web immediately and rootFl inside its listener, so it must run after both
        // exist.
        kbFix();
        WebSettings s = web.getSettings();
        // JavaScript and DOM storage are needed for the injected hooks and the localStorage
        // session keys.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setAllowFileAccess(true);
        s.setSupportZoom(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends " CosdApp/<versionName>" to the user agent, or a fixed version when the package
        // lookup fails. A " CosdNum/" token follows with the locale's decimal and grouping
        // characters as two 4-digit hex code points; '.' and ',' give 002E002C.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            s.setUserAgentString(s.getUserAgentString() + " CosdApp/" + pi.versionName);
        } catch (Exception e) {
            s.setUserAgentString(s.getUserAgentString() + " CosdApp/1.6");
        }
        // UA carries the locale's decimal and grouping separators
        try{ java.text.DecimalFormatSymbols d=java.text.DecimalFormatSymbols.getInstance(java.util.Locale.getDefault()); char d1=d.getDecimalSeparator(),g1=d.getGroupingSeparator(); s.setUserAgentString(s.getUserAgentString()+String.format(java.util.Locale.US," CosdNum/%04X%04X",(int)d1,(int)g1)); }catch(Exception ig){}
        // Plain-http subresources on https pages are blocked.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        pendingSession = getIntent().getStringExtra("session");
        loginMode = "login".equals(getIntent().getStringExtra("mode"));

        // Page client: certificate errors cancel the load, outside links go to other apps, and
        // each finished load reinstalls the hooks and may hand over the session.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String u) {
                // only the ERP's own pages load here, with the bridges; other sites open in the browser
                if (!URLUtil.isNetworkUrl(u) || !AdminBioProtocol.trustedOrigin(u).isEmpty()) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception ignore) {}
                return true;
            }

            // LAN host unreachable: fall back to the public host once
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only a main-frame failure on the LAN host triggers the switch to the public
                // host, and lanFellBack allows it once.
                try {
                    if (req == null || !req.isForMainFrame()) return;
                    if (lanFellBack) return;
                    String bad = req.getUrl().toString();
                    if (!bad.startsWith("https://erp.lan.example")) return;
                    lanFellBack = true;
                    // HomeActivity.BASE is shared state, so later pages, downloads and print base
                    // URLs in the process also use the public host.
                    HomeActivity.BASE = "https://erp.example";
                    // The path and query are kept and only the host prefix is swapped, so "<LAN
                    // host>/portal?x=1" becomes "<public host>/portal?x=1".
                    startUrl = "https://erp.example" + bad.substring("https://erp.lan.example".length());
                    // localStorage is per origin, so the stored session is queued again to be
                    // injected into the new host on its first finished load.
                    String j = Sess.json(WebActivity.this);
                    if (!j.isEmpty()) pendingSession = j;
                    v.loadUrl(startUrl);
                } catch (Exception ignore) {}
            }

            // Also called for in-page history changes. Any URL other than the recorded approval
            // page cancels a running proof flow.
            @Override
            public void doUpdateVisitedHistory(WebView v, String u, boolean isReload) {
                String nextUrl = u == null ? "" : u;
                if (!nextUrl.equals(adminBioUrl)) leaveAdminBioPage(nextUrl);
                meetMode(isMeetUrl(u));
            }

            @Override
            public void onPageFinished(WebView v, String u) {
                // Also set from doUpdateVisitedHistory; meetMode ignores repeats, so calling it
                // from both places does no extra audio switching.
                meetMode(isMeetUrl(u));
                // route blob:/data: downloads through CosdApp
                try {
                    // DL_HOOK sets a window flag, so running it after every load does nothing on a
                    // page that already has it. It defines __cosdGrab and makes anchor clicks with
                    // a download attribute and a blob: or data: href read the blob in the page. It
                    // sends base64 in 240000-char slices, so 600000 chars means three dlChunk
                    // calls of 240000, 240000 and 120000. A falsy chunk reply or an exception
                    // calls dlAbort.
                    v.evaluateJavascript(DL_HOOK, null);
                } catch (Exception ignore) {}
                // route window.print() to CosdPrint.printSelf()
                try {
                    // PRINT_HOOK likewise runs once per page, and only when the CosdPrint bridge
                    // is present.
                    v.evaluateJavascript(PRINT_HOOK, null);
                } catch (Exception ignore) {}
                // hand the saved session to the page once, then reload the start page
                if (pendingSession != null && u != null && u.startsWith(originOf(startUrl))) {
                    // The session is cleared before the script runs, so later loads do not inject
                    // it again. It goes in only when the page shares startUrl's origin, and
                    // startUrl is reloaded afterwards so the page starts with the stored token.
                    final String js = pendingSession;
                    pendingSession = null;
                    v.evaluateJavascript(injectJs(js), new ValueCallback<String>() {
                        @Override public void onReceiveValue(String r) { web.loadUrl(startUrl); }
                    });
                }
            }
        });

        // Bridge methods run on a WebView background thread, so anything that touches views or
        // starts activities is posted with runOnUiThread.
        web.addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public boolean hasApp(String pkg) {
                // Requires the allow-list and an installed package with a launcher intent.
                try { return pkg != null && APP_OK.contains(pkg) && getPackageManager().getLaunchIntentForPackage(pkg) != null; }
                catch (Exception e) { return false; }
            }
            @android.webkit.JavascriptInterface
            public boolean openApp(String pkg) {
                // Returns true once a launch intent exists; the start itself happens later on the
                // UI thread, and its failure is not reported.
                if (pkg == null || !APP_OK.contains(pkg)) return false;
                try {
                    Intent it = getPackageManager().getLaunchIntentForPackage(pkg);
                    if (it == null) return false;
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    runOnUiThread(new Runnable() { public void run() { try { startActivity(it); } catch (Exception ignore) {} } });
                    return true;
                } catch (Exception e) { return false; }
            }

            @android.webkit.JavascriptInterface
            public int adminBioVersion() { return 1; }

            @android.webkit.JavascriptInterface
            public void adminBioProof(final String request) {
                runOnUiThread(() -> {
                    if (web == null) return;
                    String requestId = "";
                    try { requestId = new JSONObject(request).optString("requestId", ""); }
                    catch (Exception ignore) {}
                    // Ids longer than 96 characters are dropped, so a 100-character id comes back
                    // as "".
                    if (requestId.length() > 96) requestId = "";
                    // A running flow blocks new ones. The page gets ok=false, busy=true and no new
                    // flow starts.
                    if (adminBioBusy) {
                        try {
                            JSONObject busy = new JSONObject().put("ok", false).put("pending", false)
                                    .put("busy", true).put("requestId", requestId)
                                    .put("msg", "上一次手机验证仍在进行，请先完成或取消，再重新准备验证");
                            toWeb("window.cosdAdminBioResult&&window.cosdAdminBioResult(" + busy.toString() + ")");
                        } catch (Exception ignore) {}
                        return;
                    }
                    final String current = web.getUrl();
                    // Outside an approval page the request is dropped with no reply.
                    if (current == null || !AdminBioProtocol.isApprovalPage(current)) return;
                    adminBioUrl = current;
                    // The new generation number is captured by both the liveness check and the
                    // callbacks below.
                    final int seq = ++adminBioSeq;
                    adminBioBusy = true;
                    final String rid = requestId;
                    // The liveness check stays true only while no newer flow or page change has
                    // happened and the activity is neither finishing nor destroyed.
                    adminBioFlow = AdminBioFlow.start(WebActivity.this, request, current,
                            () -> seq == adminBioSeq && current.equals(adminBioUrl)
                                    && !isFinishing() && !isDestroyed(),
                            new AdminBioFlow.Callback() {
                                @Override public void result(boolean ok, boolean pending, String msg) {
                                    // Results from an older generation are ignored. A current
                                    // result clears busy so a new request can start.
                                    if (seq != adminBioSeq) return;
                                    adminBioBusy = false;
                                    adminBioFlow = null;
                                    try {
                                        JSONObject out = new JSONObject().put("ok", ok).put("pending", pending)
                                                .put("requestId", rid).put("msg", msg);
                                        toWeb("window.cosdAdminBioResult&&window.cosdAdminBioResult(" + out.toString() + ")");
                                    } catch (Exception ignore) {}
                                }
                                @Override public void progress(String stage, String msg) {
                                    // Progress for an older generation is dropped, and progress
                                    // leaves the busy flag as it is.
                                    if (seq != adminBioSeq) return;
                                    try {
                                        JSONObject out = new JSONObject().put("stage", stage)
                                                .put("requestId", rid).put("msg", msg);
                                        toWeb("window.cosdAdminBioProgress&&window.cosdAdminBioProgress(" + out.toString() + ")");
                                    } catch (Exception ignore) {}
                                }
                            });
                });
            }
            // Direct pass-throughs to BioLogin and BioAuth for the page's biometric screens.
            @android.webkit.JavascriptInterface
            public boolean canBio() { return BioLogin.available(WebActivity.this); }
            @android.webkit.JavascriptInterface
            public boolean isBound() { return BioAuth.hasToken(WebActivity.this); }
            @android.webkit.JavascriptInterface
            public String boundAcc() { return BioAuth.boundAcc(WebActivity.this); }
            @android.webkit.JavascriptInterface
            public void unbind() { BioAuth.clear(WebActivity.this); }
            @android.webkit.JavascriptInterface
            public void loginDone(final String sessionJson) {
                runOnUiThread(new Runnable() { public void run() {
                    if (sessionJson == null || sessionJson.isEmpty()) return;
                    Sess.save(WebActivity.this, sessionJson);
                    setResult(RESULT_OK);
                    finish();
                }});
            }
            @android.webkit.JavascriptInterface
            public void bindFinished(final int pending) {
                runOnUiThread(new Runnable() { public void run() {
                    Sess.clear(WebActivity.this);
                    String m=(pending==1)?"绑定已提交，等管理员审核通过后，开 APP 按指纹登录":"绑定成功，开 APP 按指纹登录";
                    Toast.makeText(WebActivity.this, m, Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED); finish();
                }});
            }
            @android.webkit.JavascriptInterface
            public void goLogin() {
                runOnUiThread(new Runnable() { public void run() { Sess.clear(WebActivity.this); setResult(RESULT_CANCELED); finish(); }});
            }
            @android.webkit.JavascriptInterface
            public void verifyBio() {
                runOnUiThread(new Runnable() { public void run() {
                    BioLogin.verify(WebActivity.this, "指纹验证", "按一下指纹继续", "取消", new BioLogin.Cb() {
                        public void ok(String tok){ toWeb("cosdBioVerifyResult(true,"+jsStr(tok)+",'')"); }
                        public void fail(String m){ toWeb("cosdBioVerifyResult(false,'',"+jsStr(m==null?"":m)+")"); }
                    });
                }});
            }
            // chunked transfer of a page download into a cache file
            @android.webkit.JavascriptInterface
            public String dlBegin(final String name, String mime) {
                // Ids look like "dl3_<millis>". On any failure "" is returned, and DL_HOOK's send
                // stops when it receives an empty id.
                try { String id="dl"+(++dlSeq)+"_"+System.currentTimeMillis();
                      File tmp=new File(getCacheDir(), id+".part");
                      dlOpen.put(id,new FileOutputStream(tmp)); dlTmp.put(id,tmp); dlName.put(id,Dl.safeName(name)); return id;
                } catch (Exception e) { return ""; }
            }
            @android.webkit.JavascriptInterface
            public boolean dlChunk(String id,String b64){ FileOutputStream s=dlOpen.get(id); if(s==null||b64==null)return false;
                try{ s.write(android.util.Base64.decode(b64,android.util.Base64.DEFAULT)); return true;}catch(Exception e){return false;} }
            @android.webkit.JavascriptInterface
            public String dlEnd(String id){ FileOutputStream s=dlOpen.remove(id); File tmp=dlTmp.remove(id); String nm=dlName.remove(id);
                if(s==null||tmp==null)return ""; try{s.flush();s.close();}catch(Exception ig){}
                try{ File out=Dl.freeFile(WebActivity.this,nm);
                     if(!tmp.renameTo(out)){ java.io.FileInputStream in=new java.io.FileInputStream(tmp); java.io.FileOutputStream o=new java.io.FileOutputStream(out);
                          byte[] b=new byte[65536]; int n; while((n=in.read(b))>0)o.write(b,0,n); o.close(); in.close(); tmp.delete();}
                     showDl(out); return out.getName(); }catch(Exception e){return "";}
            }
            // finishes a transfer into the photo gallery instead of the downloads folder
            @android.webkit.JavascriptInterface
            public String dlEndGallery(String id){ FileOutputStream s=dlOpen.remove(id); File tmp=dlTmp.remove(id); String nm=dlName.remove(id);
                if(s==null||tmp==null)return ""; try{s.flush();s.close();}catch(Exception ig){}
                String r=Gallery.save(WebActivity.this,tmp,nm); tmp.delete();
                if(!r.isEmpty()) runOnUiThread(new Runnable(){public void run(){ Toast.makeText(WebActivity.this,"已保存到相册 / Đã lưu vào thư viện ảnh",Toast.LENGTH_SHORT).show(); }});
                else { if(Build.VERSION.SDK_INT<29 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
                        runOnUiThread(new Runnable(){public void run(){ requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQ_GALLERY); }});
                }
                return r;
            }
            @android.webkit.JavascriptInterface
            public void dlAbort(String id){ FileOutputStream s=dlOpen.remove(id); File tmp=dlTmp.remove(id); dlName.remove(id); if(s!=null)try{s.close();}catch(Exception i){} if(tmp!=null)tmp.delete(); }
            @android.webkit.JavascriptInterface
            public void openDownloads(){ runOnUiThread(new Runnable(){public void run(){ startActivity(new Intent(WebActivity.this, DownloadsActivity.class)); }}); }
            @android.webkit.JavascriptInterface
            public void bind(final String devTok, final String acc) {
                runOnUiThread(new Runnable() { public void run() {
                    BioLogin.bind(WebActivity.this, devTok, acc, "绑定指纹", "按一下指纹完成绑定", "取消", new BioLogin.Cb() {
                        public void ok(String tok){ toWeb("cosdBioBindResult(true,'')"); }
                        public void fail(String m){ toWeb("cosdBioBindResult(false,"+jsStr(m==null?"":m)+")"); }
                    });
                }});
            }
            @android.webkit.JavascriptInterface
            public boolean bgRing() { return PushService.running; }

            // asks for screen-capture consent; the result arrives in onActivityResult
            @android.webkit.JavascriptInterface
            public void raShare(final String sid) {
                runOnUiThread(new Runnable() { public void run() {
                    raSid = sid==null ? "" : sid;
                    try {
                        android.media.projection.MediaProjectionManager mpm =
                            (android.media.projection.MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                        startActivityForResult(mpm.createScreenCaptureIntent(), REQ_MP);
                    } catch (Exception e) { toastUi(String.valueOf(e.getMessage())); }
                }});
            }
            @android.webkit.JavascriptInterface
            public void raStop() { RaShareService.stop(WebActivity.this); }

            @android.webkit.JavascriptInterface
            public boolean raSharing(String sid) { return RaShareService.sharing(sid); }

            @android.webkit.JavascriptInterface
            public boolean raCtl() { return true; }

            @android.webkit.JavascriptInterface
            public boolean canShare() { return true; }

            @android.webkit.JavascriptInterface
            public boolean shareEnd(String id, String text, String target) {
                FileOutputStream st = dlOpen.remove(id); File tmp = dlTmp.remove(id); String name = dlName.remove(id);
                if (st == null || tmp == null) return false;
                try { st.flush(); st.close(); } catch (Exception ig) {}
                try {
                    File dir = new File(getCacheDir(), "share");
                    dir.mkdirs(); File[] olds = dir.listFiles();
                    // drop shared copies older than three days
                    if (olds != null) for (File f : olds)
                        if (System.currentTimeMillis() - f.lastModified() > 3 * 86400000L) delTree(f);
                    File sub = new File(dir, String.valueOf(System.currentTimeMillis()));
                    // A missing or empty name falls back to "file".
                    sub.mkdirs(); File out = new File(sub, (name != null && !name.isEmpty()) ? name : "file");
                    if (!tmp.renameTo(out)) {
                        java.io.FileInputStream in = new java.io.FileInputStream(tmp); java.io.FileOutputStream o = new java.io.FileOutputStream(out);
                        byte[] b = new byte[65536]; int n; while ((n = in.read(b)) > 0) o.write(b, 0, n); o.close(); in.close(); tmp.delete();
                    }
                    // The authority "<package>.fileprovider" must match a FileProvider declared
                    // for this app, or getUriForFile throws and the error toast shows.
                    android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(WebActivity.this, getPackageName() + ".fileprovider", out);
                    // The extension is the text after the last dot, lowercased; "Report.PDF" gives
                    // "pdf", and a name without a dot gives "".
                    String ext = "", nm = out.getName(); int pi = nm.lastIndexOf('.'); if (pi >= 0) ext = nm.substring(pi + 1).toLowerCase(java.util.Locale.ROOT);
                    // An unknown extension shares as application/octet-stream.
                    String m = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext); if (m == null) m = "application/octet-stream";
                    final String fm = m;
                    runOnUiThread(new Runnable() { public void run() { shareUri(uri, fm, text, target); } });
                    return true;
                } catch (Exception e) { toastUi("分享没成功 / Chia sẻ không thành công: " + e.getMessage()); return false; }
            }
        }, "CosdApp");

        // Print bridge: ok() always returns true; printHtml prints supplied markup in a separate
        // view, and printSelf prints the current page.
        web.addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public boolean ok(){ return true; }
            @android.webkit.JavascriptInterface
            public void printHtml(final String html, final String title, final String base){
                runOnUiThread(new Runnable(){ public void run(){ doPrintHtml(html, title, base); } });
            }
            @android.webkit.JavascriptInterface
            public void printSelf(final String title){ runOnUiThread(new Runnable(){ public void run(){ startPrint(web, title); } }); }
        }, "CosdPrint");

        web.setWebChromeClient(new WebChromeClient() {
            // Requests are handled on the UI thread because they may prompt for runtime
            // permissions.
            @Override public void onPermissionRequest(final PermissionRequest request){
                runOnUiThread(new Runnable(){ public void run(){ handleMediaRequest(request); } });
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request){
                // Only the request being held is dropped; a cancel for any other request changes
                // nothing.
                if(pendingMedia==request) pendingMedia=null;
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params){
                // Kept until onActivityResult answers it; if the chooser cannot start, it is
                // cleared at once.
                filePathCallback = cb;
                try { startActivityForResult(params.createIntent(), REQ_FILE); return true; }
                catch (Exception e) { filePathCallback = null; return false; }
            }
        });

        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String u, String ua, String cd, String mime, long len) {
                if (u == null || u.isEmpty()) return;
                // blob:/data: URLs can only be read by the page itself
                if (u.startsWith("blob:") || u.startsWith("data:")) {
                    // Same script as grabByJs; it does nothing when the page has no __cosdGrab
                    // yet.
                    final String js="try{window.__cosdGrab&&window.__cosdGrab("+jsStr(u)+","+jsStr(cd==null?"":cd)+")}catch(e){}";
                    runOnUiThread(new Runnable(){public void run(){ web.evaluateJavascript(js,null); }});
                    return;
                }
                // The name is used both for the toast and as the DownloadManager title and file
                // name.
                final String name=Dl.safeName(URLUtil.guessFileName(u, cd, mime));
                // own server: fetch inside the page so its session is used
                boolean own = (startUrl!=null && originOf(startUrl).equalsIgnoreCase(originOf(u)))
                           || (originOf(HomeActivity.BASE + "/").equalsIgnoreCase(originOf(u)));
                // Own-origin files go through DL_HOOK and end in dlEnd, so their bar appears
                // through showDl rather than the receiver.
                if (own) {
                    grabByJs(u, cd);
                    toastUi(DL_START[langIdx()] + name);
                    return;
                }
                try {
                    DownloadManager.Request req=new DownloadManager.Request(Uri.parse(u));
                    // The WebView's cookies and user agent are copied so the download request
                    // carries the same session as the page.
                    String ck=CookieManager.getInstance().getCookie(u);
                    if(ck!=null) req.addRequestHeader("Cookie",ck);
                    if(ua!=null) req.addRequestHeader("User-Agent",ua);
                    if(mime!=null && !mime.isEmpty()) req.setMimeType(mime);
                    req.setTitle(name);
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saves into the app's own external Downloads directory.
                    req.setDestinationInExternalFilesDir(WebActivity.this, Environment.DIRECTORY_DOWNLOADS, name);
                    DownloadManager mgr=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                    mgr.enqueue(req);
                    toastUi(DL_START[langIdx()] + name);
                } catch (Exception e) {
                    // fall back to fetching inside the page
                    grabByJs(u, cd);
                }
            }
        });

        // show the download bar when a DownloadManager download completes
        dlRecv = new BroadcastReceiver() {
            // Looks up the finished download by id; a missing id gives -1. A download with no
            // local URI shows nothing.
            @Override public void onReceive(Context c, Intent i2) {
                try {
                    long id = i2.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor cu = mgr.query(new DownloadManager.Query().setFilterById(id));
                    if (cu != null && cu.moveToFirst()) {
                        int ix = cu.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String lu = (ix >= 0) ? cu.getString(ix) : null;
                        // The local URI is a file: URI, so its path is the saved file.
                        if (lu != null) showDl(new File(Uri.parse(lu).getPath()));
                    }
                    if (cu != null) cu.close();
                } catch (Exception ig) {}
            }
        };
        IntentFilter filt = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the registration takes an explicit export flag.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(dlRecv, filt, Context.RECEIVER_EXPORTED);
        else registerReceiver(dlRecv, filt);

        // After recreation the saved history is restored instead of loading the start URL again.
        if (savedInstanceState != null)  web.restoreState(savedInstanceState);
        else                             web.loadUrl(url);
    }

    /**
     * Maps the "lang" preference (default "zh") to an index into the three-language arrays; "vi"
     * gives 1. An unknown code or any error gives 0.
     */
    private int langIdx(){
        try { String c=getSharedPreferences("cfg",MODE_PRIVATE).getString("lang","zh");
              for(int i=0;i<LANGS_C.length;i++) if(LANGS_C[i].equals(c)) return i; } catch(Exception x){}
        return 0;
    }
    /**
     * Defines the index order every three-language array in this class follows.
     */
    private static final String[] LANGS_C={"zh","vi","en"};
    private static final String[] DL_START={"开始下载：","Bắt đầu tải: ","Downloading: "};
    private static final String[] DL_FAIL={"下载失败：","Tải thất bại: ","Download failed: "};
    private static final String[] DL_OK={"已保存：","Đã lưu: ","Saved: "};
    private static final String[] DL_OPEN={"打开","Mở","Open"};
    private static final String[] DL_LIST={"下载列表","Danh sách tải về","Downloads"};

    /**
     * Example: at density 3.0, dp(14) is 42 pixels.
     */
    private int dp(int v){ return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    /** Opens the system share sheet for a FileProvider URI. */
    private void shareUri(android.net.Uri uri, String mime, String text, String target){
        Intent it=new Intent(Intent.ACTION_SEND);
        it.setType(mime);
        it.putExtra(Intent.EXTRA_STREAM, uri);
        if(text!=null && !text.trim().isEmpty()) it.putExtra(Intent.EXTRA_TEXT, text.trim());
        it.setClipData(android.content.ClipData.newRawUri("", uri));
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(it,
                "wechat".equals(target) ? "分享到微信 / Chia sẻ qua WeChat"
                                        : "分享 / Chia sẻ"));
        } catch (Exception e) {
            toastUi("这台手机没有能分享的程序 / Không có ứng dụng để chia sẻ");
        }
    }

    /**
     * Deletes depth-first, because a directory can be deleted only once it is empty.
     */
    private static void delTree(File f){
        File[] cc = f.listFiles();
        if (cc != null) for (File c : cc) delTree(c);
        f.delete();
    }

    /**
     * Usable from bridge threads, since the toast is posted to the UI thread.
     */
    private void toastUi(final String m){ runOnUiThread(new Runnable(){ public void run(){ Toast.makeText(WebActivity.this,m,Toast.LENGTH_SHORT).show(); }}); }

    /**
     * Builds the bar hidden and pinned to the bottom with margins. dlTxt takes the free width as
     * child 0, and showDl appends the chips after it.
     */
    private LinearLayout buildDlBar(){
        dlBar=new LinearLayout(this); dlBar.setOrientation(LinearLayout.HORIZONTAL); dlBar.setGravity(Gravity.CENTER_VERTICAL);
        dlBar.setPadding(dp(14),dp(10),dp(10),dp(10));
        GradientDrawable bg=new GradientDrawable(); bg.setCornerRadius(dp(12)); bg.setColor(Color.parseColor("#16233A")); bg.setStroke(dp(1),Color.parseColor("#2C405F"));
        dlBar.setBackground(bg); dlBar.setVisibility(View.GONE);
        dlTxt=new TextView(this); dlTxt.setTextColor(Color.parseColor("#E7EEFB")); dlTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP,13); dlTxt.setMaxLines(2);
        dlTxt.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        dlBar.addView(dlTxt);
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.BOTTOM; lp.setMargins(dp(12),0,dp(12),dp(16)); dlBar.setLayoutParams(lp);
        return dlBar;
    }

    /**
     * Can be called from any thread. Each call replaces the previous chips, so the bar shows only
     * the latest file, and it restarts the 10-second hide timer.
     */
    private void showDl(final File f){
        if(f==null)return;
        runOnUiThread(new Runnable(){ public void run(){
            // The language index is captured once, so the text and the Open action use the same
            // language.
            final int L=langIdx();
            dlTxt.setText("✔ "+DL_OK[L]+f.getName()+"  ·  "+Dl.human(f.length()));
            while(dlBar.getChildCount()>1) dlBar.removeViewAt(1);   // keep only the text
            dlBar.addView(chip(DL_OPEN[L],"#2F9E6F",new View.OnClickListener(){public void onClick(View v){ Dl.open(WebActivity.this,f,L); }}));
            dlBar.addView(chip(DL_LIST[L],"#3A86C8",new View.OnClickListener(){public void onClick(View v){ startActivity(new Intent(WebActivity.this, DownloadsActivity.class)); }}));
            dlBar.setVisibility(View.VISIBLE);
            dlH.removeCallbacksAndMessages(null);
            dlH.postDelayed(new Runnable(){public void run(){ if(dlBar!=null) dlBar.setVisibility(View.GONE); }},10000);
        }});
    }

    /**
     * Builds a rounded coloured button with an 8 dp left gap from the previous child.
     */
    private TextView chip(String txt,String color,View.OnClickListener cb){
        TextView t=new TextView(this); t.setText(txt); t.setTextColor(Color.WHITE); t.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
        t.setPadding(dp(14),dp(8),dp(14),dp(8));
        GradientDrawable b=new GradientDrawable(); b.setCornerRadius(dp(10)); b.setColor(Color.parseColor(color)); t.setBackground(b);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin=dp(8); t.setLayoutParams(lp); t.setOnClickListener(cb); return t;
    }

    /**
     * Asks the page to fetch the URL itself through DL_HOOK's __cosdGrab; it does nothing before
     * the hook is installed.
     */
    private void grabByJs(String u,String cd){
        final String js="try{window.__cosdGrab&&window.__cosdGrab("+jsStr(u)+","+jsStr(cd==null?"":cd)+")}catch(e){}";
        runOnUiThread(new Runnable(){public void run(){ if(web!=null) web.evaluateJavascript(js,null); }});
    }

    private static String originOf(String u){
        if(u==null)return ""; int p=u.indexOf("://"); if(p<0)return u; int q=u.indexOf('/',p+3); return q<0?u+"/":u.substring(0,q+1); }

    /** Copies the session JSON into the page's localStorage keys and the cosd_token cookie. */
    private static String injectJs(String j){
        return "(function(){try{var j="+j+";var m={"
            +"cosd_token:j.token,cosd_name:j.name,cosd_acc:j.acc,cosd_pk_acc:j.acc,"
            +"cosd_je:j.je,cosd_jd:j.jd,cosd_hm:j.hm,cosd_hc:j.hc,cosd_hi:j.hi,cosd_hj:j.hj,"
            +"cosd_bn:j.bn,cosd_kb:j.kb,cosd_admin:j.admin,cosd_bpush:j.bpush,cosd_bstat:j.bstat,cosd_bmach:j.bmach,"
            +"cosd_res:j.res,cosd_aiapply:j.aiapply,cosd_aiaudit:j.aiaudit,cosd_aifinish:j.aifinish,"
            +"cosd_ltype:j.ltype,cosd_keep:(j.keep==1?'1':'0')};"
            +"for(var k in m){var v=m[k];localStorage.setItem(k,(v===undefined||v===null)?'':String(v));}"
            +"if(j.token)document.cookie='cosd_token='+encodeURIComponent(j.token)+'; path=/; SameSite=Lax; max-age=604800';"
            +"}catch(e){}})()";
    }

    /**
     * Runs page code from any thread; the try wrapper keeps a missing page function from throwing.
     */
    private void toWeb(final String call){
        runOnUiThread(new Runnable(){public void run(){
            if(web!=null) web.evaluateJavascript("try{"+call+"}catch(e){}",null);
        }});
    }
    /**
     * Backslashes are escaped before quotes so the added escapes are not doubled. "it's" becomes
     * 'it\'s', and newlines turn into spaces. The argument must not be null.
     */
    private static String jsStr(String s){ return "'"+s.replace("\\","\\\\").replace("'","\\'").replace("\n"," ")+"'"; }

    /**
     * Matches exact paths only and ignores the query, so "/meet?r=1" matches but "/meet/" does
     * not.
     */
    private static boolean isMeetUrl(String u){ try{ String p=android.net.Uri.parse(u).getPath(); return p!=null && (p.equals("/meet")||p.equals("/meet.html")||p.equals("/m/meet")); }catch(Exception e){ return false; } }

    // WebRTC resource → runtime permission it needs
    private static String sysPermOf(String res){
        // Resources with no mapping return null, and grantMedia grants those without a check.
        if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) return Manifest.permission.CAMERA;
        if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) return Manifest.permission.RECORD_AUDIO;
        return null;
    }
    /**
     * Collects each runtime permission that is missing, not refused before, and not already
     * listed. With none to ask for, the request is answered at once.
     */
    private void handleMediaRequest(PermissionRequest req){
        ArrayList<String> need=new ArrayList<>();
        for(String r:req.getResources()){
            String p=sysPermOf(r);
            if(p==null) continue;
            if(checkSelfPermission(p)!=PackageManager.PERMISSION_GRANTED && !mediaRefused.contains(p) && !need.contains(p)) need.add(p);
        }
        if(need.isEmpty()){ grantMedia(req); return; }
        // Only one prompt is tracked at a time, so the older waiting request is denied.
        if(pendingMedia!=null){ try{pendingMedia.deny();}catch(Exception ig){} }
        pendingMedia=req;
        requestPermissions(need.toArray(new String[0]), REQ_MEDIA);
    }
    /**
     * Grants every unmapped resource plus each mapped one whose permission is held. With video and
     * audio, camera granted and mic refused, only video is granted; if nothing remains, the
     * request is denied.
     */
    private void grantMedia(PermissionRequest req){
        ArrayList<String> ok=new ArrayList<>();
        for(String r:req.getResources()){ String p=sysPermOf(r); if(p==null || checkSelfPermission(p)==PackageManager.PERMISSION_GRANTED) ok.add(r); }
        try{ if(ok.isEmpty()) req.deny(); else req.grant(ok.toArray(new String[0])); }catch(Exception ig){}
    }
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res){
        super.onRequestPermissionsResult(code, perms, res);
        if(code!=REQ_MEDIA) return;
        boolean micDenied=false;
        for(int i=0;i<perms.length && i<res.length;i++){
            if(res[i]!=PackageManager.PERMISSION_GRANTED){ mediaRefused.add(perms[i]); if(Manifest.permission.RECORD_AUDIO.equals(perms[i])) micDenied=true; }
        }
        if(pendingMedia!=null){ PermissionRequest r=pendingMedia; pendingMedia=null; grantMedia(r); }
        if(micDenied) Toast.makeText(this,"没有麦克风权限,对方听不到你说话。可到 手机设置 → 应用 → 示例ERP → 权限 里打开\nChưa có quyền micro. Vào Cài đặt → Ứng dụng → quyền để bật",Toast.LENGTH_LONG).show();
    }
    /**
     * The keep-screen-on flag follows every call. Audio switches only when the state changes, so
     * repeated calls neither overwrite the saved mode and speaker state nor restore them twice.
     */
    private void meetMode(boolean on){
        // keep the screen on while a meeting page is open
        try{ if(on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}catch(Exception ig){}
        if(on==meetAudioOn) return;
        try{
            AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
            if(am==null) return;
            if(on){
                // The previous mode and speaker state are saved here and restored when the meeting
                // page is left.
                meetOldMode=am.getMode(); meetOldSpk=am.isSpeakerphoneOn();
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                boolean headset=am.isWiredHeadsetOn()||am.isBluetoothA2dpOn()||am.isBluetoothScoOn();
                // The speaker is turned on only when no wired or Bluetooth headset is active.
                if(!headset) am.setSpeakerphoneOn(true);
                // While the meeting page is open, the volume keys control the call stream.
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            }else{
                am.setSpeakerphoneOn(meetOldSpk); am.setMode(meetOldMode);
                setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            }
            meetAudioOn=on;
        }catch(Exception ig){}
    }

    // replaces window.print() with CosdPrint.printSelf()
    private static final String PRINT_HOOK=
        "(function(){try{if(window.__cosdPrtHooked||!window.CosdPrint)return;window.__cosdPrtHooked=true;"
        +"window.print=function(){try{CosdPrint.printSelf(document.title||'');}catch(e){}};"
        +"}catch(e){}})();";

    /** Renders the given HTML in a hidden WebView and prints it once loaded. */
    private void doPrintHtml(String html, String title, String base){
        // JavaScript is off in the print view. The done flag makes sure a second onPageFinished
        // does not start another job, and the 300 ms delay gives the page time to lay out.
        try{
            final WebView w = new WebView(this);
            w.getSettings().setJavaScriptEnabled(false);
            w.getSettings().setLoadWithOverviewMode(true);
            w.setWebViewClient(new WebViewClient(){
                private boolean done=false;
                @Override public void onPageFinished(WebView v, String u){
                    if(done)return; done=true;
                    new Handler().postDelayed(new Runnable(){public void run(){ startPrint(v, title); }},300);
                }
                @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e){ h.cancel(); }
            });
            printWv = w;
            // Relative links in the markup resolve against the given base, or against
            // HomeActivity.BASE when none is passed.
            String b = (base!=null && !base.isEmpty()) ? base : (HomeActivity.BASE + "/");
            w.loadDataWithBaseURL(b, html==null?"":html, "text/html", "UTF-8", null);
        }catch(Exception e){ Toast.makeText(this,"打印失败 / In thất bại: "+e.getMessage(),Toast.LENGTH_LONG).show(); }
    }

    /**
     * The job name is the trimmed title, or "COSD" when blank, cut to 60 characters.
     */
    private void startPrint(WebView v, String title){
        try{
            PrintManager pm=(PrintManager)getSystemService(PRINT_SERVICE);
            String job=(title!=null && !title.trim().isEmpty())?title.trim():"COSD";
            if(job.length()>60) job=job.substring(0,60);
            PrintDocumentAdapter adapter=v.createPrintDocumentAdapter(job);
            pm.print(job, adapter, new PrintAttributes.Builder().build());
        }catch(android.content.ActivityNotFoundException e){
            printFailed("spooler","手机的【打印后台处理程序】被关掉了 / Dịch vụ in (Print Spooler) đang bị tắt");
            try{ Intent it=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.android.printspooler")); startActivity(it);}catch(Exception ig){}
        }catch(Exception e){
            printFailed("error","打印失败 / In thất bại: "+e.getMessage());
        }
    }
    /**
     * Shows a toast and also tells the page through cosdPrintFail(code, message).
     */
    private void printFailed(String code, String msg){
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
        toWeb("window.cosdPrintFail&&window.cosdPrintFail("+jsStr(code)+","+jsStr(msg)+")");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // screen-capture consent: start the sharing service
        if (requestCode == REQ_MP) {
            if (resultCode == RESULT_OK && intent != null) {
                Intent it = new Intent(this, RaShareService.class)
                    .putExtra("code", resultCode)
                    .putExtra("data", intent)
                    .putExtra("sid", raSid);
                // From API 26 the service is started as a foreground service.
                try { if (Build.VERSION.SDK_INT >= 26) startForegroundService(it); else startService(it); }
                catch (Exception e) { toastUi(String.valueOf(e.getMessage())); }
                RaShareService.sid = raSid;
                // ask once for the overlay permission
                boolean askedOv = getSharedPreferences("cfg", MODE_PRIVATE).getBoolean("ov_asked", false);
                // The "ov_asked" preference is written before the settings screen opens, so the
                // overlay prompt appears at most once per install.
                if (!Settings.canDrawOverlays(this) && !askedOv) {
                    getSharedPreferences("cfg", MODE_PRIVATE).edit().putBoolean("ov_asked", true).apply();
                    toastUi(OV_TIP[langIdx()]);
                    try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:" + getPackageName()))); }
                    catch (Exception ig) {}
                }
            } else {
                // tell the page the share request was cancelled
                toWeb("try{STREAM=null;render();}catch(e){}");
            }
            return;
        }
        // Only chooser results with a waiting callback are handled below; everything else goes to
        // the superclass.
        if (requestCode != REQ_FILE) { super.onActivityResult(requestCode, resultCode, intent); return; }
        Uri[] res = null;
        if (filePathCallback == null) { super.onActivityResult(requestCode, resultCode, intent); return; }
        // multiple selection comes as ClipData, a single one as getData()
        if (resultCode == RESULT_OK && intent != null) {
            ClipData cd = intent.getClipData();
            if (cd != null && cd.getItemCount() > 0) {
                ArrayList<Uri> al = new ArrayList<>();
                for (int i=0;i<cd.getItemCount();i++) { Uri u = cd.getItemAt(i).getUri(); if (u != null) al.add(u); }
                if (!al.isEmpty()) res = al.toArray(new Uri[0]);
            }
            if (res == null && intent.getData() != null) res = new Uri[]{ intent.getData() };
            if (res == null) res = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
        }
        // The callback is answered once and then cleared, because WebView expects a reply before
        // it opens another chooser.
        filePathCallback.onReceiveValue(res);
        filePathCallback = null;
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through page history first. With no history left, the activity closes,
        // reporting cancellation in login mode.
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null) {
            if (web.canGoBack()) { web.goBack(); return true; }
            if (loginMode) setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Any running proof flow is cancelled and the call audio restored before the receiver,
        // timers and open transfers are released.
        leaveAdminBioPage("");
        meetMode(false);
        try { if(dlRecv!=null) unregisterReceiver(dlRecv); } catch(Exception ig){}
        dlRecv=null;
        try { dlH.removeCallbacksAndMessages(null); } catch(Exception ig){}
        // page transfers still open: close their streams and drop their part files
        for (FileOutputStream st : dlOpen.values()) try { st.close(); } catch(Exception ig){}
        for (File tmp : dlTmp.values()) tmp.delete();
        dlOpen.clear(); dlTmp.clear(); dlName.clear();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves page history so onCreate can restore it after recreation.
        if (web != null) web.saveState(outState);
    }
}
