/*
 * Synthesizes eight looping ringtones from note tables into cached 16-bit mono WAV files. It plays
 * the chosen tone, the system ringtone or a user-picked URI through one shared MediaPlayer, and
 * adds a repeating vibration for incoming calls. The mode string lives in the "cfg" preferences.
 * start resolves the mode to a URI and falls back to the WAV of the first table entry; stop
 * releases the player and cancels the vibration. Both are synchronized and start calls stop first,
 * so at most one player and one vibrator are held at a time.
 */
package com.quarolio.machine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.VibrationEffect;

/**
 * 8 款合成铃声:每个音符为 {频率1, 频率2, 时长ms}(频率单位 Hz),频率 0 = 休止。
 * 渲染成缓存 WAV 后由 MediaPlayer 循环播放。
 */
public final class Tones {

    /**
     * k is the key used for lookup and in the cache file name, and zh, vi and en are the display
     * names chosen by name(). Each row of n is {freq1, freq2, ms}.
     */
    static final class T {
        String k, zh, vi, en;
        int w; // 0正弦,1三角,2方波
        boolean bell; // 钟型衰减
        /**
         * Scales every note's amplitude in wav; the two square-wave tones use 0.35.
         */
        double g;
        int[][] n;

        T(String k, String zh, String vi, String en, int wf, boolean bell, double gain, int[][] notes) {
            this.k = k; this.zh = zh; this.vi = vi; this.en = en; this.w = wf; this.bell = bell; this.g = gain; this.n = notes;
        }
    }

    static final String SYS = "sys";              // 系统默认铃声
    static final String PICK = "pick";            // 本地自选(URI 存于 ring_uri)

    /**
     * Keys must be unique: find returns the first match and the key names the cache file. LIST[0]
     * is the fallback for unknown keys and for missing URIs.
     */
    static final T[] LIST = new T[] {
            new T("classic", "经典双音", "Hai tông cổ điển", "Classic", 0, false, 1.0,
                    new int[][]{{880, 0, 350}, {0, 0, 100}, {660, 0, 350}, {0, 0, 1400}}),
            new T("marimba", "清脆木琴", "Mộc cầm", "Marimba", 0, true, 1.0,
                    new int[][]{{1047, 0, 180}, {1319, 0, 180}, {1568, 0, 180}, {1319, 0, 180}, {0, 0, 900}}),
            new T("soft", "柔和", "Nhẹ nhàng", "Soft", 1, false, 1.0,
                    new int[][]{{523, 0, 400}, {659, 0, 400}, {784, 0, 500}, {0, 0, 1200}}),
            new T("bell", "老式电话", "Điện thoại cổ", "Old phone", 2, false, 0.35, oldPhone()),
            new T("digital", "电子音", "Điện tử", "Digital", 2, false, 0.35,
                    new int[][]{{1400, 0, 120}, {0, 0, 80}, {1400, 0, 120}, {0, 0, 80}, {1400, 0, 120}, {0, 0, 1100}}),
            new T("rise", "上扬", "Đi lên", "Rising", 0, true, 1.0,
                    new int[][]{{523, 0, 150}, {659, 0, 150}, {784, 0, 150}, {1047, 0, 450}, {0, 0, 1000}}),
            new T("chime", "叮咚", "Đinh đông", "Ding-dong", 0, true, 1.0,
                    new int[][]{{988, 0, 500}, {784, 0, 900}, {0, 0, 1200}}),
            new T("duo", "双音和弦", "Hợp âm", "Chord", 1, false, 1.0,
                    new int[][]{{659, 988, 500}, {0, 0, 150}, {587, 880, 500}, {0, 0, 1300}}),
    };

    /**
     * Two bursts of ten 40 ms notes alternating 1200 and 1500 Hz, each followed by a 200 ms rest,
     * then a 1800 ms rest: 23 rows and 2×(400+200)+1800 = 3000 ms in all.
     */
    private static int[][] oldPhone() {
        // The size must match the rows written exactly, because the final rest goes into a[j] with
        // j = 22.
        int[][] a = new int[2 * 10 + 2 + 1][];
        int j = 0;
        for (int i = 0; i < 2; i++) {
            for (int k = 0; k < 10; k++) a[j++] = new int[]{k % 2 == 1 ? 1500 : 1200, 0, 40};
            a[j++] = new int[]{0, 0, 200};
        }
        a[j] = new int[]{0, 0, 1800};
        return a;
    }

    private Tones() {}

    static SharedPreferences cfg(Context ctx) {
        return ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE);
    }

    /** 当前模式:sys/pick 或某个 T.k。 */
    static String cur(Context ctx) {
        return cfg(ctx).getString("ring_tone", "classic");
    }

    static void set(Context ctx, String mode) {
        cfg(ctx).edit().putString("ring_tone", mode).apply();
    }

    /**
     * 1 selects Vietnamese, 2 English, and any other value Chinese.
     */
    static String name(T t, int lang) {
        return lang == 1 ? t.vi : (lang == 2 ? t.en : t.zh);
    }

    static T find(String key) {
        for (T t : LIST) if (t.k.equals(key)) return t;
        // An unknown or null key returns LIST[0], since equals(null) is false.
        return LIST[0];
    }

    /** 渲染成缓存 WAV(16bit, 单声道, 22050)。 */
    static java.io.File wav(Context ctx, T t) {
        java.io.File f = new java.io.File(ctx.getCacheDir(), "ring_" + t.k + "_v1.wav");
        // An existing file larger than the 44-byte header is reused without rendering again, so
        // edits to a note table only take effect under a new file name.
        if (f.exists() && f.length() > 44) return f;

        int rate = 22050;
        int totMs = 0;
        for (int[] n : t.n) totMs += n[2];
        // Classic: 350+100+350+1400 = 2200 ms → 48510 samples. Bell tones get a 600 ms tail so
        // that their ringing is not cut off at the end.
        int totLen = (int) ((long) (totMs + (t.bell ? 600 : 0)) * rate / 1000);
        float[] buf = new float[totLen];
        int pos = 0;
        for (int[] nt : t.n) {
            // pos advances by len only, so a bell note ringing for 1.6×len overlaps the following
            // notes, and the samples are summed.
            int len = nt[2] * rate / 1000;
            // A rest gives an empty array, so no samples are written and only pos moves on.
            int[] freqs = nt[1] > 0 ? new int[]{nt[0], nt[1]} : (nt[0] > 0 ? new int[]{nt[0]} : new int[0]);
            // Splits the level across simultaneous frequencies: gain 1.0 with one tone → 0.78, a
            // two-note chord → 0.39 each, square at 0.35 → 0.273.
            double per = t.g * 0.12 / Math.max(1, freqs.length) * 6.5;
            int bellLen = t.bell ? (int) (len * 1.6) : len;
            for (int fr : freqs) {
                // The second condition clips tails that would run past the buffer.
                for (int i = 0; i < bellLen && pos + i < totLen; i++) {
                    double ti = i / (double) rate;
                    // The phase is measured from the note's own start, so every note begins at
                    // phase 0.
                    double ph = (fr * ti) % 1.0;
                    double v;
                    if (t.w == 0) v = Math.sin(2 * Math.PI * ph);
                    else if (t.w == 1) v = ph < 0.5 ? 4 * ph - 1 : 3 - 4 * ph;
                    else v = ph < 0.5 ? 1 : -1;
                    // 10 ms linear fade-in, e.g. 0.5 at 5 ms; the non-bell branch adds a 20 ms
                    // linear fade-out ending at len.
                    double fin = Math.min(1.0, ti / 0.010);
                    double env;
                    // The decay time constant is one fifth of 1.6×note length, with a floor of
                    // 0.05 s. For a 180 ms note it is 0.0576 s, so the level is down to about e^-5
                    // ≈ 0.7% by 0.288 s.
                    if (t.bell) env = fin * Math.exp(-ti / (Math.max(0.05, nt[2] / 1000.0 * 1.6) / 5.0));
                    else env = fin * Math.min(1.0, Math.max(0.0, (len - i) / (rate * 0.020)));
                    // Overlapping notes can sum past 1.0; the clamp when converting to 16-bit
                    // bounds them.
                    buf[pos + i] += v * env * per;
                }
            }
            pos += len;
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            // 2 bytes per mono 16-bit sample.
            int dataLen = totLen * 2;
            byte[] hdr = new byte[44];
            System.arraycopy("RIFF".getBytes("US-ASCII"), 0, hdr, 0, 4);
            writeLe32(hdr, 4, 36 + dataLen);
            System.arraycopy("WAVEfmt ".getBytes("US-ASCII"), 0, hdr, 8, 8);
            // fmt chunk of 16 bytes: PCM format 1, one channel, sample rate, byte rate rate×2,
            // block align 2, 16 bits per sample.
            writeLe32(hdr, 16, 16);
            writeLe16(hdr, 20, 1);
            writeLe16(hdr, 22, 1);
            writeLe32(hdr, 24, rate);
            writeLe32(hdr, 28, rate * 2);
            writeLe16(hdr, 32, 2);
            writeLe16(hdr, 34, 16);
            System.arraycopy("data".getBytes("US-ASCII"), 0, hdr, 36, 4);
            writeLe32(hdr, 40, dataLen);
            out.write(hdr);
            byte[] pcm = new byte[dataLen];
            for (int i = 0; i < totLen; i++) {
                // Clamped to ±32767 and written little-endian, low byte first.
                int s = (int) Math.max(-32767, Math.min(32767, buf[i] * 32767));
                pcm[i * 2] = (byte) s;
                pcm[i * 2 + 1] = (byte) (s >> 8);
            }
            out.write(pcm);
        } catch (Exception e) {
            // Any I/O failure returns null, and start then falls back.
            return null;
        }
        return f;
    }

    /**
     * Little-endian, as the WAV header requires.
     */
    private static void writeLe32(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
        b[o + 2] = (byte) (v >> 16);
        b[o + 3] = (byte) (v >> 24);
    }

    private static void writeLe16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
    }

    /**
     * Shared by start and stop under the class lock.
     */
    private static android.media.MediaPlayer mediaPlayer;
    private static android.os.Vibrator vibrator;

    /** 启动预览/来电。 */
    static synchronized void start(Context ctx, String mode, boolean preview) {
        // Releases any earlier player and vibration before new ones are created.
        stop();
        Context app = ctx.getApplicationContext();
        // 来电只在响铃模式下出声;预览总是出声
        android.media.AudioManager am = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager is treated as normal ringer mode.
        int ringer = am == null ? android.media.AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
        if (preview || ringer == android.media.AudioManager.RINGER_MODE_NORMAL) try {
            // Null means the stored preference.
            if (mode == null) mode = cur(app);
            android.net.Uri uri = null;
            if (SYS.equals(mode)) {
                uri = android.media.RingtoneManager.getActualDefaultRingtoneUri(app, android.media.RingtoneManager.TYPE_RINGTONE);
            } else if (PICK.equals(mode)) {
                String us = cfg(app).getString("ring_uri", "");
                uri = us.isEmpty() ? null : android.net.Uri.parse(us);
            } else {
                java.io.File f = wav(app, find(mode));
                uri = f == null ? null : android.net.Uri.fromFile(f);
            }
            // Covers a null system ringtone, an empty picked URI and a failed render.
            if (uri == null) {
                java.io.File f = wav(app, LIST[0]);
                uri = f == null ? null : android.net.Uri.fromFile(f);
            }
            if (uri != null) {
                mediaPlayer = new android.media.MediaPlayer();
                mediaPlayer.setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setUsage(preview ? android.media.AudioAttributes.USAGE_MEDIA : android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                mediaPlayer.setDataSource(app, uri);
                mediaPlayer.setLooping(true);
                // prepare is synchronous, so start blocks until the source is ready.
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (Exception ignored) {
            // Releases a half-built player so that no instance is kept after the failure.
            try { if (mediaPlayer != null) mediaPlayer.release(); } catch (Exception ignored2) {}
            mediaPlayer = null;
        }
        // 来电时除静音模式外都循环震动;预览不震
        if (!preview && ringer != android.media.AudioManager.RINGER_MODE_SILENT) {
            try {
                vibrator = (android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
                // No delay, 800 ms on, 1000 ms off; repeat index 1 loops from the 800 ms step.
                long[] pattern = new long[]{0, 800, 1000};
                if (vibrator != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, 1));
                    } else {
                        vibrator.vibrate(pattern, 1);
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    /** 仅在响铃模式下播放一次系统默认通知音。 */
    static void beep(Context ctx) {
        try {
            android.media.AudioManager am = (android.media.AudioManager)
                    ctx.getSystemService(Context.AUDIO_SERVICE);
            // Only a non-normal ringer mode suppresses the sound; a null AudioManager still plays.
            if (am != null && am.getRingerMode() != android.media.AudioManager.RINGER_MODE_NORMAL) return;
            android.media.Ringtone r = android.media.RingtoneManager.getRingtone(ctx.getApplicationContext(),
                    android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION));
            if (r != null) r.play();
        } catch (Exception ignored) {}
    }

    /**
     * Can be called when nothing is playing. Both fields are nulled even if stop, release or
     * cancel throw.
     */
    static synchronized void stop() {
        try {
            if (mediaPlayer != null) { mediaPlayer.stop(); mediaPlayer.release(); }
        } catch (Exception ignored) {}
        mediaPlayer = null;
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception ignored) {}
        vibrator = null;
    }

}
