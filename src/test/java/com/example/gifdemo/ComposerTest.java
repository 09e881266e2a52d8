package com.example.gifdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.jaldetia.Hi5GIF.AppHost;
import com.jaldetia.Hi5GIF.R;
import com.obdero.dialog.SegmentProgressDialog;
import com.obdero.multitouch.PhotoView;
import com.obdero.utils.GifEncoder;
import com.obdero.utils.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import pl.droidsonroids.gif.GifDrawable;

/** The composers, started by intent, answered with a picked picture, then create. */
@RunWith(RobolectricTestRunner.class)
public class ComposerTest {

    /** The host's gallery: every picked item's DATA column is the test's picture. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; pick sets the value before the
         * app queries it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The row holds one value, so only a one-column projection fits; MatrixCursor rejects
            // a row of the wrong length.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every item claims PNG, including the text file, so only the app's own decode can
            // reject a bad pick.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Launches the app as a user would (it copies the samples), then starts the composer by intent. */
    private static <T extends Activity> T start(Class<T> type) throws Exception {
        AppHost.launch();
        // Composers are started only after the sample copy has written a non-empty fz.gif.
        assertTrue(AppHost.waitFor(() -> new File(StorageDirs.hi5gifDir, "fz.gif").length() > 0, 20000));
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), type.getName());
        // This fails if the composer is not declared as an activity that an intent can start.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps "Pick image" and answers the gallery intent with a 400x300 magenta picture. */
    private static void pick(Activity activity) throws Exception {
        // A single colour lets later checks find the picture anywhere in the output, whatever the
        // scaling.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(activity, file);
    }

    /** Taps "Pick image" and answers the gallery intent with the given file. */
    private static void pick(Activity activity, File file) {
        // The authority "media" matches EXTERNAL_CONTENT_URI, so the picked URI below reaches
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.path = file.getPath();
        activity.findViewById(R.id.image2).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        // Gallery ignores the id "7"; every row it returns carries Gallery.path.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
    }

    /** Taps "Create GIF" and waits until the dialog it shows is gone. */
    private static Dialog create(Activity activity) {
        // The previous dialog is remembered so the one that Create shows can be told apart from
        // it.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.image1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        assertTrue(AppHost.waitFor(() -> !dialog.isShowing(), 30000));
        return dialog;
    }

    /**
     * One move between down and up; the coordinates are local to the view.
     */
    private static void drag(PhotoView view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static int pixel(GifDrawable gif, int frame, float x, float y) {
        return gif.seekToFrameAndGet(frame).getPixel(Math.round(x), Math.round(y));
    }

    /**
     * Each channel may differ by up to 39, which leaves room for colour loss in the encoded
     * frames.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void giffitiComposesTheMovedOverlayFrameByFrameIntoFGif() throws Exception {
        Giffiti activity = start(Giffiti.class);
        pick(activity);
        assertTrue(AppHost.waitFor(() -> activity.photoView.getImageList().size() == 1, 15000));
        assertNotNull(activity.photoView.getDrawable());
        PhotoView.ImageItem item = activity.photoView.getImageList().get(0);
        RectF before = item.getRect();
        int[] at = new int[2];
        activity.photoView.getLocationInWindow(at);
        // Half the item's left offset lies left of the item, so that point shows the picture
        // itself.
        assertColor(Color.MAGENTA, AppHost.drawn(activity.photoView.getRootView())
                .getPixel(at[0] + Math.round(before.left / 2), at[1] + Math.round(before.centerY())));
        // A drag by the item's own width to the right and 20 px down; the left edge must move by
        // exactly that width.
        drag(activity.photoView, before.centerX(), before.centerY(), before.width(), 20);
        RectF moved = item.getRect();
        assertEquals(before.left + before.width(), moved.left, 0.01f);

        Dialog dialog = create(activity);
        assertTrue(dialog instanceof SegmentProgressDialog);
        GifDrawable out = new GifDrawable(new File(StorageDirs.hi5gifDir, "f.gif"));
        GifDrawable overlay = item.getGif();
        assertEquals(overlay.getNumberOfFrames(), out.getNumberOfFrames());
        // The output is 720x1280 whatever the 400x300 pick was.
        assertEquals(720, out.getIntrinsicWidth());
        assertEquals(1280, out.getIntrinsicHeight());
        // Each output frame lasts the overlay's average frame time.
        assertEquals(overlay.getDuration() / overlay.getNumberOfFrames(), out.getFrameDuration(0));
        // The pixel near the bottom-right corner is taken as background and must be the picked
        // magenta.
        int background = pixel(out, 0, 700, 1270);
        assertColor(Color.MAGENTA, background);
        for (int frame = 0; frame < overlay.getNumberOfFrames(); frame++) {
            int expected = overlay.seekToFrameAndGet(frame).getPixel(80, 80);
            // In every frame the overlay shows at its new centre, and its old centre shows
            // background.
            assertColor(expected, pixel(out, frame, moved.centerX(), moved.centerY()));
            assertColor(background, pixel(out, frame, before.centerX(), before.centerY()));
        }
    }

    @Test
    public void giffitiToastsAPickThatIsNoPictureAndACreateWithoutBackground() throws Exception {
        Giffiti activity = start(Giffiti.class);
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.png");
        // A .png name with text inside: Gallery still reports image/png, so only decoding fails.
        Files.write(notes.toPath(), "no picture".getBytes("US-ASCII"));
        pick(activity, notes);
        assertTrue(AppHost.waitFor(() -> "invalide_image".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(activity.photoView.getImageList().isEmpty());

        // The reset makes sure the toast checked below comes from Create and not from the pick.
        ShadowToast.reset();
        create(activity);
        assertEquals("invalide_image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void giffitiFfmpgeScalesThePickAndOverlaysTheMovedGifsIntoFGif() throws Exception {
        GiffitiFfmpge activity = start(GiffitiFfmpge.class);
        // The overlay GIF is read from the app's data directory, where it must exist before any
        // pick.
        File object = new File("/data/data/" + activity.getPackageName() + "/object31.gif");
        assertTrue(object.exists());
        pick(activity);
        assertTrue(AppHost.waitFor(() -> !activity.photoView.getImageList().isEmpty(), 15000));
        assertEquals(1, activity.photoView.getImageList().size());
        assertTrue(AppHost.waitFor(() -> {
            // Advancing the main looper's clock lets delayed posts run while waiting for the
            // drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.photoView.getDrawable() != null;
        }, 10000));
        File scaled = new File(StorageDirs.lazyListDir, "griffiti.png");
        // The pick is scaled to the screen width.
        assertEquals(activity.screenHelper.getScreenWidth(), BitmapFactory.decodeFile(scaled.getPath()).getWidth());
        PhotoView.ImageItem top = activity.photoView.getImageList().get(0);
        RectF before = top.getRect();
        drag(activity.photoView, before.centerX(), before.centerY(), -150, 0);
        RectF moved = top.getRect();

        create(activity);
        GifDrawable out = new GifDrawable(new File(StorageDirs.hi5gifDir, "f.gif"));
        GifDrawable overlay = new GifDrawable(object);
        assertEquals(overlay.getNumberOfFrames(), out.getNumberOfFrames());
        assertEquals(activity.screenHelper.getScreenWidth(), out.getIntrinsicWidth());
        for (int frame = 0; frame < overlay.getNumberOfFrames(); frame++) {
            int expected = overlay.seekToFrameAndGet(frame).getPixel(60, 60);
            assertColor(expected, pixel(out, frame, moved.centerX(), moved.centerY()));
            // After a 150 px move left, the point 10 px inside the old bottom-right corner is no
            // longer under the item, so it shows the picture.
            assertColor(Color.MAGENTA, pixel(out, frame, before.right - 10, before.bottom - 10));
        }
    }

    @Test
    public void keyboardGifStacksTheLetterGifsOneRowPerLine() throws Exception {
        KeyboardGif activity = start(KeyboardGif.class);
        pick(activity);
        Dialog scaling = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.waitFor(() -> !scaling.isShowing(), 15000));
        Bitmap scaled = BitmapFactory.decodeFile(new File(StorageDirs.lazyListDir, "griffiti.png").getPath());
        // Here the pick is scaled to the screen height instead.
        assertEquals(activity.screenHelper.getScreenHeight(), scaled.getHeight());

        create(activity);
        GifDrawable out = new GifDrawable(new File(StorageDirs.hi5gifDir, "f.gif"));
        assertEquals("new syatycoisa", activity.overlayText);
        assertEquals(720, out.getIntrinsicWidth());
        // Two rows of 70 px letter cells.
        assertEquals(2 * 70, out.getIntrinsicHeight());
        GifDrawable n = new GifDrawable(new File(StorageDirs.hi5gifDir, "fn.gif"));
        GifDrawable a = new GifDrawable(new File(StorageDirs.hi5gifDir, "fa.gif"));
        assertEquals(n.getNumberOfFrames(), out.getNumberOfFrames());
        for (int frame = 0; frame < out.getNumberOfFrames(); frame++) {
            assertColor(n.seekToFrameAndGet(frame).getPixel(35, 35), pixel(out, frame, 35, 35));
            // The tenth letter of "syatycoisa" is 'a': its cell centre is x = 9*70+35 = 665, y =
            // 70+35 = 105 on the second row.
            assertColor(a.seekToFrameAndGet(frame).getPixel(35, 35), pixel(out, frame, 9 * 70 + 35, 70 + 35));
        }
    }

    @Test
    public void gifEncoderKeepsEveryColourWithTheDelayAndLoopsForever() throws Exception {
        Bitmap mixed = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 120; x++) {
                // i = 40a + 8b + c gives red c*32, green b*48, blue a*40: 200 distinct colours,
                // under the 256 a GIF palette holds, so the check below expects exact pixels. The
                // fixed seed keeps the picture the same on every run.
                int i = random.nextInt(200);
                mixed.setPixel(x, y, Color.rgb(i % 8 * 32, i / 8 % 5 * 48, i / 40 * 40));
            }
        }
        Bitmap blue = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GifEncoder encoder = new GifEncoder();
        encoder.start(bytes);
        encoder.setRepeat(0);
        encoder.setDelay(250);
        encoder.setQuality(1);
        encoder.addFrame(mixed);
        encoder.addFrame(blue);
        assertTrue(encoder.finish());

        byte[] gif = bytes.toByteArray();
        // ISO-8859-1 maps each byte to one char, so the index is the byte offset.
        int netscape = new String(gif, "ISO-8859-1").indexOf("NETSCAPE2.0");
        assertTrue(netscape > 0);
        // After the 11-byte name come the sub-block size and an id byte, then a little-endian loop
        // count; 0 means loop forever.
        assertEquals(0, gif[netscape + 13] | gif[netscape + 14]);
        GifDrawable decoded = new GifDrawable(gif);
        assertEquals(2, decoded.getNumberOfFrames());
        assertEquals(250, decoded.getFrameDuration(0));
        // BitmapFactory decodes only the first frame.
        Bitmap first = BitmapFactory.decodeByteArray(gif, 0, gif.length);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 120; x++) {
                assertEquals(mixed.getPixel(x, y), first.getPixel(x, y));
            }
        }
        assertEquals(Color.BLUE, decoded.seekToFrameAndGet(1).getPixel(60, 45));
    }
}
