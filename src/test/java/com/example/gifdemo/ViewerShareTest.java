package com.example.gifdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.jaldetia.Hi5GIF.AppHost;
import com.jaldetia.Hi5GIF.R;
import com.obdero.dialog.SharePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Share from the viewer through SharePickerDialog. */
@RunWith(RobolectricTestRunner.class)
public class ViewerShareTest {
    /**
     * Taps share and returns the dialog only once the latest one is a showing SharePickerDialog,
     * so a dismissed earlier picker is never reused; the 20 s wait covers processing done first.
     */
    private static SharePickerDialog share(ImageChild child) {
        child.findViewById(R.id.sharebtn).performClick();
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SharePickerDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return (SharePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void gifGoesToGmailAndWhatsappGetsARenderedMp4() {
        ImageChild child = ViewerTest.openViewer(true);
        String id = ViewerTest.imageId(child);
        // Registers a launcher activity so the mail package counts as installed.
        ViewerTest.install("com.google.android.gm");
        share(child).findViewById(R.id.mailbtn).performClick();
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(child).hits;
        // The last analytics hit's "&cd" value names the shared image by its id.
        assertEquals("A Image " + id + " shared", hits.get(hits.size() - 1).get("&cd"));
        Intent mail = shadowOf(child).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getPackage());
        File gif = new File(ViewerTest.workDir(), "IMG_0" + id + "f.gif");
        assertEquals(Uri.fromFile(gif), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(gif.length() > 0);

        share(child).findViewById(R.id.watsupbtn).performClick();
        // Before the package is installed, the button only shows this toast.
        assertTrue(AppHost.waitFor(() -> "Application not install in your device".equals(ShadowToast.getTextOfLatestToast()), 20000));
        ViewerTest.install("com.whatsapp");
        share(child).findViewById(R.id.watsupbtn).performClick();
        assertTrue(AppHost.waitFor(() -> shadowOf(child).peekNextStartedActivity() != null, 20000));
        Intent video = shadowOf(child).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        assertEquals("com.whatsapp", video.getPackage());
        // The MP4 shares the GIF's IMG_0 + id + f base name, written in the same working folder.
        File mp4 = new File(ViewerTest.workDir(), "IMG_0" + id + "f.mp4");
        assertEquals(Uri.fromFile(mp4), video.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(mp4.length() > 0);
    }
}
