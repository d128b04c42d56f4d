/*
 * Receives this user's invitations (calls, meetings, remote-assistance requests) from the ERP
 * server while a session exists. The server answers /api/inv/wait as soon as its list differs from
 * the version the app last saw, or after a while with the same list. A new invitation rings and
 * opens IncomingActivity; one that leaves the list was ended by its caller and is closed.
 */
package com.quarolio.machine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushService extends Service {
    static volatile boolean running;
    /** Invitations waiting for an answer, by key; guarded by its own lock. */
    static final HashMap<String,Inv> live=new HashMap<>();

    static final class Inv {
        String id, from, fromAcc, kind, av;
        boolean ra;
    }

    private static final String CH_SVC="svc", CH_INV="inv";
    private final Handler main=new Handler(Looper.getMainLooper());
    /** Keys that the server lists now: only a key new to it rings. */
    private final HashSet<String> known=new HashSet<>();
    private volatile Thread loop;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() { super.onCreate(); running=true; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (Sess.token(this).isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm=getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CH_SVC, t3(this,"后台接收","Nhận nền","Background"), NotificationManager.IMPORTANCE_MIN));
            nm.createNotificationChannel(new NotificationChannel(CH_INV, t3(this,"来电和邀请","Cuộc gọi và lời mời","Calls and invitations"), NotificationManager.IMPORTANCE_HIGH));
        }
        startForeground(1, new NotificationCompat.Builder(this, CH_SVC).setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(t3(this,"正在接收来电和邀请","Đang nhận cuộc gọi và lời mời","Receiving calls and invitations")).build());
        if (loop == null) { loop=new Thread(this::poll, "cosd-push"); loop.start(); }
        return START_STICKY;
    }

    @Override public void onDestroy() { loop=null; running=false; super.onDestroy(); }

    private void poll() {
        String v="";
        while (loop == Thread.currentThread()) {
            String tok=Sess.token(this);
            if (tok.isEmpty()) { main.post(this::stopSelf); return; }
            try {
                JSONObject r=http(HomeActivity.BASE+"/api/inv/wait?token="+Uri.encode(tok)+"&v="+Uri.encode(v), null, 30_000);
                if (!r.optBoolean("ok")) throw new IllegalStateException(r.optString("msg"));
                v=r.optString("v");
                JSONArray list=r.getJSONArray("list");
                main.post(() -> { if (loop != null) update(list); });
            } catch (Exception e) { SystemClock.sleep(5000); }
        }
    }

    private void update(JSONArray list) {
        HashSet<String> now=new HashSet<>();
        for (int i=0; i<list.length(); i++) {
            JSONObject o=list.optJSONObject(i);
            String k=o.optString("key");
            now.add(k);
            if (!known.add(k)) continue;
            Inv v=new Inv();
            v.id=o.optString("id"); v.from=o.optString("from"); v.fromAcc=o.optString("fromAcc");
            v.kind=o.optString("kind"); v.av=o.optString("av"); v.ra=o.optBoolean("ra");
            synchronized (live) { live.put(k, v); }
            Tones.start(this, null, false);
            show(k, v);
        }
        for (Iterator<String> it=known.iterator(); it.hasNext();) {
            String k=it.next();
            if (now.contains(k)) continue;
            it.remove();
            boolean quiet;
            synchronized (live) { live.remove(k); quiet=live.isEmpty(); }
            if (quiet) Tones.stop();
            getSystemService(NotificationManager.class).cancel(k, 1);
            IncomingActivity.closeFor(k);
        }
    }

    /**
     * Shows the invitation's notification, whose action answers at once; from API 29 the system
     * opens the screen through it, below that the service does.
     */
    private void show(String k, Inv v) {
        Intent it=new Intent(this, IncomingActivity.class).putExtra("key", k).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int f=PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi=PendingIntent.getActivity(this, k.hashCode(), it, f);
        PendingIntent answer=PendingIntent.getActivity(this, k.hashCode()+1, new Intent(it).putExtra("answer", true), f);
        String accept=v.ra ? t3(this, "去处理", "Xử lý", "Handle") : "call".equals(v.kind) ? t3(this, "接听", "Nghe", "Answer") : t3(this, "加入", "Tham gia", "Join");
        getSystemService(NotificationManager.class).notify(k, 1, new NotificationCompat.Builder(this, CH_INV)
            .setSmallIcon(android.R.drawable.sym_call_incoming).setContentTitle(v.from).setContentText(sub(this, v))
            .setCategory(Notification.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_HIGH).setOngoing(true)
            .setContentIntent(pi).setFullScreenIntent(pi, true).addAction(0, accept, answer).build());
        if (Build.VERSION.SDK_INT < 29) startActivity(it);
    }

    static String sub(Context c, Inv v) {
        if (v.ra) return t3(c, "请求远程协助", "Yêu cầu hỗ trợ từ xa", "Asks for remote assistance");
        if (!"call".equals(v.kind)) return t3(c, "邀请你加入会议", "Mời bạn tham gia cuộc họp", "Invites you to a meeting");
        return "a".equals(v.av) ? t3(c, "语音通话", "Cuộc gọi thoại", "Voice call") : t3(c, "视频通话", "Cuộc gọi video", "Video call");
    }

    static String t3(Context c, String zh, String vi, String en) { int l=lang(c); return l==1 ? vi : l==2 ? en : zh; }

    /** 0 zh, 1 vi, 2 en, from the cfg "lang" preference. */
    static int lang(Context c) {
        String l=c.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString("lang", "zh");
        return "vi".equals(l) ? 1 : "en".equals(l) ? 2 : 0;
    }

    /** The invitation was answered, put off or declined; only a decline is told to the server. */
    static void done(Context c, String key, boolean decline) {
        synchronized (live) { live.remove(key); }
        Tones.stop();
        ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).cancel(key, 1);
        if (!decline) return;
        String tok=Sess.token(c);
        new Thread(() -> {
            try { http(HomeActivity.BASE+"/api/inv/decline", AdminBioProtocol.bytes(new JSONObject().put("token", tok).put("key", key).toString()), 12_000); }
            catch (Exception ignored) {}
        }).start();
    }

    /** GET, or POST of the body when there is one; the reply is JSON. */
    static JSONObject http(String url, byte[] body, int readTimeout) throws Exception {
        HttpURLConnection c=(HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(12_000); c.setReadTimeout(readTimeout);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream o=c.getOutputStream()) { o.write(body); }
            }
            if (c.getResponseCode() != 200) throw new IllegalStateException("HTTP "+c.getResponseCode());
            try (InputStream in=c.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()) {
                byte[] b=new byte[8192]; int n;
                while ((n=in.read(b)) > 0) out.write(b, 0, n);
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { c.disconnect(); }
    }
}
