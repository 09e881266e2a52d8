/*
 * Loads the local file IMG_0<imageName>fm.gif from the fragment's image directory as raw bytes
 * through Glide, with disk and memory caching turned off so the current file contents are read,
 * and decodes them into a GifDrawable. The drawable, its frame count and the fragment's playback
 * speed are written back into the fragment, which then shows the GIF and hides its progress bar.
 * Both fields must be set before run, and the fragment must be attached to an activity.
 */
package com.obdero.fragment;

import android.view.View;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

class GifFileLoader implements Runnable {
	ImageviewDetailFragment fragment;
	String imageName;
	@Override
	public void run() {
		((DrawableTypeRequest<File>) Glide.with(fragment.getActivity())
    			.load(new File(ImageviewDetailFragment.imageDir + "/IMG_0" +imageName+"fm.gif"))
    			.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).asGif().toBytes().into(new SimpleTarget<byte[]>(720, 1280) {	

                @Override
                public void onResourceReady(byte[] gifBytes, GlideAnimation<? super byte[]> animation) {
                    try {
                    		                      
                    	fragment.gifDrawable  = new GifDrawable(gifBytes);
            			fragment.frameCount = fragment.gifDrawable.getNumberOfFrames();
						fragment.gifDrawable.setSpeed(fragment.speed);
						fragment.gifView.setImageDrawable(fragment.gifDrawable);
						fragment.progressBar.setVisibility(View.INVISIBLE);
                    } catch (IOException e) {
                    	
						e.printStackTrace();
					}	
	
                }
               });
	
	}
}
