/*
 * Tests ImageChild, the pager viewer opened from the home grid, and holds helpers other test
 * classes reuse. The helpers reach the current page through
 * pagerAdapter.fragments[currentPosition] and read private ImageviewDetailFragment fields by
 * reflection. Filtering, speed changes and saving run on the fragment's loadThread and write IMG_0
 * + id + f.gif in the working folder; save then copies the file to hi5gifDir and broadcasts a
 * media scan. The tests pin the eq filter string, the frame rate handed to Piceditor, and
 * behaviour across page changes and closing.
 */
package com.example.gifdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jaldetia.Hi5GIF.AppHost;
import com.jaldetia.Hi5GIF.R;
import com.obdero.dialog.FavoriteToastDialog;
import com.obdero.dialog.SharePickerDialog;
import com.obdero.dialog.TimedMessageDialog;
import com.obdero.utils.Constants;
import com.obdero.utils.DatabaseHelper;
import com.obdero.utils.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import pl.droidsonroids.gif.GifDrawable;

/** View and filter/speed/save in ImageChild, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * Every filter string starts with this prefix; the gamma terms follow its final colon.
     */
    static final String EQ = "eq=contrast=1:brightness=0:saturation=1:gamma=1:";

    static ImageChild openViewer(boolean waitForGif) {
        return openViewer(0, waitForGif);
    }

    /**
     * Kept static so a test can drive the viewer's lifecycle after opening it, as the closing test
     * does.
     */
    static ActivityController<ImageChild> viewer; // the last one opened

    /** Home grid -> tap a shown GIF -> ImageChild as LazyImageAdapter starts it; waits for its GIF unless told not to. */
    static ImageChild openViewer(int cell, boolean waitForGif) {
        Activity main = AppHost.launch();
        // Waits until the grid is shown, has the cell, and that cell's image holds a GifDrawable;
        // a timeout shows up as a failure at the click below.
        AppHost.waitFor(() -> grid(main.getWindow().getDecorView()) != null
                && grid(main.getWindow().getDecorView()).getChildCount() > cell && ((ImageView) grid(main.getWindow()
                .getDecorView()).getChildAt(cell).findViewById(R.id.image1)).getDrawable() instanceof GifDrawable, 10000);
        grid(main.getWindow().getDecorView()).getChildAt(cell).findViewById(R.id.image1).performClick();
        // Builds ImageChild from the intent the grid's click started on the main activity.
        viewer = Robolectric.buildActivity(ImageChild.class, shadowOf(main).getNextStartedActivity());
        ImageChild child = viewer.setup().get();
        if (waitForGif) {
            assertTrue(AppHost.waitFor(() -> gif(child) != null, 10000));
        }
        return child;
    }

    /**
     * Depth-first search that returns the first GridView that is shown, or null if none is.
     */
    static GridView grid(View v) {
        if (v instanceof GridView && v.isShown()) {
            return (GridView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = grid(((ViewGroup) v).getChildAt(i));
            if (g != null) {
                return g;
            }
        }
        return null;
    }

    static GifDrawable gif(ImageChild child) {
        // The current page's fragment has no view until it is created, so gif returns null until
        // then.
        View page = child.pagerAdapter.fragments[child.currentPosition].getView();
        return page == null ? null : (GifDrawable) ((ImageView) page.findViewById(R.id.image1)).getDrawable();
    }

    static String imageId(ImageChild child) {
        return child.imageList.getImages().get(child.currentPosition).getImageId();
    }

    /** The colour the drawable shows now, at its centre. */
    static int shown(GifDrawable d) {
        // Making the bitmap one pixel wider and taller than the bounds' right and bottom keeps the
        // centre pixel inside; bounds (0,0,240,240) give a 241x241 bitmap read at (120, 120).
        Bitmap b = Bitmap.createBitmap(d.getBounds().right + 1, d.getBounds().bottom + 1, Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        return b.getPixel(d.getBounds().centerX(), d.getBounds().centerY());
    }

    /** The fragments' working folder (ImageviewDetailFragment.imageDir, fixed when that class loads). */
    static File workDir() {
        try {
            // imageDir is static, so get(null) reads it without a fragment instance.
            java.lang.reflect.Field dir = com.obdero.fragment.ImageviewDetailFragment.class.getDeclaredField("imageDir");
            dir.setAccessible(true);
            return new File((String) dir.get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page's processing thread (ImageviewDetailFragment.loadThread). */
    static Thread work(ImageChild child) {
        try {
            java.lang.reflect.Field thread = com.obdero.fragment.ImageviewDetailFragment.class.getDeclaredField("loadThread");
            thread.setAccessible(true);
            // Reads the thread field from the fragment of the page now shown, so after a page
            // change it follows the new page.
            return (Thread) thread.get(child.pagerAdapter.fragments[child.currentPosition]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers an activity with a MAIN/LAUNCHER filter, so the package manager reports the
     * package as installed and launchable.
     */
    static void install(String pkg) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, launcher);
    }

    @Test
    public void viewerShowsBigGifPagesAndTogglesFavourite() {
        ImageChild child = openViewer(2, true); // the tapped page, not the first, loads itself
        String id = imageId(child);
        assertEquals(3, gif(child).getNumberOfFrames());
        assertEquals(240, gif(child).getIntrinsicWidth()); // the big GIF, not the 96 px thumbnail
        TextView page = child.findViewById(R.id.pagenumber);
        // Cell 2 is shown 1-based as page 3 of the ten images.
        assertEquals("3/10\t", page.getText().toString());
        View image = child.pagerAdapter.fragments[2].getView().findViewById(R.id.image1);
        // The drawable's own centre colour must match the window pixel, which proves the GIF
        // actually reaches the screen.
        assertEquals(shown(gif(child)), AppHost.windowPixelAtCentre(image));

        child.findViewById(R.id.fav).performClick();
        assertTrue(new DatabaseHelper(child).isFavorite(id));
        Dialog toast = ShadowDialog.getLatestDialog();
        assertTrue(toast instanceof FavoriteToastDialog && toast.isShowing());
        assertEquals("Added to favorite    ", ((TextView) toast.findViewById(R.id.text1)).getText().toString());
        // Lets the favourite toast close before the second tap removes the favourite.
        AppHost.waitClosed(toast);
        child.findViewById(R.id.fav).performClick();
        assertFalse(new DatabaseHelper(child).isFavorite(id));

        child.findViewById(R.id.fwdbtn).performClick();
        assertEquals("4/10\t", page.getText().toString());
        // The forward page loads its own GIF, so the test waits for it.
        assertTrue(AppHost.waitFor(() -> gif(child) != null, 10000));
    }

    @Test
    public void filterRebuildsColoursSpeedAndSaveCopyAndAnnounce() throws Exception {
        ImageChild child = openViewer(true);
        String id = imageId(child);
        child.findViewById(R.id.filterbtn).performClick();
        ViewGroup filters = child.findViewById(R.id.custom_view).findViewById(R.id.linearLayout1);
        // The filter panel holds seven colour tiles.
        assertEquals(7, filters.getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Sets Canvas's compatibility version through reflection for the screenshot, and restores
        // 0 in finally so later drawing uses the default.
        Method compat = Canvas.class.getDeclaredMethod("setCompatibilityVersion", int.class);
        compat.setAccessible(true);
        compat.invoke(null, 34); // as a device does for the app's targetSdkVersion
        try {
            AppHost.screenshot(child, "viewer-filters"); // draws the RoundBoradImageView icons
        } finally {
            compat.invoke(null, 0);
        }
        filters.getChildAt(1).performClick(); // gamma_r 1.5
        File out = new File(workDir(), "IMG_0" + id + "f.gif");
        // Waits for the rebuilt GIF file and for the progress dialog to close.
        assertTrue(AppHost.waitFor(() -> out.exists() && !ShadowDialog.getLatestDialog().isShowing(), 20000));
        Bitmap source = BitmapFactory.decodeFile(new File(workDir(), "IMG_0" + id + "1.png").getPath());
        int before = source.getPixel(10, 10), after = new GifDrawable(out).seekToFrameAndGet(0).getPixel(10, 10);
        // Compares pixel (10, 10) of the source frame 1.png with the filtered first frame; red
        // must rise by more than 6 levels.
        assertTrue(Color.red(after) > Color.red(before) + 6);

        child.findViewById(R.id.speedbtn).performClick();
        SeekBar speed = child.findViewById(R.id.speed);
        speed.setProgress(3);
        child.onStopTrackingTouch(speed);
        // Restarting the GIF starts it from its first frame, so the 75 ms wait measures from a
        // known point: at speed 3 each 200 ms frame lasts about 67 ms.
        gif(child).stop();
        gif(child).start();
        int first = shown(gif(child));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(75)); // 200 ms frames at speed 3
        assertNotEquals(first, shown(gif(child)));

        child.findViewById(R.id.savebtn).performClick();
        File saved = new File(StorageDirs.hi5gifDir, "IMG_0" + id + "f.gif");
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimedMessageDialog, 20000));
        assertTrue(saved.length() > 0);
        // 1000 / 15 is about 67 ms, and GIF frame delays are stored in hundredths of a second,
        // hence the tolerance of 10.
        assertEquals(60, new GifDrawable(saved).getFrameDuration(0), 10); // ffmpeg -r 15.0: 5 fps * 3
        // The first recorded broadcast is the media scan for the saved copy.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());
        assertEquals(child.getString(R.string.save_image),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text1)).getText().toString());
        AppHost.waitClosed(ShadowDialog.getLatestDialog());
    }

    @Test
    public void openImageReprocessesUnlessTheRebuiltGifIsThere() {
        ImageChild child = openViewer(true);
        child.findViewById(R.id.sharebtn).performClick(); // nothing rebuilt yet: process, then the picker
        // The progress dialog is already showing right after the click.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SharePickerDialog, 20000));
        ShadowDialog.getLatestDialog().dismiss();
        child.findViewById(R.id.sharebtn).performClick(); // rebuilt GIF there: the picker at once
        assertTrue(ShadowDialog.getLatestDialog() instanceof SharePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        child.findViewById(R.id.savebtn).performClick(); // save always rebuilds
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimedMessageDialog, 20000));
        AppHost.waitClosed(ShadowDialog.getLatestDialog());
    }

    @Test
    public void filterTileBuildsEqGammaFromColorRatiosAndEditorOpensAtOnceWithIt() {
        ImageChild child = openViewer(true);
        child.findViewById(R.id.filterbtn).performClick();
        ViewGroup filters = child.findViewById(R.id.custom_view).findViewById(R.id.linearLayout1);
        filters.getChildAt(5).performClick(); // "1:1.5:1.5"
        assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000));
        child.findViewById(R.id.paintbtn).performClick();
        Intent editor = shadowOf(child).getNextStartedActivity(); // no rebuild: started before any idling
        assertEquals(Piceditor.class.getName(), editor.getComponent().getClassName());
        // The tile's three ratios become gamma_r, gamma_g and gamma_b, appended to EQ together
        // with gamma_weight=1.
        assertEquals(EQ + "gamma_r=1:gamma_g=1.5:gamma_b=1.5:gamma_weight=1", editor.getStringExtra(Constants.filterKey));
        assertEquals(new File(workDir(), "IMG_0" + imageId(child)).getPath(), editor.getStringExtra(Constants.fileNameKey));
        assertEquals(5f, editor.getFloatExtra(Constants.gifDurationKey, 0), 0); // 3 frames in 600 ms
    }

    @Test
    public void frameRateIsFramesPerSecondOfTheGifTimesSpeed() throws Exception {
        ImageChild child = openViewer(true); // 3 frames of 200 ms: 5 fps
        child.findViewById(R.id.speedbtn).performClick();
        SeekBar speed = child.findViewById(R.id.speed);
        speed.setProgress(0);
        child.onStopTrackingTouch(speed); // 0 means half speed
        child.findViewById(R.id.paintbtn).performClick();
        assertTrue(AppHost.waitFor(() -> shadowOf(child).peekNextStartedActivity() != null, 20000));
        // 5 frames per second at half speed gives 2.5.
        assertEquals(2.5f, shadowOf(child).getNextStartedActivity().getFloatExtra(Constants.gifDurationKey, 0), 0);
        // At 2.5 frames per second each frame lasts 1000 / 2.5 = 400 ms.
        assertEquals(400, new GifDrawable(new File(workDir(), "IMG_0" + imageId(child) + "f.gif")).getFrameDuration(0));
    }

    @Test
    public void firstFilterTileAppliesOnTheFirstTap() throws Exception {
        ImageChild child = openViewer(true);
        child.findViewById(R.id.filterbtn).performClick();
        ViewGroup filters = child.findViewById(R.id.custom_view).findViewById(R.id.linearLayout1);
        filters.getChildAt(0).performClick(); // "1:1:1": rebuilt with the watermark alone
        File out = new File(workDir(), "IMG_0" + imageId(child) + "f.gif");
        // Waits until the work thread has ended, the dialog is closed and the shown width differs
        // from the 240 px big GIF, all of which mark the rebuilt GIF as displayed.
        assertTrue(AppHost.waitFor(() -> work(child) != null && !work(child).isAlive() && !ShadowDialog.getLatestDialog().isShowing()
                && gif(child).getIntrinsicWidth() != 240, 20000));
        // The shown drawable must have the same width as the rebuilt file, so the new GIF is what
        // is displayed.
        assertEquals(new GifDrawable(out).getIntrinsicWidth(), gif(child).getIntrinsicWidth());
        View image = child.pagerAdapter.fragments[0].getView().findViewById(R.id.image1);
        assertEquals(shown(gif(child)), AppHost.windowPixelAtCentre(image));
    }

    @Test
    public void aSecondFilterWorksWhileTheNextBigGifIsStillOnItsWay() throws Exception {
        ImageChild child = openViewer(true);
        String next = child.imageList.getImages().get(1).getImageId();
        // The next image's thumbnail must already be cached from the home grid before the page
        // changes.
        assertTrue(AppHost.waitFor(() -> MainActivity.imageCache.containsKey(next), 10000)); // shown on the home grid
        child.findViewById(R.id.fwdbtn).performClick(); // its big GIF is asked for now and comes at the next idle
        child.findViewById(R.id.filterbtn).performClick();
        ViewGroup filters = child.findViewById(R.id.custom_view).findViewById(R.id.linearLayout1);
        filters.getChildAt(1).performClick();
        // Waits for the first filter's work to end; work(child) is read again below, so the second
        // tap is tracked on whatever thread it runs.
        work(child).join(20000);
        filters.getChildAt(2).performClick(); // gamma_g 1.5
        assertTrue(AppHost.waitFor(() -> !work(child).isAlive() && !ShadowDialog.getLatestDialog().isShowing(), 20000));
        int before = BitmapFactory.decodeFile(new File(workDir(), "IMG_0" + next + "1.png").getPath()).getPixel(10, 10);
        int after = new GifDrawable(new File(workDir(), "IMG_0" + next + "f.gif")).seekToFrameAndGet(0).getPixel(10, 10);
        // The gamma_g tile applied to the next image must raise green at (10, 10) by more than 6
        // levels.
        assertTrue(Color.green(after) > Color.green(before) + 6);
    }

    @Test
    public void leavingTheViewerWhileItSavesStillSavesAndDoesNotCrash() throws Exception {
        ImageChild child = openViewer(true);
        child.findViewById(R.id.savebtn).performClick();
        Thread work = work(child);
        Throwable[] thrown = {null};
        // An exception on the save thread would not fail the test by itself, so it is captured for
        // the assertion below.
        work.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        child.findViewById(R.id.closebtn).performClick();
        // Runs the full teardown while the save thread may still be working.
        viewer.pause().stop().destroy();
        work.join(20000);
        assertEquals(null, thrown[0]);
        File saved = new File(StorageDirs.hi5gifDir, "IMG_0" + imageId(child) + "f.gif");
        assertTrue(saved.length() > 0);
        assertEquals(Uri.fromFile(saved), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getData());
        // The condition is never true, so waitFor simply spends 300 ms before the test returns.
        AppHost.waitFor(() -> false, 300);
    }
}
