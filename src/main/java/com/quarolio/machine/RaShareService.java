/*
 * Shares the screen for one remote-assistance session: about once a second the newest frame goes
 * to the ERP server as a JPEG, and the reply brings the admin's marks, drawn as red circles over
 * other apps while that is allowed. It ends when stopped, when the projection stops, or when the
 * server says the session ended.
 */
package com.quarolio.machine;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class RaShareService extends Service {
    /** The session that WebActivity asked to share. */
    static volatile String sid="";
    /** A projection is being shared. */
    private static volatile boolean running;
    private final Handler main=new Handler(Looper.getMainLooper());
    private MediaProjection mp;
    private VirtualDisplay vd;
    private ImageReader reader;
    private Marks marks;
    private volatile Thread loop;

    static void stop(Context c) { c.stopService(new Intent(c, RaShareService.class)); }
    static boolean sharing(String s) { return running && s != null && s.equals(sid); }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        release();
        if (Build.VERSION.SDK_INT >= 26)
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("ra", PushService.t3(this, "远程协助", "Hỗ trợ từ xa", "Remote assistance"), NotificationManager.IMPORTANCE_LOW));
        // the foreground service must run before the projection is taken
        startForeground(2, new NotificationCompat.Builder(this, "ra").setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle(PushService.t3(this, "正在共享屏幕", "Đang chia sẻ màn hình", "Sharing the screen")).build());
        mp=getSystemService(MediaProjectionManager.class).getMediaProjection(intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
        if (mp == null) { stopSelf(); return START_NOT_STICKY; }
        MediaProjection p=mp;
        mp.registerCallback(new MediaProjection.Callback() { @Override public void onStop() { if (mp == p) stopSelf(); } }, main);
        DisplayMetrics dm=getResources().getDisplayMetrics();
        int w=dm.widthPixels/2, h=dm.heightPixels/2;   // half size keeps the frames small
        reader=ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
        vd=mp.createVirtualDisplay("ra", w, h, dm.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        if (Settings.canDrawOverlays(this)) {
            marks=new Marks(this);
            getSystemService(WindowManager.class).addView(marks, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
        }
        String s=intent.getStringExtra("sid");
        running=true;
        loop=new Thread(() -> send(s), "cosd-ra");
        loop.start();
        return START_NOT_STICKY;
    }

    private void send(String s) {
        while (loop == Thread.currentThread()) {
            try {
                JSONObject r=PushService.http(HomeActivity.BASE+"/api/ra/frame?sid="+Uri.encode(s)+"&token="+Uri.encode(Sess.token(this)), frame(), 12_000);
                if (r.optBoolean("end")) { main.post(this::stopSelf); return; }
                JSONArray m=r.optJSONArray("marks");
                if (m != null) main.post(() -> { if (marks != null) marks.set(m); });
            } catch (Exception ignored) {}
            SystemClock.sleep(1000);
        }
    }

    /** The newest frame as a JPEG, or no bytes when the screen has not changed. */
    private byte[] frame() {
        Image img=reader.acquireLatestImage();
        if (img == null) return new byte[0];
        try {
            Image.Plane p=img.getPlanes()[0];
            Bitmap bm=Bitmap.createBitmap(p.getRowStride()/p.getPixelStride(), img.getHeight(), Bitmap.Config.ARGB_8888);
            bm.copyPixelsFromBuffer(p.getBuffer());
            ByteArrayOutputStream o=new ByteArrayOutputStream();
            Bitmap.createBitmap(bm, 0, 0, img.getWidth(), img.getHeight()).compress(Bitmap.CompressFormat.JPEG, 60, o);
            return o.toByteArray();
        } finally { img.close(); }
    }

    private void release() {
        loop=null; running=false;
        if (marks != null) { getSystemService(WindowManager.class).removeView(marks); marks=null; }
        if (vd != null) vd.release();
        vd=null;
        if (reader != null) reader.close();
        reader=null;
        MediaProjection p=mp;
        mp=null;
        if (p != null) p.stop();
    }

    @Override public void onDestroy() { release(); super.onDestroy(); }

    /** The admin's marks: circles at x, y with radius r, each a fraction of the shared frame. */
    static final class Marks extends View {
        private final Paint red=new Paint(Paint.ANTI_ALIAS_FLAG);
        private JSONArray list=new JSONArray();

        Marks(Context c) {
            super(c);
            red.setColor(Color.RED); red.setStyle(Paint.Style.STROKE); red.setStrokeWidth(6);
        }

        void set(JSONArray m) { list=m; invalidate(); }

        @Override protected void onDraw(Canvas c) {
            for (int i=0; i<list.length(); i++) {
                JSONObject o=list.optJSONObject(i);
                c.drawCircle((float) o.optDouble("x")*getWidth(), (float) o.optDouble("y")*getHeight(), (float) o.optDouble("r")*getWidth(), red);
            }
        }
    }
}
