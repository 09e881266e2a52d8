/*
 * Lets the user pick a background picture, then builds an animated GIF by running an ffmpeg binary
 * from the app's data directory with argument arrays passed to AppUtils.runFfmpeg. On first start,
 * onCreate copies the overlay asset object31.gif into the data directory, and both tasks use that
 * copy afterwards. After a pick, ScaleImageTask resizes the picture to the screen size, points
 * imagePath at the resized file, shows it, and adds the overlay GIF to the PhotoView. BuildGifTask
 * turns each overlay in the PhotoView into an ffmpeg input with scale, rotate and overlay filters,
 * and writes f.gif. Both tasks share the progressDialog field, which each creates in onPreExecute
 * and dismisses when it finishes.
 */
package com.example.gifdemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.obdero.multitouch.PhotoView;
import com.obdero.utils.AppUtils;
import com.obdero.utils.FileCopier;
import com.obdero.utils.ScreenSize;
import com.obdero.utils.StorageDirs;
import com.jaldetia.Hi5GIF.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GiffitiFfmpge extends Activity implements OnClickListener
{
    private static String storageDir = StorageDirs.lazyListDir.getAbsolutePath();
    PhotoView photoView;
    private static int requestCode = 1;
    Button createButton;
    Button pickButton;
    String imagePath;
    ScreenSize screenHelper;
    String packageName;
    ProgressDialog progressDialog;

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
        try
        {
            // The copy happens only once, so later launches reuse the existing file. A failed copy
            // is only logged.
            String path = "/data/data/"+getApplicationContext().getPackageName()+"/object31.gif";
            if (!new File(path).exists())
            {
                InputStream inputStream = getAssets().open("object31.gif");
                FileCopier copier = new FileCopier(inputStream, path);
                copier.writeToFile();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data)
    {
        super.onActivityResult(request, result, data);
        // Only a successful gallery pick with returned data replaces imagePath and starts the
        // resize.
        if (request == requestCode && result == RESULT_OK && data != null)
        {
            try
            {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Reads the MediaStore DATA column of the first row as the file path. Any failure,
                // including an empty or null cursor, ends in the toast below.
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
                new ScaleImageTask().execute();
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
                new BuildGifTask().execute();
                break;
            case R.id.image2:
                Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, requestCode);
                break;

        }
    }

    private class ScaleImageTask extends AsyncTask<String, Integer, String>
    {
        /**
         * Runs ffmpeg to resize the picked file to the device screen size, then returns the
         * resized file's path for onPostExecute to display.
         */
        protected String scaleImage(String... params)
        {
                //reset generated file
                File resetFile = new File(storageDir + "/griffiti.png");
                if (resetFile.exists()) resetFile.delete();
                // With a 1080x1920 screen this gives "1080X1920", and the command becomes [ffmpeg,
                // -f, image2, -i, source, -s, 1080X1920, griffiti.png].
                String size = String.format("%dX%d", screenHelper.getScreenWidth(), screenHelper.getScreenHeight());
                String exe = "/data/data/" + packageName + "/ffmpeg";
                String f1 = "-f";
                String f2 = "image2";
                String i = "-i";
                String source = imagePath;
                String s = "-s";
                String target = storageDir + "/griffiti.png";
                String[] command = new String[]{exe, f1, f2, i, source, s, size, target};
                // imagePath is switched to the resized file before ffmpeg runs, so a later
                // BuildGifTask uses the resized picture as its background input 0.
                imagePath = storageDir + "/griffiti.png";
                AppUtils.runFfmpeg(command);
                return imagePath;
        }

        protected void showGif(String scaledPath)
        {
            super.onPostExecute(scaledPath);
            // Glide loads asynchronously, so the dialog is dismissed before the picture or the GIF
            // appears.
            Glide.with(GiffitiFfmpge.this).load(scaledPath).centerCrop().into(photoView);
            progressDialog.dismiss();
            String gifPath = "/data/data/" + getApplicationContext().getPackageName() + "/object31.gif";
            // Both caches are skipped so the data-directory copy is read fresh. The overlay is
            // requested as raw GIF bytes so a GifDrawable can be built from them.
            DrawableTypeRequest<File> gifRequest = (DrawableTypeRequest<File>) Glide.with(GiffitiFfmpge.this)
                    .load(new File(gifPath))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true);
            gifRequest.asGif().toBytes().into(new SimpleTarget<byte[]>(720, 1280)
            {
                @Override
                public void onResourceReady(byte[] resource, com.bumptech.glide.request.animation.GlideAnimation<? super byte[]> glideAnimation)
                {
                    // Runs when Glide delivers the bytes. A decode failure is only logged and adds
                    // no overlay.
                    try
                    {
                        pl.droidsonroids.gif.GifDrawable gifDrawable = new pl.droidsonroids.gif.GifDrawable(resource);
                        photoView.addGif(GiffitiFfmpge.this, gifDrawable);
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(GiffitiFfmpge.this);
            progressDialog.setMessage(getResources().getString(R.string.Creating));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            return scaleImage(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            showGif(result);
        }
    }
    private class BuildGifTask extends AsyncTask<String, Integer, String>
    {
        /**
         * Builds one ffmpeg command with the background as input 0 and one copy of the overlay GIF
         * per PhotoView item as inputs 1..n, then runs it synchronously.
         */
        protected String buildGif(String... params)
        {
            // The copied overlay gif. Every overlay input reads this
            // same file.
            String overlayGifPath = "/data/data/" + getApplicationContext().getPackageName() + "/object31.gif";
            File resetFile = new File(StorageDirs.hi5gifDir + "/f.gif");
            // The command has no -y flag, so an existing output file would make ffmpeg ask before
            // overwriting; it is deleted first instead.
            if (resetFile.exists()) resetFile.delete();
            String overlayCmd = "";
            String scaleAndRotateCmd = "";
            String loadOverlays = "";
            for (int i = 0; i < photoView.getImageList().size(); i++)
            {
                // Builds a comma-joined list that is split below; two overlays give
                // "-i,path,-i,path" and then [-i, path, -i, path].
                loadOverlays = loadOverlays + "-i," + overlayGifPath + (i == photoView.getImageList().size() - 1 ? "" : ",");
                float width = photoView.getImageList().get(i).getRect().width();
                float height = photoView.getImageList().get(i).getRect().height();
                float top = photoView.getImageList().get(i).getRect().top;
                float left = photoView.getImageList().get(i).getRect().left;

                // Overlay i is input i+1, because input 0 is the background. The rectangle's width
                // and height are written as floats, for example
                // "[1:v]scale=200.0:150.0,rotate=0.5:c=none[wm1];". The rotate filter takes
                // radians, and c=none leaves the uncovered corners transparent.
                scaleAndRotateCmd = scaleAndRotateCmd + "[" + (i + 1) + ":v]" + "scale=" + width + ":" + height + ","
                        + "rotate=" + photoView.getImageList().get(i).getAngle() + ":c=none[wm" + (i + 1) + "];";
                // The overlays are chained so each result feeds the next, and the last one is
                // labelled [out] for -map. For example:
                // [0:v][wm1]overlay=x:y[v2];[v2][wm2]overlay=x:y[out].
                overlayCmd = overlayCmd + (i == 0 ? "[0:v]" : "[v" + (i + 1) + "]") + "[wm" + (i + 1) + "]overlay=" + left + ":" + top + (i == photoView.getImageList().size() - 1 ? "[out]" : "[v" + (i + 2) + "];");
            }
            String[] overlayInputs = loadOverlays.split(",");
            // The head is also built by splitting on commas, so packageName and imagePath must
            // contain no commas to stay single arguments.
            String[] commandHead = (("/data/data/" + packageName + "/ffmpeg" + ",-f,image2,-i," + imagePath).split(","));
            // The scale/rotate chains come first in the filter graph so that the [wmN] labels
            // exist before the overlay chain uses them. The final [out] label is mapped to f.gif.
            String[] command = AppUtils.concatArrays(commandHead, new String[][]{
                    overlayInputs,
                    new String[]{"-filter_complex", scaleAndRotateCmd + overlayCmd, "-map", "[out]", StorageDirs.hi5gifDir + "/f.gif"},
            });
            AppUtils.runFfmpeg(command);
            return null;
        }

        protected void dismissDialog(String result)
        {
            // The result is always null here, so there is nothing to report beyond closing the
            // dialog.
            super.onPostExecute(result);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // This replaces whatever dialog the field held, so the dismiss in onPostExecute closes
            // the one opened here.
            progressDialog = new ProgressDialog(GiffitiFfmpge.this);
            progressDialog.setMessage(getResources().getString(R.string.Creating));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            return buildGif(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            dismissDialog(result);
        }
    }
}
