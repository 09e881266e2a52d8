/*
 * Drives the camera-burst screen end to end under Robolectric. Before any GIF exists, the speed
 * and filter buttons only toast. Fake preview frames then become a five-frame GIF, which is
 * filtered, slowed, saved, shared as video and handed to Piceditor for painting. The first test
 * runs every step on one CameraBrust activity and its files, so each stage relies on the GIF and
 * folders left by the stage before it. The second test checks that a billing result arriving
 * through onActivityResult does not stop a later filter from replacing the shown drawable.
 */
package com.example.gifdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldetia.Hi5GIF.AppHost;
import com.jaldetia.Hi5GIF.CameraDevice;
import com.jaldetia.Hi5GIF.R;
import com.obdero.dialog.TimedMessageDialog;
import com.obdero.utils.Constants;
import com.obdero.utils.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

/** Filter, speed, save, share and paint the GIF made from a photo burst. */
@RunWith(RobolectricTestRunner.class)
public class CameraGifTest {
    @Test
    public void filterSaveShareAndPaintTheBurstGif() throws Exception {
        // Starts from the same camera screen that CameraBurstTest opens, so both classes share one
        // launch path.
        CameraBrust cam = CameraBurstTest.openCamera();
        cam.findViewById(R.id.speedbtn).performClick();
        cam.findViewById(R.id.filterbtn).performClick();
        // Both taps happen before any capture, so each gives a toast, and the latest one is the
        // filter's refusal.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("first create gif", ShadowToast.getTextOfLatestToast());
        Camera camera = cam.surfaceView.camera;
        cam.findViewById(R.id.cam).performClick();
        // deliverFrames feeds preview callbacks to the camera: six frames 200 ms apart span about
        // one second of burst.
        CameraDevice.deliverFrames(camera, 6, 200);
        assertFalse(new File(StorageDirs.lazyListDir, "3.png").exists()); // 500 ms apart
        // Twenty more frames, about four seconds, let the burst reach its end by itself: the
        // counter stops at five and the preview is no longer running.
        CameraDevice.deliverFrames(camera, 20, 200);
        assertEquals("Frame: 5", ((TextView) cam.findViewById(R.id.text_couter)).getText().toString());
        assertFalse(shadowOf(camera).isPreviewing());
        ImageView gifView = cam.findViewById(R.id.gif_image);
        // The GIF arrives asynchronously, so the test polls for up to 20 s until the image view
        // holds a drawable.
        assertTrue(AppHost.waitFor(() -> gifView.getDrawable() != null, 20000));
        assertEquals(5, ((GifDrawable) gifView.getDrawable()).getNumberOfFrames());
        // The red level of pixel (5, 5) in the unfiltered first frame is the baseline for the
        // filter check below.
        int plainRed = Color.red(((GifDrawable) gifView.getDrawable()).seekToFrameAndGet(0).getPixel(5, 5));

        cam.findViewById(R.id.filterbtn).performClick();
        ViewGroup colours = cam.findViewById(R.id.custom_view).findViewById(R.id.linearLayout1);
        // The old drawable is kept so the wait below detects a replacement GIF rather than merely
        // a non-null drawable.
        Drawable plain = gifView.getDrawable();
        colours.getChildAt(1).performClick();
        assertTrue(AppHost.waitFor(() -> gifView.getDrawable() != plain, 20000));
        // The second colour tile must raise red at the same pixel by more than 20 levels, for
        // example from 100 to at least 121.
        assertTrue(Color.red(((GifDrawable) gifView.getDrawable()).seekToFrameAndGet(0).getPixel(5, 5)) > plainRed + 20);
        cam.findViewById(R.id.speedbtn).performClick();
        SeekBar speed = cam.findViewById(R.id.speed);
        speed.setProgress(2);
        // setProgress from code does not end a touch, so the listener method is called by hand to
        // apply speed 2.
        cam.onStopTrackingTouch(speed);

        cam.findViewById(R.id.savebtn).performClick();
        File gif = new File(StorageDirs.lazyListDir, "f.gif");
        File saved = new File(StorageDirs.hi5gifDir, "f.gif");
        // Save copies the working f.gif into hi5gifDir byte for byte, then broadcasts a media scan
        // for the copy.
        assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(saved.toPath()));
        List<Intent> broadcasts = shadowOf(cam.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimedMessageDialog);
        // The timed dialog is left to close first, so getLatestDialog below returns the share
        // picker.
        AppHost.waitClosed(ShadowDialog.getLatestDialog());

        // Registers a launcher activity for the package so the share code finds the app installed.
        ViewerTest.install("com.whatsapp");
        cam.findViewById(R.id.sharebtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.watsupbtn).performClick();
        // Sharing to this package first renders f.mp4, so the started activity appears only after
        // a wait.
        assertTrue(AppHost.waitFor(() -> shadowOf(cam).peekNextStartedActivity() != null, 20000));
        Intent share = shadowOf(cam).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        File video = new File(StorageDirs.lazyListDir, "f.mp4");
        assertEquals(Uri.fromFile(video), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(video.length() > 0);

        cam.findViewById(R.id.paintbtn).performClick();
        Intent paint = shadowOf(cam).getNextStartedActivity();
        // The value follows the rate set by the speed bar; the repainted GIF below comes back with
        // 500 ms frames, which is 1000 / 500 = 2 frames per second.
        assertEquals(2f, paint.getFloatExtra(Constants.gifDurationKey, 0), 0);
        Piceditor editor = Robolectric.buildActivity(Piceditor.class, paint).setup().get();
        ((EditText) editor.findViewById(R.id.edittext)).setText("Hi5");
        // The first save commits the typed text and the second renders and finishes the editor,
        // the same two-step save PiceditorTest relies on.
        editor.findViewById(R.id.savebtn).performClick();
        editor.findViewById(R.id.savebtn).performClick();
        assertTrue(AppHost.waitFor(editor::isFinishing, 20000));
        Drawable filtered = gifView.getDrawable();
        // Robolectric does not route the editor's result back on its own, so the result is handed
        // to the camera activity here.
        shadowOf(cam).receiveResult(paint, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(AppHost.waitFor(() -> gifView.getDrawable() != filtered, 20000));
        // The saved copy was made before painting, so the working GIF must now differ from it.
        assertFalse(java.util.Arrays.equals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(gif.toPath())));
        assertEquals(500, ((GifDrawable) gifView.getDrawable()).getFrameDuration(0));

        cam.findViewById(R.id.closebtn).performClick();
        assertTrue(cam.isFinishing());
    }

    /** The store's return from a paid purchase is no return from the editor: a filter still re-encodes the GIF. */
    @Test
    public void purchaseReturnLeavesTheGifToFilter() throws Exception {
        CameraBrust cam = CameraBurstTest.openCamera();
        Camera camera = cam.surfaceView.camera;
        cam.findViewById(R.id.cam).performClick();
        CameraDevice.deliverFrames(camera, 20, 200);
        ImageView gifView = cam.findViewById(R.id.gif_image);
        assertTrue(AppHost.waitFor(() -> gifView.getDrawable() != null, 20000));
        cam.findViewById(R.id.sharebtn).performClick();
        // tapRemoveAds starts a purchase, and its intent-sender request code is answered with a
        // successful payload for the no-ads product.
        BillingTest.tapRemoveAds(cam);
        // The purchase result enters through the same onActivityResult path as the editor's
        // result, and the filter below must still re-encode.
        shadowOf(cam).callOnActivityResult(shadowOf(cam).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2ln")
                        .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + Constants.noAdsProductId + "\",\"purchaseToken\":\"t\"}"));

        // Keeps the current drawable so the wait below proves that the filter replaced it.
        Drawable plain = gifView.getDrawable();
        cam.findViewById(R.id.filterbtn).performClick();
        ((ViewGroup) cam.findViewById(R.id.custom_view).findViewById(R.id.linearLayout1)).getChildAt(1).performClick();
        assertTrue(AppHost.waitFor(() -> gifView.getDrawable() != plain, 20000));
    }
}
