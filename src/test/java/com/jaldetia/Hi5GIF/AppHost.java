package com.jaldetia.Hi5GIF;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The host's part of a run: the stand-in server, the launcher, waiting, screenshots. */
public final class AppHost {
    private AppHost() {
    }

    public static StandInServer server() {
        return StandInServer.start();
    }

    /** Resolves the launcher activity through the package manager and launches it. */
    public static Activity launch() {
        // Both are started before the activity is built, because setup() runs onCreate, onStart
        // and onResume at once.
        server();
        installStore();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The activity comes from the manifest's launcher entry, not from a class named here.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        try {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // The intent names the resolved component, like the one a launcher sends.
            return Robolectric.buildActivity(type, main.setClassName(info.activityInfo.packageName, info.activityInfo.name))
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs the Play store's billing service stand-in on the device, as a phone has the store. */
    public static StoreStandIn installStore() {
        StoreStandIn store = new StoreStandIn(RuntimeEnvironment.getApplication());
        // A bind to the billing action in the com.android.vending package connects to
        // StoreStandIn.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StoreStandIn.class.getName()), store);
        return store;
    }

    /** Waits until a dialog that closes itself on a timer is gone, so that its timer fires in this test. */
    public static void waitClosed(Dialog dialog) {
        // Waits at most 5 s; the result is not checked.
        waitFor(() -> !dialog.isShowing(), 5000);
    }

    /** Runs the main looper until the condition holds, letting background work finish. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // The deadline is on wall-clock time because background threads run in real time.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idles before checking, so work that background threads posted to the main thread is
            // reflected in the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                // Returns false on timeout or on interrupt; callers assert it or ignore it.
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** A view (the decor view: the whole window) drawn into a bitmap of its size. */
    public static Bitmap drawn(View view) {
        // The view must be laid out with a non-zero size, or the bitmap cannot be created.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour that the drawn window shows at the centre of a view in it. */
    public static int windowPixelAtCentre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre: its window position plus half its size, read from the whole window's
        // drawing.
        return drawn(view.getRootView()).getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        Bitmap bitmap = drawn(activity.getWindow().getDecorView());
        // Relative to the working directory of the run; the folder is created if it is missing.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The texts of the views shown on screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view adds nothing, and neither do its children.
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
