/*
 * Checks how the app saves files that the page streams over the bridge. dlBegin opens a transfer
 * and returns its id, and dlChunk appends base64 parts. dlEnd, dlEndGallery, shareEnd or dlAbort
 * then finish it. Saved files land in Dl.dir, a clashing name gets a number, and partial data sits
 * in the cache as .part files. A finished save shows a bar whose buttons open the file and list
 * the folder. Downloads the WebView starts itself are split by host between the page's own fetch
 * and the system DownloadManager.
 */
package com.quarolio.machine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

public class DownloadTest extends PhoneTest {
    /** Streams bytes in as the page's download hook does: the transfer's id. */
    private static String send(WebActivity w, String name, String mime, String... parts) throws Exception {
        String id=(String) call(w, "dlBegin", name, mime);
        // Each part goes as its UTF-8 bytes in one unwrapped base64 string. Every dlChunk must
        // return true, so the transfer is still open when the caller finishes or aborts it.
        for (String p : parts) assertEquals(true, call(w, "dlChunk", id, Base64.encodeToString(p.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        return id;
    }

    @Test public void aPageDownloadIsSavedShownOpenedAndListed() throws Exception {
        WebActivity w=portal("gus");
        // The parts "hello " and "world" add up to 11 bytes, the size that the bar and the list
        // both show.
        assertEquals("report.pdf", call(w, "dlEnd", send(w, "report.pdf", "application/pdf", "hello ", "world")));
        File f=new File(Dl.dir(w), "report.pdf");
        assertEquals("hello world", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        // dlBar is private and is read by reflection. Its children are the status text, the open
        // button and the list button, in that order.
        LinearLayout bar=ReflectionHelpers.getField(w, "dlBar");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("✔ 已保存：report.pdf  ·  11 B", ((TextView) bar.getChildAt(0)).getText().toString());
        bar.getChildAt(1).performClick();
        Intent view=shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The view intent carries a content URI rather than a file path, so the bytes are read
        // back through the content resolver.
        try (InputStream in=w.getContentResolver().openInputStream(view.getData())) { assertEquals(11, in.readAllBytes().length); }
        bar.getChildAt(2).performClick();
        // The list screen nests its rows two groups below the content view. The saved file's row
        // is child 1 and shows the name and size on two lines.
        ViewGroup list=(ViewGroup) ((ViewGroup) ((ViewGroup) next(w).findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("report.pdf\n11 B", ((TextView) list.getChildAt(1)).getText().toString());
    }

    @Test public void aTakenNameGetsANumberAndAnAbortLeavesNoFile() throws Exception {
        WebActivity w=portal("hal");
        call(w, "dlEnd", send(w, "a.txt", "text/plain", "1"));
        // The second a.txt finds its name taken, so the number goes before the extension, giving a
        // (1).txt.
        assertEquals("a (1).txt", call(w, "dlEnd", send(w, "a.txt", "text/plain", "2")));
        call(w, "dlAbort", send(w, "b.txt", "text/plain", "3"));
        // Aborting b.txt adds nothing to the folder, and no .part file stays in the cache from any
        // of the three transfers.
        assertArrayEquals(new String[]{"a (1).txt", "a.txt"}, Dl.dir(w).list((d, n) -> true));
        assertEquals(0, w.getCacheDir().list((d, n) -> n.endsWith(".part")).length);
    }

    @Test public void safeNamesHaveNoPathsHiddenFilesOrOverlongNames() {
        // Both null and a name of only spaces and dots fall back to download.
        assertEquals("download", Dl.safeName(null));
        assertEquals("download", Dl.safeName(" .. "));
        // The slash, backslash and line break each become an underscore. For ../etc/passwd the
        // dots go, leaving _etc_passwd.
        assertEquals("a_b_c_.txt", Dl.safeName("a/b\\c\n.txt"));
        assertEquals("_etc_passwd", Dl.safeName("../etc/passwd"));
        // A 304-character name is cut to 100 characters from the front side, so its end, x.pdf,
        // survives.
        String longName=Dl.safeName("x".repeat(300) + ".pdf");
        assertEquals(100, longName.length());
        assertTrue(longName.endsWith("x.pdf"));
        // 1536 × 1024 bytes divided by 1024 × 1024 is 1.5, shown with one decimal as 1.5 MB.
        assertEquals("1.5 MB", Dl.human(1536 * 1024));
    }

    @Test public void anImageGoesIntoTheGallery() throws Exception {
        WebActivity w=portal("ivy");
        // For an image, dlEndGallery inserts a MediaStore row under the display name and returns a
        // URI under the images collection.
        String r=(String) call(w, "dlEndGallery", send(w, "pic.png", "image/png", "PNG"));
        assertTrue(r.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        ShadowContentResolver.InsertStatement s=shadowOf(w.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, s.getUri());
        assertEquals("pic.png", s.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // A text/plain file is not put in the gallery, and the result is an empty string.
        assertEquals("", call(w, "dlEndGallery", send(w, "notes.txt", "text/plain", "x")));
    }

    @Test public void shareEndOffersTheFileAndTheTextToOtherApps() throws Exception {
        WebActivity w=portal("jon");
        // shareEnd returns true and starts a chooser wrapping an ACTION_SEND intent. The text "
        // look " arrives trimmed, and the file is attached as EXTRA_STREAM.
        assertEquals(true, call(w, "shareEnd", send(w, "memo.txt", "text/plain", "memo"), " look ", ""));
        Intent chooser=shadowOf(w).getNextStartedActivity();
        Intent send=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri u=send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in=w.getContentResolver().openInputStream(u)) { assertEquals("memo", new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    @Test public void outsideUrlsGoToTheDownloadManagerAndOwnOnesAreFetchedInThePage() throws Exception {
        WebActivity w=portal("kim");
        // A URL on the app's base host is handed to the page as a __cosdGrab call, so the page's
        // script fetches it. DownloadManager gets no request.
        shadowOf(web(w)).getDownloadListener().onDownloadStart("https://erp.lan.example/files/1", "UA", "attachment; filename=r.xlsx", "application/x", 9);
        assertTrue(js(w).contains("__cosdGrab('https://erp.lan.example/files/1'"));
        ShadowDownloadManager dm=shadowOf(w.getSystemService(DownloadManager.class));
        assertEquals(0, dm.getRequestCount());
        // A URL on any other host becomes exactly one DownloadManager request instead.
        shadowOf(web(w)).getDownloadListener().onDownloadStart("https://files.example.org/a.zip", "UA", null, "application/zip", 9);
        assertEquals(1, dm.getRequestCount());
        File f=new File(Dl.dir(w), "a.zip");
        Files.write(f.toPath(), new byte[2048]);
        // The completed download is registered by hand and its broadcast sent, as the system would
        // do. Receiving the broadcast makes the app show the download bar.
        long id=w.getSystemService(DownloadManager.class).addCompletedDownload("a.zip", "a.zip", true, "application/zip", f.getPath(), 2048, false);
        w.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        until(() -> ((LinearLayout) ReflectionHelpers.getField(w, "dlBar")).getVisibility() == View.VISIBLE);
    }
}
