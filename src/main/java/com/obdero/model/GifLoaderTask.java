/*
 * Fetches one GIF by id into a GifImageView and hides the progress bar when done. In MainActivity
 * it first tries MainActivity.imageCache, downloads from the small base URL, and stores the bytes
 * back into that cache. In any other context it downloads from the big base URL and hands the
 * drawable to the fragment. Downloads go to lazyListDir and are read back through Ion. The decoded
 * drawable is set through runOnUiThread, so the context must be an Activity.
 */
package com.obdero.model;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.example.gifdemo.MainActivity;
import com.obdero.utils.Constants;
import com.obdero.utils.StorageDirs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifLoaderTask implements Runnable {

  private String gifId;
  private GifImageView gifView;
  private ProgressBar progressBar;
  private GifLoadedCallback callback;
  private Context context;
  private Fragment fragment;
  public GifLoaderTask(String id, GifImageView gif, ProgressBar bar, Context context, Fragment frag){
    gifId=id;
    gifView=gif;
    progressBar=bar;
    this.context=context;
    fragment=frag;
 }
  @Override
  public void run() {
    // A cache hit returns before any network work; a decode failure here is printed and still
    // returns without downloading.
    if(context instanceof MainActivity){
      if(MainActivity.imageCache.get(gifId)!=null) {
        try {

          byte[] gifBytes = MainActivity.imageCache.get(gifId);
          final GifDrawable drawable = new GifDrawable(gifBytes);
          ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              gifView.setImageDrawable(drawable);
              progressBar.setVisibility(View.INVISIBLE);
            }
          });


        } catch (IOException ex) {
          ex.printStackTrace();
        }
        return;
      }
    }
    try {
      // An interrupt during this pause ends the task without loading.
      Thread.sleep(1);
    } catch (InterruptedException e) {
      e.printStackTrace();
      return;
    }
    try {
      // Example: id "7" in MainActivity fetches Constants.smallGifBaseUrl + "7.gif".
      String gifURL = (context instanceof MainActivity)?Constants.smallGifBaseUrl+gifId+".gif":Constants.bigGifBaseUrl+gifId+".gif";
      URL url = new URL(gifURL);
      URLConnection connection = url.openConnection();
      connection.connect();
      // Each load overwrites IMG_0<id>fm.gif, the same name read back below.
      String imgPath=StorageDirs.lazyListDir.getAbsolutePath()+"/IMG_0"+gifId+"fm.gif";
      try (InputStream input = new BufferedInputStream(connection.getInputStream());
           OutputStream output=new FileOutputStream(imgPath)) {

        byte data[] = new byte[1024];
        int count;
        while ((count = input.read(data)) != -1) {
          output.write(data, 0, count);
        }
        output.flush();
      }
    }catch (Exception ex){
      // Any download failure ends the task silently, leaving the progress bar showing.
      return;
    }

    Log.d("id",gifId);
    try {
      File gifFile = new File(StorageDirs.lazyListDir.getAbsolutePath()+"/IMG_0"+gifId+"fm.gif");
      byte[] gifBytes = com.koushikdutta.ion.Ion.with(context)
              .load(gifFile).noCache().asByteArray().get();
      try {

        final GifDrawable drawable = new GifDrawable(gifBytes);

        if(context instanceof MainActivity){
          MainActivity.imageCache.put(gifId,gifBytes);
        }else {
          // A fragment that does not implement GifLoadedCallback throws ClassCastException here.
          // The callback runs on this worker thread, not the UI thread.
          callback = (GifLoadedCallback)fragment;
          callback.onGifLoaded(drawable);
        }

        ((Activity) context).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            gifView.setImageDrawable(drawable);
            progressBar.setVisibility(View.INVISIBLE);
          }
        });
      } catch (IOException ex) {
        ex.printStackTrace();
      }

    } catch (ExecutionException | InterruptedException e) {
      e.printStackTrace();
    }
  }

  public interface GifLoadedCallback{
    void onGifLoaded(GifDrawable gifDrawable);
  }
}
