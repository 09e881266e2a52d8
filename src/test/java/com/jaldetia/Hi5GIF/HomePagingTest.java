/*
 * Checks the home grid's paging. shownGifs reads which image ids a page's grid shows as decoded
 * GIFs, and the tests wait on it, click fwdbtn and compare page labels such as "1/3". One test
 * builds ThemePagerAdapter directly from ten blank ImageInfo entries to check page counts and each
 * page's bounds. Another turns the device to landscape while the list is still loading.
 */
package com.jaldetia.Hi5GIF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.gifdemo.MainActivity;
import com.example.gifgrid.ThemePagerAdapter;
import com.obdero.model.ImageInfo;
import com.obdero.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

/** All GIFs, four a page, paged with fwdbtn. */
@RunWith(RobolectricTestRunner.class)
public class HomePagingTest {

    /** The ids shown as GIFs on a page's grid, or null while any cell still waits for its GIF. */
    static List<String> shownGifs(MainActivity home, int page) {
        // Returns null at each stage that may still be pending, so callers can wait for a non-null
        // result. Those stages are no adapter yet, the page's fragment not made or its view not
        // inflated, any cell still without a GifDrawable, or an empty grid.
        ViewPager pager = home.findViewById(R.id.myviewpager);
        if (pager.getAdapter() == null) {
            return null;
        }
        Fragment fragment = ((ThemePagerAdapter) pager.getAdapter()).fragments[page];
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        GridView grid = fragment.getView().findViewById(R.id.gridviewer);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = ((ViewGroup) grid.getChildAt(i)).findViewById(R.id.image1);
            if (!(image.getDrawable() instanceof GifDrawable)) {
                return null;
            }
            // A cell's id comes from its list position, page * 4 + i, so this relies on four cells
            // a page in list order; for example, page 1, cell 2 reads image 6.
            ids.add(home.imageList.getImages().get(page * 4 + i).getImageId());
        }
        return ids.isEmpty() ? null : ids;
    }

    @Test
    public void tenImagesGiveThreePagesAndForwardShowsTheNextFour() throws Exception {
        MainActivity home = (MainActivity) AppHost.launch();
        TextView pageNumber = home.findViewById(R.id.pagenumber);
        // shownGifs is called twice because each call reads the grid afresh; a size of four means
        // the whole first page is drawn.
        assertTrue(AppHost.waitFor(() -> shownGifs(home, 0) != null && shownGifs(home, 0).size() == 4, 20000));
        assertEquals("1/3", pageNumber.getText().toString().trim());
        assertEquals(10, home.imageList.getImages().size());
        AppHost.screenshot(home, "home-page1");

        home.findViewById(R.id.fwdbtn).performClick();
        assertTrue(AppHost.waitFor(() -> shownGifs(home, 1) != null && shownGifs(home, 1).size() == 4, 20000));
        assertEquals("2/3", pageNumber.getText().toString().trim());
        List<String> second = shownGifs(home, 1);
        for (String id : second) {
            // Each GIF on the second page, looked up in MainActivity.imageCache by its id, must
            // decode to three frames.
            assertEquals(new GifDrawable(MainActivity.imageCache.get(id)).getNumberOfFrames(), 3);
        }
        List<String> expected = new ArrayList<>();
        // Page two holds list positions 4 to 7.
        for (ImageInfo info : home.imageList.getImages().subList(4, 8)) {
            expected.add(info.getImageId());
        }
        assertEquals(expected, second);
        // The condition never holds, so this call only spends its whole 1000 before the
        // screenshot; its result is ignored.
        AppHost.waitFor(() -> false, 1000);
        AppHost.screenshot(home, "home-page2");
    }

    @Test
    public void listPagesHoldFourAndTheLastEndsAtTheListEnd() {
        List<ImageInfo> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            ten.add(new ImageInfo());
        }
        // Built with null for its first two arguments, the adapter is asked here only for counts
        // and page arguments. Ten images give ceil(10/4) = 3 pages. Page 1 runs from prevoius 4 to
        // forward 8, and the last page's forward is 10, the list end, not 12.
        ThemePagerAdapter pages = new ThemePagerAdapter(null, null, Constants.Mode.LISTFRAGMENT, ten);
        assertEquals(3, pages.getCount());
        assertEquals(4, pages.getItem(1).getArguments().getInt("prevoius"));
        assertEquals(8, pages.getItem(1).getArguments().getInt("forward"));
        assertEquals(10, pages.getItem(2).getArguments().getInt("forward"));
        // Eight images fill exactly two pages, and three make one part-filled page.
        assertEquals(2, new ThemePagerAdapter(null, null, Constants.Mode.LISTFRAGMENT, ten.subList(0, 8)).getCount());
        assertEquals(1, new ThemePagerAdapter(null, null, Constants.Mode.LISTFRAGMENT, ten.subList(0, 3)).getCount());
    }

    @Test
    public void turningTheDeviceBeforeTheListArrivesKeepsHomeAndItsFirstPage() {
        AppHost.server();
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).create().start();
        // The landscape qualifier is set after start and before resume, and configurationChange
        // applies it while the list is loading. get() is the controller's current activity, which
        // must still receive the list and show its first page of four.
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity home = started.resume().configurationChange().visible().get(); // turned while the list is on its way
        assertTrue(AppHost.waitFor(() -> shownGifs(home, 0) != null && shownGifs(home, 0).size() == 4, 20000));
        assertEquals("1/3", ((TextView) home.findViewById(R.id.pagenumber)).getText().toString().trim());
    }
}
