/*
 * Tests of home's category panel and of the sorting of CategoryItem lists. labels and tap read and
 * click the cells of the gridviewer grid under any root view, and CategoryDialogTest uses them
 * too. The panel tests open the panel, wait for its 16 top-level cells, then tap a category and
 * wait for its sub-categories or images to load in the background. The sort tests parse JSON items
 * and check that counts and dates are ordered by value, whatever the default locale.
 */
package com.jaldetia.Hi5GIF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.example.gifdemo.Gif3DThemeActivity;
import com.example.gifdemo.MainActivity;
import com.obdero.model.CategoryItem;
import com.obdero.model.ImageListResponse;
import com.obdero.model.SearchResponse;
import com.obdero.utils.AppUtils;
import com.obdero.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The category pager, its sub-category lists and a category's images. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    /** The labels of the cells on the category grid under root. */
    static List<String> labels(View root) {
        // The grid can be absent until the panel's page is built.
        GridView grid = root.findViewById(R.id.gridviewer);
        List<String> labels = new ArrayList<>();
        // Returns an empty list while the grid is null, so callers can poll labels inside waitFor
        // until it fills.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.txt)).getText().toString());
        }
        return labels;
    }

    /** Taps the image of the cell whose label starts with the given text. */
    static void tap(View root, String label) {
        GridView grid = root.findViewById(R.id.gridviewer);
        // Only the first cell whose label starts with the text is tapped; a prefix is enough
        // because labels can carry a second line after a newline.
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.txt)).getText().toString().startsWith(label)) {
                cell.findViewById(R.id.image1).performClick();
                return;
            }
        }
        // Fails with the labels that were on the grid, to show what was there instead.
        throw new AssertionError("no cell " + label + " in " + labels(root));
    }

    @Test
    public void subCategoriesSortAndACategoryShowsOnlyItsImages() {
        MainActivity home = HomeButtonsTest.home();
        View panel = home.findViewById(R.id.cat_ll);
        home.findViewById(R.id.categorybtn).performClick();
        assertTrue(AppHost.waitFor(() -> labels(panel).size() == 16, 5000));
        // This card starts Gif3DThemeActivity.
        panel.findViewById(R.id.gif_card).performClick();
        assertEquals(Gif3DThemeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        tap(panel, "Events");
        assertTrue(AppHost.waitFor(() -> labels(panel).size() == 3, 20000));
        // Each sub-category label is its name and its description joined by a newline.
        assertEquals("[Graduation\nCaps in the air, Wedding\nRings and flowers, Anniversary\nYears together]", labels(panel).toString());

        home.findViewById(R.id.categorybtn).performClick();
        // The test needs the two clicks to bring the 16 top-level cells back after the
        // sub-category list was shown.
        home.findViewById(R.id.categorybtn).performClick();
        assertTrue(AppHost.waitFor(() -> labels(panel).size() == 16, 5000));
        tap(panel, "Trending");
        assertTrue(AppHost.waitFor(() -> labels(panel).size() == 3, 20000));
        assertEquals("[Movies, Music, Memes]", labels(panel).toString());
        tap(panel, "Memes");
        // Choosing Memes replaces home's list with images 1, 2 and 3 and hides the panel.
        assertTrue(AppHost.waitFor(() -> HomeButtonsTest.ids(home.imageList).equals("[1, 2, 3]"), 20000));
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(AppHost.waitFor(() -> HomePagingTest.shownGifs(home, 0) != null, 20000));
        assertEquals(3, HomePagingTest.shownGifs(home, 0).size());
    }

    @Test
    public void emptyCategoryKeepsTheListAndSaysDataNotFound() {
        MainActivity home = HomeButtonsTest.home();
        ImageListResponse shown = home.imageList;
        View panel = home.findViewById(R.id.cat_ll);
        home.findViewById(R.id.categorybtn).performClick();
        assertTrue(AppHost.waitFor(() -> labels(panel).size() == 16, 5000));
        tap(panel, "Birthday");
        // ProgressDialog is an AlertDialog, so the loading dialog is skipped here and only the
        // message dialog ends the wait.
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000));
        assertEquals("Data not found!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An empty category must leave the same list object in place.
        assertSame(shown, home.imageList);
    }

    static List<CategoryItem> items(String json) throws Exception {
        // Wraps the array as {"items": ...} so that it parses as a SearchResponse.
        return AppUtils.getObjectMapper().readValue("{\"items\":" + json + "}", SearchResponse.class).getItems();
    }

    @Test
    public void sortByNumberAndByDateCompareValuesNotText() throws Exception {
        // As text the counts would sort 10, 100, 9 (a c b); as numbers they sort 9, 10, 100, so b
        // comes first and c last.
        List<CategoryItem> byCount = AppUtils.sortByNumber(items("[{\"id\":\"a\",\"count\":\"10\"},{\"id\":\"b\",\"count\":\"9\"},{\"id\":\"c\",\"count\":\"100\"}]"));
        assertEquals("b c", byCount.get(0).getId() + " " + byCount.get(2).getId());
        // As text, Dec sorts before Jan and Jun, giving a c b; by month the order is Jan 05, Jun
        // 12, Dec 25, giving c b a.
        List<CategoryItem> byDate = AppUtils.sortByDate(items("[{\"id\":\"a\",\"date\":\"Dec 25\"},{\"id\":\"b\",\"date\":\"Jun 12\"},{\"id\":\"c\",\"date\":\"Jan 05\"}]"));
        assertEquals("c b a", byDate.get(0).getId() + " " + byDate.get(1).getId() + " " + byDate.get(2).getId());
    }

    @Test
    public void sortByDateReadsEnglishMonthsOnAGermanPhoneAndPutsUndatedLast() throws Exception {
        // The default locale is shared by the whole JVM, so it is restored in finally even if the
        // assertion fails.
        java.util.Locale phone = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            // English abbreviations such as Dec must still parse under Locale.GERMANY, and the
            // item dated with the text null must sort after c and a.
            List<CategoryItem> byDate = AppUtils.sortByDate(items("[{\"id\":\"a\",\"date\":\"Dec 25\"},{\"id\":\"n\",\"date\":\"null\"},{\"id\":\"c\",\"date\":\"Jan 05\"}]"));
            assertEquals("c a n", byDate.get(0).getId() + " " + byDate.get(1).getId() + " " + byDate.get(2).getId());
        } finally {
            java.util.Locale.setDefault(phone);
        }
    }

    @Test
    public void categoryPagerPutsEveryCategoryOnItsOnePage() {
        MainActivity home = HomeButtonsTest.home();
        // An inner class, so it is built from a home instance.
        MainActivity.CategoryPagerAdapter pager = home.new CategoryPagerAdapter(home, home.getSupportFragmentManager());
        assertEquals(1, pager.getCount());
        assertEquals(1, pager.fragments.length);
        Bundle page = pager.getItem(0).getArguments();
        assertEquals(0, page.getInt("prevoius"));
        // One page spanning from 0 to categoryIcons.length covers every category.
        assertEquals(Constants.categoryIcons.length, page.getInt("forward"));
    }
}
