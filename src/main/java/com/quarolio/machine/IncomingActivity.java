/*
 * Shows a full-screen invitation over the lock screen, or answers it straight away with no UI. It
 * reads a key from the intent, looks up the matching entry in PushService.live, and closes at once
 * if there is none. Otherwise it builds the whole layout in code: a rounded avatar, the caller's
 * name, a subtitle, and two round buttons. A static weak reference tracks the instance on screen,
 * so closeFor can dismiss it from other code. Answering marks the entry done and opens the target
 * page in WebActivity, first waiting for an unlock if the device is locked.
 */
package com.quarolio.machine;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class IncomingActivity extends Activity {
  /**
   * Holds one instance at a time and is replaced on every show. It is weak, so this static field
   * never keeps a destroyed activity alive.
   */
  private static WeakReference<IncomingActivity> cur = new WeakReference<>(null);
  /**
   * Comes from the "key" extra and is used for the live lookup, for the done calls and for
   * closeFor matching.
   */
  private String key;

  /**
   * Finishes only when the tracked instance shows the same key, and a null key never matches. The
   * finish goes through runOnUiThread, so callers on other threads can use it.
   */
  static void closeFor(String key) {
    IncomingActivity a = cur.get();
    if (a != null && key != null && key.equals(a.key)) a.runOnUiThread(a::finish);
  }

  /**
   * The result is truncated by the int cast. For example, at density 2.0, dp(16) gives 32 px.
   */
  private int dp(float v) { return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    // API 27+ uses the activity methods, while older versions fall back to the equivalent window
    // flags.
    if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
    else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(Color.parseColor("#2B3446"));        // gradient đỉnh
    getWindow().setNavigationBarColor(Color.parseColor("#0B1220"));    // gradient đáy
    show(getIntent());
  }

  /**
   * setIntent matters because onDismissCancelled later reads the current intent's "answer" extra.
   * show then rebuilds the screen for the new key.
   */
  @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); show(i); }

  /**
   * Reads the shared map while holding that map object's monitor.
   */
  private PushService.Inv inv() { synchronized (PushService.live) { return PushService.live.get(key); } }

  private void show(Intent in) {
    key = in.getStringExtra("key");
    // Points the static reference at this instance before the lookup, so closeFor can reach it
    // even on the early exits below.
    cur = new WeakReference<>(this);
    PushService.Inv v = inv();
    if (v == null) { finish(); return; }
    // This path never calls setContentView, so it answers without drawing this screen.
    if (in.getBooleanExtra("answer", false)) { answer(v); return; }   // trả lời ngay

    FrameLayout root = new FrameLayout(this);
    // nền gradient dọc: #2B3446 → #111827 → #0B1220
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
      new int[]{Color.parseColor("#2B3446"), Color.parseColor("#111827"), Color.parseColor("#0B1220")});
    root.setBackground(g);

    // khối chính ở phần trên ~13%
    LinearLayout top = new LinearLayout(this);
    top.setOrientation(LinearLayout.VERTICAL); top.setGravity(Gravity.CENTER_HORIZONTAL);
    FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    // For example, a 2000 px tall display gives a 260 px top margin.
    tp.topMargin = (int)(getResources().getDisplayMetrics().heightPixels * 0.13f);
    root.addView(top, tp);

    // avatar (ảnh tải qua token phiên + chữ cái đầu dự phòng)
    FrameLayout avBox = new FrameLayout(this);
    GradientDrawable ab = new GradientDrawable(); ab.setColor(Color.parseColor("#475569")); ab.setCornerRadius(dp(16));
    avBox.setBackground(ab);
    TextView initials = new TextView(this);
    initials.setTextColor(Color.WHITE); initials.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46);
    initials.setGravity(Gravity.CENTER);
    // Uses "?" when the sender name is null or empty. The initial is the uppercased first
    // character, so "linh" shows "L".
    String nm = (v.from != null && !v.from.isEmpty()) ? v.from : "?";
    initials.setText(nm.substring(0, Math.min(1, nm.length())).toUpperCase());
    avBox.addView(initials, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The image stays hidden until loadAvatar delivers a bitmap, and the initials remain as the
    // fallback.
    ImageView img = new ImageView(this);
    img.setScaleType(ImageView.ScaleType.CENTER_CROP); img.setVisibility(View.GONE);
    avBox.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Clipping to this outline gives the photo the same 16 dp rounded corners as the background.
    avBox.setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View vw, Outline o) { o.setRoundRect(0, 0, vw.getWidth(), vw.getHeight(), dp(16)); } });
    avBox.setClipToOutline(true);
    LinearLayout.LayoutParams avp = new LinearLayout.LayoutParams(dp(112), dp(112));
    top.addView(avBox, avp);
    loadAvatar(v.fromAcc, img, initials);

    TextView name = new TextView(this);
    name.setText(nm); name.setTextColor(Color.WHITE); name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
    name.setGravity(Gravity.CENTER); LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); np.topMargin = dp(16);
    top.addView(name, np);

    TextView sub = new TextView(this);
    sub.setText(PushService.sub(this, v)); sub.setTextColor(Color.parseColor("#CBD5E1")); sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    sub.setGravity(Gravity.CENTER); sub.setPadding(dp(24), 0, dp(24), 0);
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin = dp(8);
    top.addView(sub, sp);

    // nút tròn ở đáy
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    bp.bottomMargin = (int)(getResources().getDisplayMetrics().heightPixels * 0.09f);
    root.addView(bar, bp);
    // With v.ra set, the left button becomes a grey "Later" with an alarm glyph that calls done
    // with false. Otherwise it is a red "Decline" that calls done with true. The right label is
    // "Handle" for ra, "Answer" for calls and "Join" otherwise.
    boolean call = "call".equals(v.kind);
    String reject = v.ra ? PushService.t3(this, "稍后", "Để sau", "Later") : PushService.t3(this, "拒绝", "Từ chối", "Decline");
    String accept = v.ra ? PushService.t3(this, "去处理", "Xử lý", "Handle")
                  : call ? PushService.t3(this, "接听", "Nghe", "Answer")
                         : PushService.t3(this, "加入", "Tham gia", "Join");
    bar.addView(roundBtn(reject, v.ra ? "#475569" : "#EF4444", v.ra ? "⏰" : "✕", vv -> { PushService.done(this, key, !v.ra); finish(); }),
      new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Calls get the video glyph unless av is "a"; every other case gets the phone glyph.
    bar.addView(roundBtn(accept, "#22C55E", call && !"a".equals(v.av) ? "📹" : "📞", vv -> answer(v)),
      new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    setContentView(root);
  }

  /**
   * Returns a column made of a 72 dp colored circle and a text label below it. Only the circle
   * gets the click listener; the label does not.
   */
  private View roundBtn(String label, String circleColor, String glyph, View.OnClickListener onClick) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER_HORIZONTAL);
    TextView b = new TextView(this);
    b.setText(glyph); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
    b.setGravity(Gravity.CENTER); b.setTextColor(Color.WHITE);
    GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(Color.parseColor(circleColor));
    b.setBackground(d);
    col.addView(b, new LinearLayout.LayoutParams(dp(72), dp(72)));
    TextView l = new TextView(this);
    l.setText(label); l.setTextColor(Color.parseColor("#E2E8F0")); l.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(8);
    col.addView(l, lp);
    b.setOnClickListener(onClick);
    return col;
  }

  /**
   * Skips the request when the id is null or empty. The fetch runs on a new thread, with the id
   * and session token URL-encoded into the query. A non-200 reply, an undecodable body or any
   * exception leaves the initials in place. disconnect runs in finally, even on the early return.
   */
  private void loadAvatar(String aid, ImageView img, TextView initials) {
    if (aid == null || aid.isEmpty()) return;
    new Thread(() -> {
      try {
        String url = HomeActivity.BASE + "/api/ava/img?id=" + URLEncoder.encode(aid, "UTF-8") + "&token=" + URLEncoder.encode(Sess.token(this), "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
          c.setConnectTimeout(6000); c.setReadTimeout(8000);
          if (c.getResponseCode() != 200) return;
          Bitmap bm = BitmapFactory.decodeStream(c.getInputStream());
          // View changes must happen on the main thread, so the bitmap swap is posted back to it.
          if (bm != null) runOnUiThread(() -> { img.setImageBitmap(bm); img.setVisibility(View.VISIBLE); initials.setVisibility(View.GONE); });
        } finally { c.disconnect(); }
      } catch (Exception ignored) {}
    }).start();
  }

  private void answer(PushService.Inv v) {
    // Marks the entry done before any navigation, so it is already cleared even if the unlock is
    // later cancelled.
    PushService.done(this, key, false);
    // If the entry is not ra, with id "x" and lang 2, this yields
    // BASE/meet?id=x&join=1&lang=en&appv=<versionName>. An ra entry gets /ra?id=x with no join
    // parameter. Any lang other than 1 or 2 maps to "zh".
    String url = HomeActivity.BASE + (v.ra ? "/ra?id=" : "/meet?id=") + Uri.encode(v.id)
               + (v.ra ? "" : "&join=1")
               + "&lang=" + (PushService.lang(this)==1?"vi":PushService.lang(this)==2?"en":"zh") + "&appv=" + ver();
    Runnable go = () -> {
      Intent w = new Intent(this, WebActivity.class);
      w.putExtra("url", url); w.putExtra("session", Sess.json(this));
      // Needed because the web screen is started as a new task. finish then removes this screen
      // once the web page is launched.
      w.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(w); finish();
    };
    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    // When locked on API 26+, the join waits for a successful unlock; if the user cancels, this
    // screen stays up, unless the answer extra opened it with no UI.
    if (km != null && km.isKeyguardLocked() && Build.VERSION.SDK_INT >= 26) {
      km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
        @Override public void onDismissSucceeded() { go.run(); }
        @Override public void onDismissCancelled() { if (getIntent().getBooleanExtra("answer", false)) finish(); } });
    } else {
      // Before API 26 there is no requestDismissKeyguard, so the window flag asks the system to
      // drop the keyguard. This branch also covers an unlocked device on 26+.
      if (Build.VERSION.SDK_INT < 26) getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      go.run();
    }
  }

  /**
   * Returns "?" if the package lookup throws, so the appv parameter always has a value.
   */
  private String ver() { try { return getPackageManager().getPackageInfo(getPackageName(),0).versionName; } catch (Exception e) { return "?"; } }

  @Override public boolean onKeyDown(int k, KeyEvent e) {
    // Volume keys silence Tones and are consumed, so the volume level stays unchanged. All other
    // keys get the default handling.
    if (k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN) { Tones.stop(); return true; }
    return super.onKeyDown(k, e);
  }

  /**
   * Clears the reference only if it still points here, so a newer instance that already replaced
   * it stays reachable by closeFor.
   */
  @Override protected void onDestroy() { if (cur.get() == this) cur = new WeakReference<>(null); super.onDestroy(); }
}
