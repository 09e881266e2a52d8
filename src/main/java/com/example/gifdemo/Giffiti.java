/*
 * Lets the user pick a gallery picture as a background, shows it in a PhotoView with an animated
 * GIF overlay from the app assets, and encodes the composed scene into an animated GIF file. A
 * pick result stores the file path in imagePath, and LoadImageTask loads that file off the main
 * thread and displays it. EncodeGifTask reloads the same path, draws every overlay's current frame
 * onto a fresh background copy for each output frame, and feeds the frames to a GifEncoder. The
 * encoder reports progress through a dialog that is created in onPreExecute and stored in fields
 * shared with the progress and completion callbacks.
 */
package com.example.gifdemo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obdero.utils.GifEncoder;
import com.obdero.dialog.SegmentProgressDialog;
import com.obdero.model.ProgressListener;
import com.obdero.multitouch.PhotoView;
import com.obdero.utils.ScreenSize;
import com.obdero.utils.StorageDirs;
import com.jaldetia.Hi5GIF.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Giffiti extends Activity implements OnClickListener
{
    /**
     * Directory whose griffiti.png is deleted each time a newly picked image is loaded.
     */
    private static String storageDir = StorageDirs.lazyListDir.getAbsolutePath();
    PhotoView photoView;
    /**
     * Shared between startActivityForResult and onActivityResult so that only the gallery pick's
     * result is handled.
     */
    private static int requestCode = 1;
    Button createButton;
    Button pickButton;
    // The sample background until a picture is picked.
    String imagePath = StorageDirs.hi5gifDir + "/key_bg1.png";
    ScreenSize screenHelper;
    String packageName;
    SegmentProgressDialog progressDialog;
    ProgressListener progressListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.giffiti_layout);
        photoView = (PhotoView) findViewById(R.id.photo);
        pickButton = (Button) findViewById(R.id.image2);
        packageName = getApplicationContext().getPackageName();
        pickButton.setOnClickListener(this);
        createButton = (Button) findViewById(R.id.image1);
        createButton.setOnClickListener(this);
        screenHelper = new ScreenSize(this);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        // A cancelled pick, a different request or a missing Intent leaves imagePath unchanged and
        // starts no load.
        super.onActivityResult(request, result, data);
        if (request == requestCode && result == RESULT_OK && data != null)
        {
            try
            {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Resolves the content Uri to a file path by reading the MediaStore DATA column of
                // the first row. Any exception here, including an empty or null cursor, ends in
                // the toast below instead of a crash.
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                try
                {
                    cursor.moveToFirst();
                    imagePath = cursor.getString(cursor
                            .getColumnIndex(filePathColumn[0]));
                } finally
                {
                    cursor.close();
                }
                // Starts the load only after imagePath is updated, because the task reads the
                // field rather than taking the path as a parameter.
                new LoadImageTask().execute();
            } catch (Exception e)
            {
                Toast.makeText(this, "invalide_image", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.image1:
                new EncodeGifTask().execute();
                break;
            case R.id.image2:
                // The pick result comes back to onActivityResult with the same requestCode.
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, requestCode);
                break;

        }
    }

    /**
     * Loads imagePath in doInBackground and hands the Bitmap, or null on failure, to
     * onPostExecute, which shows it and attaches the overlay.
     */
    private class LoadImageTask extends AsyncTask<String, Integer, Bitmap>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected Bitmap loadBitmap(String... args)
        {
            //reset generated image file
            File resetFile = new File(storageDir + "/griffiti.png");
            // Clears any earlier generated image so it cannot be mistaken for output from the new
            // background.
            if (resetFile.exists()) resetFile.delete();


            Bitmap bitmap = null;
            try
            {
                // Glide's get() blocks until decoding finishes, which is why this runs in
                // doInBackground. Disabling both caches makes a new file at a previously used path
                // load fresh. Any failure leaves bitmap null.
                bitmap = Glide.with(Giffiti.this)
                                .load(new File(imagePath))
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(720, 720)
                                .get();

            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return bitmap;
        }

        protected void displayBitmap(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);
            // A null bitmap means the Glide load failed, so the view is left unchanged.
            if (bitmap == null)
            {
                Toast.makeText(Giffiti.this, "invalide_image", Toast.LENGTH_LONG).show();
                return;
            }
            // Forces an exact 720x720 size, since into(720, 720) does not guarantee those
            // dimensions.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 720, 720, true);
            photoView.setImageBitmap(scaledBitmap);
            // The loop runs once with i = 3, so the single overlay comes from the asset
            // giffy3.gif.
            for (int i = 3; i < 4; i++)
            {
                pl.droidsonroids.gif.GifDrawable gif = null;
                try
                {
                    gif = new pl.droidsonroids.gif.GifDrawable(getAssets(), "giffy" + i + ".gif");
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                photoView.addGif(Giffiti.this, gif);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            displayBitmap(bitmap);
        }
    }

    /**
     * Builds the output GIF in doInBackground, reports a percentage through onProgressUpdate, and
     * returns null on success or an error text that onPostExecute shows as a toast.
     */
    private class EncodeGifTask extends AsyncTask<String, Integer, String>
    {

        protected String encodeGif(String... params)
        {
            GifEncoder encoder = new GifEncoder();
            // Output goes to f.gif in hi5gifDir and is replaced on each run.
            encoder.start(StorageDirs.hi5gifDir + "/f.gif");
            encoder.setRepeat(0);
            encoder.setQuality(2);
            Bitmap bitmap = null;
            try
            {
                bitmap = Glide.with(Giffiti.this)
                                .load(new File(imagePath))
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(720, 720)
                                .get();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            if (bitmap == null)
            {
                // Without a background there is nothing to draw on: close the file and say so.
                encoder.finish();
                return "invalide_image";
            }
            // Each overlay's rectangle, bounds and angle are read as they stand when encoding
            // starts.
            List<PhotoView.ImageItem> photos = photoView.getImageList();
            int photoListSize = photos.size();
            int maxframeNo = 1;
            int delay = 500;
            // The frame delay becomes the smallest per-frame duration among the overlays, never
            // above 500 ms, and the frame count becomes the largest. For example, overlays of 10
            // frames over 1000 ms and 4 frames over 800 ms give delays 100 and 200, so delay is
            // 100 and maxframeNo is 10. With no overlays, one frame with a 500 ms delay is
            // written.
            for (int i = 0; i < photoListSize; i++)
            {
                int frameCount = photos.get(i).getGif().getNumberOfFrames();
                int frameDelay = photos.get(i).getGif().getDuration() / frameCount;
                delay = delay > frameDelay ? frameDelay : delay;
                maxframeNo = frameCount > maxframeNo ? frameCount : maxframeNo;
            }
            encoder.setDelay(delay);
            // Integer division: 10 frames gives steps of 10 and ends at 100, while 3 frames gives
            // 33 and ends at 99.
            int frameNumberIncrement = 100 / maxframeNo;
            for (int frame = 0; frame < maxframeNo; frame++)
            {
                // A new 720x1280 copy of the background is made for every output frame, because
                // the previous one is recycled after encoding.
                Bitmap frameBitmap = Bitmap.createScaledBitmap(bitmap, 720, 1280, true);
                for (int index = 0; index < photoListSize; index++)
                {
                    int currentFrameCount = photos.get(index).getGif().getNumberOfFrames();
                    // A new Canvas per overlay starts with an identity transform, so one overlay's
                    // rotation does not carry over to the next.
                    Canvas canvas = new Canvas(frameBitmap);
                    float left = photos.get(index).getMinX();
                    float right = photos.get(index).getMaxX();
                    float cx = (left + right) / 2;
                    float top = photos.get(index).getMinY();
                    float bottom = photos.get(index).getMaxY();
                    float cy = (top + bottom) / 2;
                    RectF rect = photos.get(index).getRect();
                    float angle = photos.get(index).getAngle();
                    // Rotates about the centre of the overlay's min/max bounds. The angle is in
                    // radians and is converted to degrees, so 0.5 rad turns the canvas about 28.6
                    // degrees.
                    canvas.translate(cx, cy);
                    canvas.rotate(180 * angle / (float) Math.PI);
                    canvas.translate(-cx, -cy);
                    // Shorter overlays loop: for output frame 6, a 4-frame overlay shows its frame
                    // 2.
                    canvas.drawBitmap(photos.get(index).getGif().seekToFrameAndGet(frame % currentFrameCount), null, rect, null);
                }
                // Progress is published before the frame is added, so the last update arrives just
                // before finish().
                publishProgress((frame + 1) * frameNumberIncrement);
                encoder.addFrame(frameBitmap);
                frameBitmap.recycle();
            }
            // Closes the output only after every frame is added.
            encoder.finish();
            return null;
        }

        /**
         * Runs on the main thread after encoding; a null argument means success and shows no
         * toast.
         */
        protected void dismissDialog(String error)
        {
            super.onPostExecute(error);
            progressDialog.dismiss();
            if (error != null) Toast.makeText(Giffiti.this, error, Toast.LENGTH_LONG).show();
        }

        protected void updateProgress(Integer... progress)
        {
            super.onProgressUpdate(progress);
            // Only the first value is forwarded, because each publishProgress call passes a single
            // percentage.
            progressListener.onProgress(progress[0]);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Created before doInBackground starts, so the dialog exists before any progress
            // arrives. It is also stored as the listener that updateProgress notifies.
            progressDialog = new SegmentProgressDialog(Giffiti.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressListener = progressDialog;
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            return encodeGif(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            dismissDialog(result);
        }

        @Override
        protected void onProgressUpdate(Integer[] progress)
        {
           updateProgress(progress);
        }
    }
}
