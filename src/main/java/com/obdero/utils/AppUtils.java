/*
 * Stateless helpers shared across the app: unit conversion and text paint setup, storage folder
 * setup, file copying, sharing intents, list sorting, preference flags, dialogs and toasts. The
 * only shared state is rootDir and tempDir, filled by initStorageDirs at application start, and a
 * lazily built JSON mapper. Sharing methods first check that the target package has a launch
 * intent, then build a separate ACTION_SEND intent limited to that package. The sort helpers
 * reorder the caller's list in place and return the same list.
 */
package com.obdero.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.example.manoj.c_native.Bitmap;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.obdero.model.CategoryItem;
import com.jaldetia.Hi5GIF.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppUtils {

    /**
     * Both stay null when external storage is not mounted, because initStorageDirs assigns them
     * only in the mounted case.
     */
    public static File rootDir = null;
    public static File tempDir = null;

    private static ObjectMapper mapper = null;
    private static final Lock mapperLock = new ReentrantLock();

    //px to sp //we pass value in px and got the value in sp
    public static float pxToSp(Context context, float px) {
        // Divides by scaledDensity, which includes the user's font scale; for example, 30 px with
        // a scaledDensity of 2.0 gives 15 sp.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    //dp to px //we pass value in dp and got the value in px
    public static float dpToPx(Context context, int dp) {
        // For the dip unit, applyDimension multiplies by the display density, so 10 dp at a
        // density of 2.0 returns 20 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    //create text paint of text to be drawn
    public static Paint createTextPaint(int color, float textSize, Typeface typeface) {
        // The caller may pass a null typeface, in which case the paint keeps its default font.
        Paint paint = new Paint();
        paint.setSubpixelText(true); //Enables or disables subpixel positioning for fractional x coordinates of text drawing.
        paint.setStyle(Paint.Style.FILL);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true); //Enables anti-aliasing.
        return paint;
    }

    public static Typeface loadTypeface(Context context, String name) {
        return Typeface.createFromAsset(context.getAssets(), name);
    }

    /**
     * Copies through a Java serialization round trip, so every object in the graph must be
     * Serializable; on any failure the trace is printed and null is returned.
     */
    public static Object deepCopy(Object object) {
        Object copy = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bis);
            copy = ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return copy;
    }

    public static String getAdUnitOne() {
        // nextInt() % 2 is 0 for even values, including negative ones, so this is true for about
        // half of the calls.
        boolean usePlaceholder = new Random().nextInt() % 2 == 0;
        // Returns the fixed fallback string when this value is null or the random draw is even,
        // and this value only otherwise.
        String adUnit = Bitmap.simpleB();
        if (adUnit == null)
            return "YOUR_AD_UNIT_ID_ONE";
        if (usePlaceholder)
            return "YOUR_AD_UNIT_ID_ONE";
        return adUnit;
    }

    //get the presigned url
    public static String getPresignedGifUrl(ResponseHeaderOverrides responseHeaders, AmazonS3Client amazonS3Client, String gifKey) {
        // The key is given without extension; ".gif" is appended, so "abc" signs the object
        // "abc.gif".
        GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest("your-s3-bucket-name", gifKey + ".gif");
        // 3600000 ms is one hour, so the returned link stops working one hour after it is
        // generated.
        java.util.Date expiration = new java.util.Date(System.currentTimeMillis() + 3600000L);
        generatePresignedUrlRequest.setExpiration(expiration);
        generatePresignedUrlRequest.setResponseHeaders(responseHeaders);
        return amazonS3Client.generatePresignedUrl(generatePresignedUrlRequest).toString();
    }

    //sort by number
    public static List<CategoryItem> sortByNumber(List<CategoryItem> listOfData) {
        Collections.sort(listOfData, new Comparator<CategoryItem>() {
            public int compare(CategoryItem d1, CategoryItem d2) {
                return compareNumbers(d1, d2);
            }
        });
        return listOfData;
    }

    //Logic for sorting number
    private static int compareNumbers(CategoryItem d1, CategoryItem d2) {
        // A count that is not a decimal integer makes parseInt throw NumberFormatException, which
        // escapes from Collections.sort.
        return Integer.parseInt(d1.getCount()) - Integer.parseInt(d2.getCount());
    }

    public static void initStorageDirs(Context context) {
        String ext_storage_state = Environment.getExternalStorageState();
        // When storage is not mounted, nothing is created and the static folder fields remain
        // null.
        if (ext_storage_state.equals(Environment.MEDIA_MOUNTED)) {
            File oldRootDir = new File(Environment.getExternalStorageDirectory(), "3DGIF");
            tempDir = new File(Environment.getExternalStorageDirectory(), ".3DGIF/GiffyTemp");
            // An existing visible folder is renamed to the dot-prefixed hidden name so earlier
            // content is kept; otherwise the hidden folder is created fresh.
            if (oldRootDir.exists()) {
                rootDir = new File(Environment.getExternalStorageDirectory(), ".3DGIF");
                oldRootDir.renameTo(rootDir);
            } else {
                rootDir = new File(Environment.getExternalStorageDirectory(), ".3DGIF");
                rootDir.mkdirs();
            }
            // Created after the rename so the temp folder ends up inside the moved root folder,
            // not before the root exists.
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
        }
    }


    //Share to Other Application like facebook, Email, WhatsUp
    public static void shareFileToPackage(Context context, File file, String packageName) {
        PackageManager pm = context.getPackageManager();
        // Used only as a check that the package is installed; the intent it returns is discarded
        // and replaced by a plain ACTION_SEND intent.
        Intent intentShare = pm.getLaunchIntentForPackage(packageName);
        if (intentShare != null) {
            intentShare = new Intent();
            intentShare.setType("*/*");
            intentShare.setAction(Intent.ACTION_SEND);
            String shareBody = "Check out cool GIF from Hi5GIF App. \n iOS:  https://ios.app.example/gif \n Android: https://android.app.example/gif";

            intentShare.putExtra(Intent.EXTRA_TEXT, shareBody);
            // Setting the package sends the intent straight to that app, with no chooser shown.
            intentShare.setPackage(packageName);
            intentShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            context.startActivity(intentShare);
        } else {
            showToast(context, "Application not install in your device");
        }
    }

    //Share to Other Application like facebook, Email, WhatsUp
    public static void shareEmailToPackage(Context context, File file, String packageName, String toEmail, String subject, String sharingText) {
        PackageManager pm = context.getPackageManager();
        Intent intentShare = pm.getLaunchIntentForPackage(packageName);
        if (intentShare != null) {
            // Create the intent.
            intentShare = new Intent();
            // Set the action.
            intentShare.setAction(Intent.ACTION_SEND);
            intentShare.setPackage(packageName);

            // Set the MIME type
            intentShare.setType("text/html");
            String[] recipients = {toEmail};
            intentShare.putExtra(Intent.EXTRA_EMAIL, recipients);

            // A null file sends the mail with no attachment; only the file path is optional here.
            if (file != null) {
                intentShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }

            intentShare.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The text is parsed as HTML, so markup in sharingText turns into styled text rather
            // than literal tags.
            intentShare.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sharingText));
            context.startActivity(intentShare);
        } else {
            AppUtils.showToast(context, "Application not install in your device");
        }
    }


    //Copy a file from one folder into another
    public static void copyFile(String fromPath, String fileName, String toPath) {
        // read this file into InputStream
        try {
            File file = new File(toPath);
            // Creates any missing parent folders of the destination, so copying into a new folder
            // path works.
            if (!file.exists())
                file.mkdirs();
            // Opening the output stream truncates any existing file of that name, and
            // try-with-resources closes both streams even when a read fails.
            try (InputStream inputStream = new FileInputStream(fromPath + "/" + fileName);
                 OutputStream outputStream = new FileOutputStream(toPath + "/" + fileName)) {

                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
            }

        } catch (FileNotFoundException e) {
            // Failures are only logged; the caller gets no signal that the copy did not happen.
            Log.e("tag", e.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    //Run the given command and log its output
    public static void runFfmpeg(String[] command) {
        Process p;
        try {
            // Merging stderr into stdout means a single reader drains all output, and the process
            // cannot stall on an unread error stream.
            p = new ProcessBuilder(command).redirectErrorStream(true).start();
            OutputStream outstream = p.getOutputStream();
            BufferedReader ffmpegOutput = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));

            Log.v("LOGTAG", "***Starting FFMPEG***");
            // Blocks the calling thread until the process closes its output, so this should not
            // run on the UI thread.
            read(ffmpegOutput);
            Log.v("LOGTAG", "***Starting FFMPEG***");

            // Destroy is called only after output reaches end of stream, which normally means the
            // process has finished.
            clean(p);
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    private static void clean(Process p) {
        if (p != null)
            p.destroy();
    }

    private static void read(BufferedReader bf) throws IOException {
        String line;
        while ((line = bf.readLine()) != null)
            Log.v("LOGTAG", "***" + line + "***");
    }


    public static <T> T[] concatArrays(T[] first, T[]... rest) {
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        // copyOf keeps the runtime component type of first, so rest arrays must hold compatible
        // elements. Example: lengths 2, 3 and 1 give a 6-element result, with offsets 2 and then
        // 5.
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static String getAdUnitTwo() {
        // Same choice as getAdUnitOne: the fallback string is returned when the native value is
        // null or the random draw is even.
        boolean usePlaceholder = new Random().nextInt() % 2 == 0;
        String adUnit = Bitmap.simpleI();
        if (adUnit == null)
            return "YOUR_AD_UNIT_ID_TWO";
        if (usePlaceholder)
            return "YOUR_AD_UNIT_ID_TWO";
        return adUnit;
    }

    //sort by date
    public static List<CategoryItem> sortByDate(List<CategoryItem> list) {
        Collections.sort(list, new Comparator<CategoryItem>() {
            public int compare(CategoryItem d1, CategoryItem d2) {
                return compareDates(d1, d2);
            }
        });
        return list;
    }

    //logic for sorting date
    private static int compareDates(CategoryItem d1, CategoryItem d2) {
        // The pattern has no year, so dates parse into a single default year and only month and
        // day are compared. The month names are English, whatever the device's language.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd", Locale.ENGLISH);
        Date date1 = null;
        Date date2 = null;

        try {
            // Arguments are swapped here and compared as date2.compareTo(date1), giving ascending
            // order by date. A date that does not parse stays null and its item goes after the
            // dated ones.
            date1 = format.parse(d2.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // A null date string is not caught here, because parse throws NullPointerException
            // rather than ParseException.
            date2 = format.parse(d1.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date1 == null || date2 == null) {
            return (date2 == null ? 1 : 0) - (date1 == null ? 1 : 0);
        }
        return date2.compareTo(date1);
    }

    //set the removed preference flag
    public static void setPreferenceFlag(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Constants.removeAction, true);
        // Commit writes to storage synchronously before returning; this method only ever sets the
        // flag to true.
        editor.commit();
    }

    //check the removed preference flag
    public static boolean getPreferenceFlag(Context context) {
        boolean removeAction = false;
        SharedPreferences preferences = context.getSharedPreferences(Constants.prefsName, Context.MODE_PRIVATE);
        try {
            // Returns false when the key is unset; the catch also turns a value stored under a
            // non-boolean type into false.
            removeAction = preferences.getBoolean(Constants.removeAction, false);
        } catch (Exception e) {

        }
        return removeAction;
    }

    //Share video to Other Application like facebook, Email, WhatsUp
    public static void shareVideoToPackage(Context context, File file, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intentShare = pm.getLaunchIntentForPackage(packageName);
        if (intentShare != null) {
            intentShare = new Intent();
            // Only video MIME types are declared, and the HTML-parsed body string goes into the
            // subject field rather than the text field.
            intentShare.setType("video/*");
            intentShare.setAction(Intent.ACTION_SEND);
            String shareBody = context.getResources().getString(R.string.email_body);
            intentShare.putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(shareBody));
            intentShare.setPackage(packageName);
            intentShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            context.startActivity(intentShare);
        } else {
            showToast(context, "Application not install in your device");
        }
    }

    //Show error dialog
    public static void showErrorDialog(Context activity, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    public static String getAdUnitThree() {
        // Same choice as the other ad unit getters, with its own fallback string and native value.
        boolean usePlaceholder = new Random().nextInt() % 2 == 0;
        String adUnit = Bitmap.simpleMN();
        if (adUnit == null)
            return "YOUR_AD_UNIT_ID_THREE";
        if (usePlaceholder)
            return "YOUR_AD_UNIT_ID_THREE";
        return adUnit;
    }

    //Share to the phone Application to send GIF file
    public static void shareGifChooser(Context context, File file, String gifUrl) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/gif");

        // A local file takes priority; the URL is shared as text only when no file is given.
        if (file != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, gifUrl);
        }

        try {
            // The chooser lets the user pick any app that accepts GIF sends; if none exists, the
            // exception is caught and nothing is shown.
            context.startActivity(Intent.createChooser(intent, "Share"));
        } catch (android.content.ActivityNotFoundException ex) {
        }
    }

    //Show Toast messaage
    public static void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        // Centered on screen with no offset, and shown for the long duration.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    public static synchronized ObjectMapper getObjectMapper() {
        // Fast path: once built, the same mapper is returned to every caller without taking the
        // lock.
        if (mapper != null) {
            return mapper;
        }
        try {
            mapperLock.lock();
            if (mapper == null) {
                mapper = new ObjectMapper();
                // Map entries whose value is null are left out of the JSON output.
                mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            }
            mapperLock.unlock();
        } catch (Exception e) {
            if (e != null) {
                Log.e("LOG_TAG", "Mapper Initialization Failed. Exception :: " + e.getMessage());
            }
        }
        return mapper;
    }
}
