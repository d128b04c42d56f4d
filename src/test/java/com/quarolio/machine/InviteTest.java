/*
 * Exercises incoming invitations: calls, meetings and remote assistance requests that another
 * account starts on the server and PushService delivers to the logged-in phone. Each invitation
 * has a key. While it rings, PushService keeps that key in its live map, vibrates, and posts a
 * notification tagged with it. The notification's full-screen intent and first action both open
 * IncomingActivity. The tests answer, decline, postpone or end invitations and check the server's
 * state, the vibrator and which screens finish. The last two tests cover Tones, which plays
 * ringtones and renders each tone as a WAV file.
 */
package com.quarolio.machine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarolio.stubs.ErpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Invitations from other accounts, received by PushService from the stub ERP server. */
public class InviteTest extends PhoneTest {
    /**
     * The callee's portal. portal also starts PushService for that account, and ring reads the
     * notifications through it.
     */
    private WebActivity me;

    /** A caller: its token. */
    private static String caller(String acc, boolean avatar) throws Exception {
        // Logging another account in gives the token that later sends invitations. With avatar
        // set, an 8 by 8 PNG is uploaded so the incoming screen can show an image.
        String t=ErpServer.call("/api/login", new JSONObject().put("acc", acc)).getString("token");
        if (avatar) {
            ByteArrayOutputStream png=new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            ErpServer.call("/api/ava/set", new JSONObject().put("token", t).put("img", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
        }
        return t;
    }

    private static String invite(String from, String to, String kind, String av, boolean ra) throws Exception {
        // Starts an invitation from the token's account to the named one. kind, av and ra go to
        // the server as given, the meeting id is always m7, and the returned key identifies the
        // invitation.
        return ErpServer.call("/api/inv/start", new JSONObject().put("token", from).put("to", to).put("kind", kind).put("av", av).put("ra", ra).put("id", "m7")).getString("key");
    }

    /**
     * The map is read while holding its own monitor, so a check does not race the service updating
     * it on another thread.
     */
    private static boolean live(String key) { synchronized (PushService.live) { return PushService.live.containsKey(key); } }
    /**
     * Ringing is judged from the vibrator alone, so these checks say nothing about sound.
     */
    private static boolean ringing() { return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating(); }

    /** Waits for the invitation to ring, and opens its screen as the full-screen notification does. */
    private Activity ring(String key) throws Exception {
        until(() -> live(key));
        assertTrue(ringing());
        // The notification is found by the invitation key as its tag and 1 as its id.
        Notification n=shadowOf(me.getSystemService(NotificationManager.class)).getNotification(key, 1);
        Intent it=shadowOf(n.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingActivity.class, it).setup().get();
    }

    private static TextView text(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return (TextView) v;
        // Depth-first search for the first TextView whose text equals s. It returns null when no
        // view matches.
        if (v instanceof ViewGroup) for (int i=0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t=text(((ViewGroup) v).getChildAt(i), s); if (t != null) return t; }
        return null;
    }

    /** Taps the round button above a label. */
    private static void tap(Activity a, String label) { ((ViewGroup) text(a.getWindow().getDecorView(), label).getParent()).getChildAt(0).performClick(); }

    /**
     * The key travels in the query string and the request has no body.
     */
    private static String state(String key) throws Exception { return ErpServer.call("/api/inv/state?key=" + key, null).getString("state"); }

    @Test public void aVideoCallShowsTheCallerAndADeclineReachesTheServer() throws Exception {
        String bob=caller("Bob", true);
        me=portal("amy");
        assertEquals(true, call(me, "bgRing"));
        String key=invite(bob, "amy", "call", "v", false);
        Activity in=ring(key);
        View root=in.getWindow().getDecorView();
        assertNotNull(text(root, "Bob"));
        assertNotNull(text(root, "视频通话"));
        // The initial B shows first and is hidden once the avatar has loaded, so this waits rather
        // than checking once.
        until(() -> text(root, "B").getVisibility() == View.GONE);   // his image replaced the initials
        tap(in, "拒绝");
        assertFalse(ringing());
        assertTrue(in.isFinishing());
        // The decline reaches the server asynchronously, and state may throw while the call is in
        // flight, so an exception counts as not yet declined.
        until(() -> { try { return state(key).equals("declined"); } catch (Exception e) { return false; } });
    }

    @Test public void anAnsweredVoiceCallOpensTheMeetingWithTheSession() throws Exception {
        String cid=caller("cid", false);
        me=portal("ben");
        String key=invite(cid, "ben", "call", "a", false);
        Activity in=ring(key);
        // cid uploaded no avatar, so the initial C stays visible.
        assertEquals(View.VISIBLE, text(in.getWindow().getDecorView(), "C").getVisibility());
        assertNotNull(text(in.getWindow().getDecorView(), "语音通话"));
        // the notification's Answer action
        Notification n=shadowOf(me.getSystemService(NotificationManager.class)).getNotification(key, 1);
        // actions[0] is the Answer action. Building IncomingActivity with its saved intent answers
        // at once and starts a WebActivity for the meeting.
        in=Robolectric.buildActivity(IncomingActivity.class, shadowOf(n.actions[0].actionIntent).getSavedIntent()).setup().get();
        Intent web=shadowOf(in).getNextStartedActivity();
        // The meeting address carries the m7 id, join=1, the language and the app version.
        assertEquals("https://erp.lan.example/meet?id=m7&join=1&lang=zh&appv=1.6", web.getStringExtra("url"));
        // The callee's session JSON is passed along unchanged, so the meeting page opens under the
        // same login.
        assertEquals(Sess.json(me), web.getStringExtra("session"));
        assertFalse(ringing());
    }

    @Test public void aRemoteAssistanceRequestCanWaitOrBeHandled() throws Exception {
        String adm=caller("adm", false);
        me=portal("cat");
        String key=invite(adm, "cat", "ra", "", true);
        Activity in=ring(key);
        assertNotNull(text(in.getWindow().getDecorView(), "请求远程协助"));
        // Postponing closes the screen and drops the key from live, but the server still reports
        // the invitation as ringing.
        tap(in, "稍后");
        assertTrue(in.isFinishing());
        assertFalse(live(key));
        assertEquals("ringing", state(key));
        // A second request from the same account gets its own key, and that key rings.
        in=ring(invite(adm, "cat", "ra", "", true));
        assertFalse(live(key));                           // still listed, but not rung again
        tap(in, "去处理");
        // Handling opens the remote assistance page for the same id, and unlike a call it has no
        // join=1.
        assertEquals("https://erp.lan.example/ra?id=m7&lang=zh&appv=1.6", shadowOf(in).getNextStartedActivity().getStringExtra("url"));
    }

    @Test public void anEndedInvitationClosesOnlyItsScreen() throws Exception {
        String dee=caller("dee", false), eli=caller("eli", false);
        me=portal("dot");
        String first=invite(dee, "dot", "call", "v", false);
        Activity in=ring(first);
        // A volume-down press on the incoming screen stops the vibration without finishing the
        // screen.
        in.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(ringing());                           // a volume key silences it
        // A second invitation from another account makes the phone vibrate again, even though the
        // first was silenced.
        String second=invite(eli, "dot", "meet", "v", false);
        until(() -> live(second));
        assertTrue(ringing());
        ErpServer.call("/api/inv/end", new JSONObject().put("token", eli).put("key", second));
        // Ending the second invitation from the server drops only its key from live.
        until(() -> !live(second));
        assertFalse(in.isFinishing());                    // the screen shows the first one
        assertTrue(ringing());
        ErpServer.call("/api/inv/end", new JSONObject().put("token", dee).put("key", first));
        // Ending the invitation that the screen shows finishes the screen, and with no invitation
        // left the vibration stops.
        until(in::isFinishing);
        assertFalse(ringing());
    }

    @Test public void aChosenToneIsKeptAMissingOneFallsBackToTheFirstAndBeepsNeedTheRinger() {
        Context c=RuntimeEnvironment.getApplication();
        // set stores chime, and cur reads it back.
        Tones.set(c, "chime");
        assertEquals("chime", Tones.cur(c));
        List<DataSource> played=new ArrayList<>();
        // Every data source handed to a MediaPlayer is recorded and reported as 1000 ms long, so
        // playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(1000, 0); });
        Tones.start(c, Tones.SYS, true);
        Tones.start(c, Tones.PICK, true);
        Tones.stop();
        DataSource first=DataSource.toDataSource(c, Uri.fromFile(Tones.wav(c, Tones.LIST[0])));
        // Both starts played the WAV rendered for LIST[0], so that source appears twice.
        assertEquals(List.of(first, first), played);
        // In vibrate mode beep plays nothing and the count stays 2. Back in normal mode it adds a
        // third source.
        c.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Tones.beep(c);
        assertEquals(2, played.size());
        c.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Tones.beep(c);
        assertEquals(3, played.size());
    }

    /**
     * For every tone, reads the fixed 44-byte WAV header: channels at byte 22, the little-endian
     * sample rate at 24, bits per sample at 34, and the data length at 40.
     */
    @Test public void eachToneRendersItsLengthAsA16BitMono22050HzWav() throws Exception {
        for (Tones.T t : Tones.LIST) {
            int ms=0;
            // The third field of each note is its length in ms, and the notes are summed.
            for (int[] n : t.n) ms+=n[2];
            try (DataInputStream in=new DataInputStream(new FileInputStream(Tones.wav(RuntimeEnvironment.getApplication(), t)))) {
                byte[] h=new byte[44];
                in.readFully(h);
                assertEquals("RIFF", new String(h, 0, 4));
                assertEquals("WAVEfmt ", new String(h, 8, 8));
                assertEquals(1, h[22]);                     // mono
                assertEquals(22050, (h[24] & 255) | (h[25] & 255) << 8);
                assertEquals(16, h[34]);
                int data=(h[40] & 255) | (h[41] & 255) << 8 | (h[42] & 255) << 16 | (h[43] & 255) << 24;
                // Data bytes are ms × 22050 / 1000 × 2, with 600 ms extra for a bell. For example,
                // 1000 ms gives 44100 bytes. The long cast keeps the product from overflowing.
                assertEquals(t.k, (long) (ms + (t.bell ? 600 : 0)) * 22050 / 1000 * 2, data);
                // After the header, the rest of the file is exactly the data chunk.
                assertEquals(data, in.available());
            }
        }
    }
}
