/*
 * Exercises Piceditor, the text painter that the viewer's paint button starts. A save with an
 * empty text box is refused with an alert. The first save with text commits it to the customview,
 * and the next save renders the overlay and GIF and finishes with RESULT_OK, after which the
 * viewer shows the new GIF. The second test checks that the editor stays usable after a landscape
 * configuration change, and that a failed overlay write leaves it open with a failure toast.
 */
package com.example.gifdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.jaldetia.Hi5GIF.AppHost;
import com.jaldetia.Hi5GIF.R;
import com.obdero.utils.Constants;
import com.obdero.utils.StorageDirs;
import com.obdero.utils.customview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import pl.droidsonroids.gif.GifDrawable;

/** Paint a text on the viewer's GIF with Piceditor; the viewer then shows the edited GIF. */
@RunWith(RobolectricTestRunner.class)
public class PiceditorTest {
    /**
     * Counts pixels whose red+green+blue sum is below 120: black (sum 0) counts, while mid-grey
     * 128,128,128 (sum 384) does not.
     */
    private static int darkPixels(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                n += Color.red(b.getPixel(x, y)) + Color.green(b.getPixel(x, y)) + Color.blue(b.getPixel(x, y)) < 120 ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Clicks save. A non-null alert must match the latest alert dialog's message exactly, and that
     * dialog is dismissed so the next save starts clean; with null, nothing is checked.
     */
    private static void save(Piceditor editor, String alert) {
        editor.findViewById(R.id.savebtn).performClick();
        if (alert != null) {
            assertEquals(alert, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void textPaintedInBlackIsRenderedIntoTheViewersGif() {
        ImageChild child = ViewerTest.openViewer(true);
        GifDrawable before = ViewerTest.gif(child);
        child.findViewById(R.id.paintbtn).performClick();
        assertTrue(AppHost.waitFor(() -> shadowOf(child).peekNextStartedActivity() != null, 20000));
        Intent started = shadowOf(child).getNextStartedActivity();
        Piceditor editor = Robolectric.buildActivity(Piceditor.class, started).setup().get();
        customview text = editor.findViewById(R.id.cc);
        // With the text box still empty, the first save is refused with this alert.
        save(editor, "Please enter some text here");
        ((EditText) editor.findViewById(R.id.edittext)).setText("Hi");
        save(editor, null); // commits the text
        assertEquals("Hi", text.getText());
        editor.findViewById(R.id.colorbtn).performClick();
        ((ViewGroup) editor.findViewById(R.id.custom_view).findViewById(R.id.linearLayout1)).getChildAt(1).performClick(); // black
        editor.findViewById(R.id.fontbtn).performClick();
        ((ViewGroup) editor.findViewById(R.id.custom_view).findViewById(R.id.linearLayout1)).getChildAt(0).performClick();
        editor.findViewById(R.id.resizebtn).performClick();
        ((SeekBar) editor.findViewById(R.id.flip)).setProgress(170); // 10 degrees
        ((SeekBar) editor.findViewById(R.id.zoom)).setProgress(4); // x2
        // Delete clears the committed text, so the next save is refused again and editbtn brings
        // the text box back for new text.
        editor.findViewById(R.id.deletebtn).performClick();
        save(editor, "Please enter some text here");
        editor.findViewById(R.id.editbtn).performClick();
        ((EditText) editor.findViewById(R.id.edittext)).setText("Hi");
        save(editor, null);
        // The black, rotated, doubled text must already cover more than 100 dark pixels of the
        // customview bitmap before the final render.
        assertTrue(darkPixels(text.getBitmap()) > 100);
        save(editor, null); // renders overlay.png and the GIF
        assertTrue(AppHost.waitFor(editor::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The editor's result is passed back to the viewer by hand, since Robolectric does not
        // deliver it.
        shadowOf(child).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(AppHost.waitFor(() -> ViewerTest.gif(child) != before, 10000));
        // The original first frame has no dark pixels, so any dark pixels found afterwards come
        // from the painted text.
        assertEquals(0, darkPixels(before.seekToFrameAndGet(0)));
        assertTrue(darkPixels(ViewerTest.gif(child).seekToFrameAndGet(0)) > 100);
    }

    /** Save once commits the text; a rotation then keeps the editor, and a render that fails hands it back. */
    @Test
    public void rotatingAfterTheTextIsCommittedAndARenderThatFailsLeaveTheEditorInUse() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Piceditor.class)
                .putExtra(Constants.fileNameKey, StorageDirs.lazyListDir + "/");
        ActivityController<Piceditor> controller = Robolectric.buildActivity(Piceditor.class, intent).setup();
        Piceditor editor = controller.get();
        ((EditText) editor.findViewById(R.id.edittext)).setText("Hi");
        save(editor, null);
        RuntimeEnvironment.setQualifiers("+land");
        // The test keeps using the same editor reference, so it relies on the configuration change
        // reaching that instance rather than a new one.
        controller.configurationChange();
        assertTrue(editor.findViewById(R.id.edittext).isShown());

        // appDir is a private static field, which is why get(null) below can read it without an
        // instance.
        Field appDir = Piceditor.class.getDeclaredField("appDir");
        appDir.setAccessible(true);
        File overlay = new File((String) appDir.get(null), "overlay.png");
        overlay.delete();
        // A directory in place of overlay.png makes writing the overlay fail; mkdirs is asserted
        // so the failure is certain.
        assertTrue(overlay.mkdirs()); // the overlay can't be written: an I/O error
        View saveButton = editor.findViewById(R.id.savebtn);
        // Idling the main looper first lets pending layout and drawing finish, so the baseline
        // pixel comes from the settled tool bar.
        shadowOf(Looper.getMainLooper()).idle();
        int shown = AppHost.windowPixelAtCentre(saveButton);
        try {
            save(editor, null);
            assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        } finally {
            // The directory is removed even if the save fails, so later tests can write
            // overlay.png again.
            overlay.delete();
        }
        assertEquals("GIF creation failed", ShadowToast.getTextOfLatestToast());
        assertTrue(saveButton.isShown());
        assertEquals(shown, AppHost.windowPixelAtCentre(saveButton)); // the tool bar is back
        assertFalse(editor.isFinishing());
    }
}
