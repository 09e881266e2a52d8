/*
 * Drives the home activity's buttons through Robolectric and checks what each click starts, shows
 * or swaps in. Most tests call home(), which launches the app and waits for the image list. They
 * then click a view and wait either for a started intent or for home.imageList to change size.
 * Favourites are stored through a DatabaseHelper before the click. The GIFs a page shows are read
 * back with HomePagingTest.shownGifs. The last test builds the activity by hand, so it can click
 * while the list is still loading.
 */
package com.jaldetia.Hi5GIF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.gifdemo.CameraBrust;
import com.example.gifdemo.ImageChild;
import com.example.gifdemo.MainActivity;
import com.obdero.model.ImageInfo;
import com.obdero.model.ImageListResponse;
import com.obdero.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeSet;

/** The home screen's daily, popular, favourites, invite/feedback and camera buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeButtonsTest {

    /**
     * Puts the ids into a TreeSet as numbers, so the string ignores list order and sorts
     * numerically: ids "3", "0", "3" give "[0, 3]", and "10" comes after "9". A repeated id counts
     * once, and a non-numeric id throws NumberFormatException from Integer.valueOf.
     */
    static String ids(ImageListResponse list) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (ImageInfo info : list.getImages()) {
            ids.add(Integer.valueOf(info.getImageId()));
        }
        return ids.toString();
    }

    /**
     * Returns only once imageList is set, so each test that uses it starts with the list in place;
     * a launch whose list never arrives fails here rather than at a later click.
     */
    static MainActivity home() {
        MainActivity home = (MainActivity) AppHost.launch();
        assertTrue(AppHost.waitFor(() -> home.imageList != null, 20000));
        return home;
    }

    @Test
    public void dailyOpensTheViewerWithTheDailyList() {
        MainActivity home = home();
        home.findViewById(R.id.daliy).performClick();
        // The viewer starts only after the click's work is done, so this waits with
        // peekNextStartedActivity, which leaves the intent queued, and then takes it with
        // getNextStartedActivity.
        assertTrue(AppHost.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 20000));
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageChild.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra("IsFromDaily", false));
        // The daily list holds ids 0 and 3; ids() sorts them, so their order in the extra does not
        // matter.
        assertEquals("[0, 3]", ids((ImageListResponse) viewer.getSerializableExtra("ImageList")));
    }

    @Test
    public void popularSwapsToPopularAndBack() {
        MainActivity home = home();
        View popular = home.findViewById(R.id.popular);
        popular.performClick();
        // Popular replaces imageList with a five-image list, flips the view's tag from "0" to "1"
        // and paints its background 0xFF00897B.
        assertTrue(AppHost.waitFor(() -> home.imageList.getImages().size() == 5, 20000));
        assertEquals("[0, 1, 3, 5, 8]", ids(home.imageList));
        assertEquals("1", popular.getTag().toString());
        assertEquals(0xFF00897B, ((GradientDrawable) popular.getBackground()).getColor().getDefaultColor());

        // A second click goes back to the ten images of the full list, with tag "0" and the
        // 0xFFEF6C00 colour.
        popular.performClick();
        assertTrue(AppHost.waitFor(() -> home.imageList.getImages().size() == 10, 20000));
        assertEquals("0", popular.getTag().toString());
        assertEquals(0xFFEF6C00, ((GradientDrawable) popular.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void favouritesToastWhenNoneAndShowTwoWhenTwo() {
        MainActivity home = home();
        ToggleButton fav = home.findViewById(R.id.fav);
        // With no favourite stored, the click only toasts and leaves the toggle unchecked.
        fav.performClick();
        assertEquals("No favourite image available.", ShadowToast.getTextOfLatestToast());
        assertFalse(fav.isChecked());

        // Two favourites fit on one page of four, hence "1/1". The grid shows them in the order
        // they were added, 7 then 2, not sorted.
        DatabaseHelper favourites = new DatabaseHelper(home);
        favourites.addFavorite("7");
        favourites.addFavorite("2");
        fav.performClick();
        assertEquals("1/1", ((TextView) home.findViewById(R.id.pagenumber)).getText().toString().trim());
        assertTrue(AppHost.waitFor(() -> HomePagingTest.shownGifs(home, 0) != null, 20000));
        assertEquals("[7, 2]", HomePagingTest.shownGifs(home, 0).toString());
    }

    @Test
    public void inviteSendsTheInviteBodyAndFeedbackWantsGmail() {
        MainActivity home = home();
        home.findViewById(R.id.invite).performClick();
        // getNextStartedActivity removes the intent it returns, so the null check after the
        // feedback click sees only what that click started.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.invite_body), send.getStringExtra(Intent.EXTRA_TEXT));

        home.findViewById(R.id.feedbtn).performClick();
        // Feedback needs an app that is not installed here, so it toasts and starts nothing.
        assertEquals("Application not install in your device", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void cameraPanelStartsTheCamera() {
        MainActivity home = home();
        View panel = home.findViewById(R.id.cam_ll);
        // cameraeditor shows the cam_ll panel, photo starts CameraBrust, and back_btn hides the
        // panel with GONE rather than INVISIBLE.
        home.findViewById(R.id.cameraeditor).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        home.findViewById(R.id.photo).performClick();
        assertEquals(CameraBrust.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.back_btn).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void favouritesOnAndOffBeforeTheListArrivesThenShowsTheList() {
        // The favourite is stored in the application's database before the activity exists. The
        // activity is then only created, started and resumed, not made visible, so its list has
        // not come in when the toggle is clicked.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).addFavorite("7");
        AppHost.server();
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity home = started.get(); // resumed: the list is on its way, nothing has idled
        ToggleButton fav = home.findViewById(R.id.fav);
        fav.performClick();
        // While the list is still loading, turning favourites on shows just [7]. Turning it off
        // again before the list comes means the list that arrives afterwards is shown whole, as
        // ten images over three pages, with the toggle off.
        assertEquals("[7]", ids(home.imageList));
        fav.performClick();
        started.visible();
        assertTrue(AppHost.waitFor(() -> home.imageList.getImages().size() == 10, 20000));
        assertEquals("1/3", ((TextView) home.findViewById(R.id.pagenumber)).getText().toString().trim());
        assertFalse(fav.isChecked());
    }
}
