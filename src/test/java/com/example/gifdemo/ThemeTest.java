/*
 * Covers the 3D theme list, its detail screen and the EditGifts text editor, all answered by
 * AppHost's server. Helpers chain the screens: open3D walks from the home screen through the
 * category card to the theme list, themes waits for the three catalogue titles, and detail taps a
 * named grid cell and builds the activity it starts. The tests cover search and favourites, export
 * of photo and text into every GIF frame, server answers dropped through setDropping, and paging
 * after a list switch. Dropping rules and the replaced catalogue are reset in finally blocks so
 * they do not carry into later tests.
 */
package com.example.gifdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Environment;
import android.view.*;
import android.widget.*;

import com.jaldetia.Hi5GIF.*;
import com.knef.stickerview.util.TextStickerInfo;
import com.obdero.utils.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.function.BooleanSupplier;

import pl.droidsonroids.gif.GifDrawable;

/** 3D themes; EditGifts opens only from the detail. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Fails the test if the condition is still false after 15 s.
     */
    static void until(BooleanSupplier c) {
        assertTrue(AppHost.waitFor(c, 15000));
    }

    /**
     * Robolectric does not launch started activities, so this builds the one the intent names.
     * Peeking leaves the intent queued, so a later getNextStartedActivity on the same activity
     * still returns it.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).peekNextStartedActivity()).setup().get();
    }

    static Activity open3D() {
        // Marks external storage as mounted before the home screen is launched.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity home = AppHost.launch();
        tap(home, R.id.categorybtn);
        until(() -> home.findViewById(R.id.gif_card) != null);
        tap(home, R.id.gif_card);
        return next(home, Gif3DThemeActivity.class);
    }

    static Activity themes() {
        Activity a = open3D();
        // The titles come from the server, so the helper waits until all three appear, sorted by
        // name.
        until(() -> titles(a).equals("Cat Party,Catwalk Stars,Sunny Beach"));
        return a;
    }

    static String titles(Activity a) {
        // Collects every text under the view pager, drops the "Fav" and "Get" labels, sorts the
        // rest and joins them with commas.
        return String.join(",", AppHost.texts(a.findViewById(R.id.view_pager)).stream().filter(t -> !t.matches("Fav|Get")).sorted().toList());
    }

    static Activity detail(Activity a, String title) {
        ViewGroup grid = a.findViewById(R.id.gridView);
        int i = 0;
        while (!((TextView) grid.getChildAt(i).findViewById(R.id.item_name)).getText().equals(title)) i++;
        grid.getChildAt(i).findViewById(R.id.imageview).performClick();
        return next(a, GiffyDetailActivity.class);
    }

    static boolean near(int c, int e) {
        // Compares only red and blue, summing their gaps against 60. Magenta (255,0,255) and black
        // differ by 510, so the two can never be confused.
        return Math.abs(Color.red(c) - Color.red(e)) + Math.abs(Color.blue(c) - Color.blue(e)) < 60;
    }

    static int blackPixels(View v) {
        Bitmap b = AppHost.drawn(v);
        int n = 0;
        // Index i maps to x = i % width and y = i / width, so every pixel is visited row by row;
        // only exact opaque black counts.
        for (int i = 0; i < b.getWidth() * b.getHeight(); i++) n += b.getPixel(i % b.getWidth(), i / b.getWidth()) == Color.BLACK ? 1 : 0;
        return n;
    }

    @Test
    public void listSearchFavouritesAndTap() {
        Activity a = themes();
        tap(a, R.id.search);
        EditText search = a.findViewById(R.id.emoji_search_ea);
        search.setText("cat");
        // Only the two titles containing "cat" remain, matched regardless of case.
        until(() -> titles(a).equals("Cat Party,Catwalk Stars"));
        search.setText("zzz");
        until(() -> a.findViewById(R.id.no_gif).isShown() && !a.findViewById(R.id.view_pager).isShown());
        tap(a, R.id.fav_icon);
        // With no favourites yet, the favourite icon only shows this toast.
        assertEquals("No favorite Gifts added.", ShadowToast.getTextOfLatestToast());
        tap(a, R.id.back_btn);
        // The length test tells the full list apart from the filtered one: "Cat Party,Catwalk
        // Stars" has 23 characters, and the full three-title string has 35.
        until(() -> titles(a).length() > 30);
        assertEquals("Catwalk Stars", ((TextView) detail(a, "Catwalk Stars").findViewById(R.id.title_txt)).getText());
    }

    @Test
    public void photoAndEditedTextEndUpInEveryExportedFrame() throws Exception {
        Activity list = themes();
        Activity d = detail(list, "Cat Party");
        // Opening the detail starts a pick request at once; taking its intent here lets the result
        // be answered below.
        Intent pick = shadowOf(d).getNextStartedActivity();
        until(() -> d.findViewById(R.id.edit_btn).isShown());
        // A plain magenta 400x300 photo is easy to tell apart from black text in the exported
        // frames.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.MAGENTA);
        File picked = new File("target/picked.png");
        photo.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
        Robolectric.setupContentProvider(ComposerTest.Gallery.class, "media");
        ComposerTest.Gallery.path = picked.getPath();
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        // One child in the frame layout with the progress view hidden means the picked photo is in
        // place.
        until(() -> ((ViewGroup) d.findViewById(R.id.framelayout)).getChildCount() == 1 && !d.findViewById(R.id.progress).isShown());

        // Marking the theme as a favourite also opens a timed dialog, which must close before the
        // share check below passes.
        tap(d, R.id.fav_icon);
        Dialog favToast = ShadowDialog.getLatestDialog(); // its timer must fire in this test
        tap(d, R.id.edit_btn);
        Activity e = next(d, EditGifts.class);
        until(() -> ((ViewGroup) e.findViewById(R.id.framelayout1)).getChildCount() == 1); // photo sticker
        ((ViewGroup) e.findViewById(R.id.radio_scroll)).getChildAt(1).performClick(); // black
        ((EditText) e.findViewById(R.id.edittext)).setText("Hi5");
        tap(e, R.id.done);
        // Done returns the caption as a TextStickerInfo under CO_MODEL_KEY; its text and colour
        // are checked together as one string.
        TextStickerInfo text = (TextStickerInfo) shadowOf(e).getResultIntent().getSerializableExtra(ExtraKeys.CO_MODEL_KEY);
        assertEquals("Hi5 " + Color.BLACK, text.getText() + " " + text.getColor());
        // The detail's next started intent is now the EditGifts one, because next only peeked at
        // it.
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivity(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());

        tap(d, R.id.share);
        // Waits both for the chooser and for the favourite dialog to close on its own timer.
        until(() -> Intent.ACTION_CHOOSER.equals(shadowOf(d).peekNextStartedActivity().getAction()) && !favToast.isShowing());
        Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File out = new File(Environment.getExternalStorageDirectory(), "1.gif");
        assertEquals(Uri.fromFile(out), send.getParcelableExtra(Intent.EXTRA_STREAM));
        GifDrawable gif = new GifDrawable(out); // photo, transparent GIF, text, watermark
        assertEquals(3, gif.getNumberOfFrames());
        for (int f = 0; f < 3; f++) {
            Bitmap frame = gif.seekToFrameAndGet(f);
            // Black is counted only in the top-left quarter, and the centre pixel must stay
            // magenta; for a 400x300 frame that is a 100x75 corner and the centre (200, 150).
            int w = frame.getWidth() / 4, h = frame.getHeight() / 4, black = 0;
            for (int i = 0; i < w * h; i++) black += near(frame.getPixel(i % w, i / w), Color.BLACK) ? 1 : 0;
            assertTrue(near(frame.getPixel(w * 2, h * 2), Color.MAGENTA) && black > 20);
        }
        // The favourite set earlier now narrows the list to that single theme.
        tap(list, R.id.fav_icon);
        until(() -> titles(list).equals("Cat Party"));
    }

    @Test
    public void droppedListAnswersLeaveTheScreenUp_backFetchesTheListAgain_dailyShowsItsThemes() {
        // Matches both a3DGifts.php and a3DTestGifts.php, so neither list request is answered
        // while the screen opens.
        AppHost.server().setDropping(".*/a3D(Test)?Gifts\\.php");
        try {
            Activity a = open3D();
            tap(a, R.id.test);
            tap(a, R.id.search);
            EditText search = a.findViewById(R.id.emoji_search_ea);
            search.setText("zzz");
            until(() -> a.findViewById(R.id.no_gif).isShown());
            // This call replaces the earlier pattern, so from here only search requests are
            // dropped.
            AppHost.server().setDropping(".*/a3DGIFSearch\\.php");
            search.setText("cat");
            // The condition is never true, so this simply spends one second while the dropped
            // search request plays out.
            AppHost.waitFor(() -> false, 1000);
            tap(a, R.id.back_btn);
            // Back asks for the list again, and this time it is answered in full.
            until(() -> titles(a).equals("Cat Party,Catwalk Stars,Sunny Beach"));
            tap(a, R.id.daliy);
            until(() -> titles(a).equals("Cat Party"));
        } finally {
            AppHost.server().setDropping(null);
        }
    }

    @Test
    public void aDroppedGifIsNeitherSharedNorKept_aCaptionWiderThanTheScreenShows_secondDoneCloses() {
        // Drops every GIF download whose name is t followed by digits.
        AppHost.server().setDropping(".*/t\\d+\\.gif");
        try {
            Activity list = themes(), d = detail(list, "Cat Party");
            tap(d, R.id.share);
            until(() -> Intent.ACTION_CHOOSER.equals(shadowOf(d).peekNextStartedActivity().getAction()));
            Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // With the GIF download dropped, the share intent carries no stream at all.
            assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
            AppHost.server().setDropping(null);
            // Once downloads are answered again, a fresh detail screen loads the full three-frame
            // GIF.
            Activity d2 = detail(list, "Cat Party");
            until(() -> d2.findViewById(R.id.edit_btn).isShown());
            assertEquals(3, ((GifDrawable) ((ImageView) d2.findViewById(R.id.gifimage)).getDrawable()).getNumberOfFrames());
            tap(d2, R.id.edit_btn);
            Activity e = next(d2, EditGifts.class);
            // Done with no text shows the done1 button instead of closing; the second done then
            // finishes the editor.
            tap(e, R.id.done); // no text
            assertTrue(e.findViewById(R.id.done1).isShown());
            tap(e, R.id.done1);
            assertTrue(e.isFinishing());
            tap(d2, R.id.edit_btn);
            Activity e2 = next(d2, EditGifts.class);
            EditText text = e2.findViewById(R.id.edittext);
            // Waits for layout so the text box has a real width for the long caption to exceed.
            until(() -> text.getWidth() > 0);
            ((ViewGroup) e2.findViewById(R.id.radio_scroll)).getChildAt(1).performClick(); // black
            text.setText("Happy birthday to all of you");
            tap(e2, R.id.done);
            shadowOf(d2).receiveResult(shadowOf(d2).getNextStartedActivity(), shadowOf(e2).getResultCode(), shadowOf(e2).getResultIntent());
            // More than 20 black pixels in the drawn frame layout show that the wide caption is
            // drawn.
            until(() -> blackPixels(d2.findViewById(R.id.framelayout1)) > 20);
        } finally {
            AppHost.server().setDropping(null);
        }
    }

    @Test
    public void nextAfterSwitchingListsStartsOnTheNewListsFirstPage() throws Exception {
        // Reads the catalogue file named by a system property and rebuilds it with twelve
        // generated themes.
        String shipped = new String(java.nio.file.Files.readAllBytes(new File(System.getProperty("standin.catalogue")).toPath()));
        StringBuilder themes = new StringBuilder();
        for (int i = 1; i <= 12; i++) {
            // Each entry looks like {"ID":"1","Title":"T1","Flag":"0","views":1}, with ID, title
            // number and views all equal to i.
            themes.append(i > 1 ? "," : "").append("{\"ID\":\"").append(i).append("\",\"Title\":\"T").append(i).append("\",\"Flag\":\"0\",\"views\":").append(i).append('}');
        }
        // Keeps the text before the "themes" key, then appends the new array and a closing brace,
        // so "themes" must be the catalogue's last key.
        AppHost.server().setCatalogue(shipped.substring(0, shipped.indexOf("\"themes\"")) + "\"themes\": [" + themes + "]}");
        try {
            Activity home = AppHost.launch();
            tap(home, R.id.categorybtn);
            until(() -> home.findViewById(R.id.gif_card) != null);
            tap(home, R.id.gif_card);
            Activity a = next(home, Gif3DThemeActivity.class);
            TextView page = a.findViewById(R.id.pagenumber_txt);
            // Twelve themes fill three pages; the label ends with a tab character.
            until(() -> page.getText().toString().equals("1/3\t"));
            tap(a, R.id.fwdbtn);
            tap(a, R.id.fwdbtn);
            assertEquals("3/3\t", page.getText().toString());
            tap(a, R.id.popular);
            // Switching to the popular list resets paging to page 1 of 3, so one forward tap
            // reaches 2/3 rather than wrapping from 3/3.
            until(() -> page.getText().toString().equals("1/3\t"));
            tap(a, R.id.fwdbtn);
            assertEquals("2/3\t", page.getText().toString());
        } finally {
            AppHost.server().setCatalogue(null);
        }
    }
}
