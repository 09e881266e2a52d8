/*
 * Tests that start CategoryDialog for a result from MainActivity and check what home does with
 * each result it gets back. pick starts the dialog for request 1, builds it from the start
 * Robolectric recorded, runs an action on it, requires that it finished with RESULT_OK, and feeds
 * that result back into home; press does this with one button click and checks the result code.
 * The first test makes every choice in turn on one home, so each check depends on the starts that
 * earlier checks already took.
 */
package com.jaldetia.Hi5GIF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.example.gifdemo.CameraBrust;
import com.example.gifdemo.ImageChild;
import com.example.gifdemo.MainActivity;
import com.obdero.dialog.CategoryDialog;
import com.obdero.model.ImageListResponse;
import com.obdero.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** CategoryDialog's buttons and category grid return results that MainActivity acts on. */
@RunWith(RobolectricTestRunner.class)
public class CategoryDialogTest {

    /** Opens the dialog for request 1, lets the action pick, hands the dialog's result back home. */
    static Intent pick(MainActivity home, java.util.function.Consumer<CategoryDialog> action) {
        home.startActivityForResult(new Intent(home, CategoryDialog.class), 1);
        // Robolectric only records the start, so the dialog is built from exactly the intent home
        // sent, and that same request is what the result is matched back to.
        Intent request = shadowOf(home).getNextStartedActivity();
        CategoryDialog dialog = Robolectric.buildActivity(CategoryDialog.class, request).setup().get();
        action.accept(dialog);
        // A click that does not close the dialog fails here, before any stale result could reach
        // home.
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        // Delivers the result to home as the system would once the dialog closes.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, result);
        return result;
    }

    static Intent press(MainActivity home, int button, int expected) {
        Intent result = pick(home, dialog -> dialog.findViewById(button).performClick());
        // -9 is the default when the extra is absent, so a result without resultKey fails instead
        // of matching.
        assertEquals(expected, result.getIntExtra(Constants.resultKey, -9));
        return result;
    }

    @Test
    public void eachChoiceComesBackToHome() {
        MainActivity home = HomeButtonsTest.home();

        // Kept so the check below can prove that result 1 put a new ten-image list in place rather
        // than changing the old one.
        ImageListResponse shown = home.imageList;
        press(home, R.id.fav, 1);
        assertTrue(shown != home.imageList && home.imageList.getImages().size() == 10);
        press(home, R.id.invite, 2);
        // getNextStartedActivity removes the recorded start, so each later check sees only what
        // the following press started.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        press(home, R.id.feedbtn, 3);
        assertEquals("Application not install in your device", ShadowToast.getTextOfLatestToast());
        press(home, R.id.cameraeditor, 4);
        assertEquals(CameraBrust.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        press(home, R.id.popular, 5);
        // Result 5 loads in the background, so this polls for up to 20 s for the five-image list.
        assertTrue(AppHost.waitFor(() -> home.imageList.getImages().size() == 5, 20000));
        assertEquals("1", home.findViewById(R.id.popular).getTag().toString());
        press(home, R.id.daliy, 6);
        // Result 6 starts ImageChild only after its load, so this waits for a start to be recorded
        // before taking it.
        assertTrue(AppHost.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 20000));
        Intent daily = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageChild.class.getName(), daily.getComponent().getClassName());
        assertEquals("[0, 3]", HomeButtonsTest.ids((ImageListResponse) daily.getSerializableExtra("ImageList")));

        // A grid pick: wait for the 16 top-level cells, open Events, wait for its 3
        // sub-categories, then choose Wedding.
        Intent category = pick(home, dialog -> {
            View grid = dialog.findViewById(R.id.myviewpager);
            assertTrue(AppHost.waitFor(() -> CategoryTest.labels(grid).size() == 16, 5000));
            CategoryTest.tap(grid, "Events");
            assertTrue(AppHost.waitFor(() -> CategoryTest.labels(grid).size() == 3, 20000));
            CategoryTest.tap(grid, "Wedding");
        });
        assertTrue(category.getBooleanExtra(Constants.isFromCatKey, false));
        assertEquals(1001, category.getIntExtra(Constants.resultKey, -9));
        assertTrue(AppHost.waitFor(() -> HomeButtonsTest.ids(home.imageList).equals("[0, 9]"), 20000));

        press(home, R.id.closebtn, -1);
        // The condition is never true, so this idles the main looper for the full 500 ms, giving a
        // close result time to change the list, which must stay as it was.
        AppHost.waitFor(() -> false, 500);
        assertEquals("[0, 9]", HomeButtonsTest.ids(home.imageList));
    }

    @Test
    public void aRestoredDialogStillShowsAndReturnsItsCategories() {
        ActivityController<CategoryDialog> shown = Robolectric.buildActivity(CategoryDialog.class).setup();
        assertTrue(AppHost.waitFor(() -> CategoryTest.labels(shown.get().findViewById(R.id.myviewpager)).size() == 16, 5000));
        // recreate rebuilds the activity from its saved state, as after a restore, and the grid
        // must then fill again.
        CategoryDialog dialog = shown.recreate().get(); // as the system restores it, its page fragment with it
        View grid = dialog.findViewById(R.id.myviewpager);
        assertTrue(AppHost.waitFor(() -> CategoryTest.labels(grid).size() == 16, 5000));
        // The fifth cell's image view; its label is tapped as Love below.
        View love = ((android.view.ViewGroup) grid.findViewById(R.id.gridviewer)).getChildAt(4).findViewById(R.id.image1);
        // This exact colour at the icon's centre shows that the icon is drawn after the restore,
        // not only laid out.
        assertEquals(0xFFE91E63, AppHost.windowPixelAtCentre(love)); // its icon, drawn
        CategoryTest.tap(grid, "Love");
        // The restored dialog still returns a result; for Love the code is 1.
        assertEquals(1, shadowOf(dialog).getResultIntent().getIntExtra(Constants.resultKey, -9));
    }
}
