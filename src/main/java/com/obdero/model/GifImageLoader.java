/*
 * Loads GIFs by id into ImageViews, trying a soft-reference memory cache, then a file on disk,
 * then a presigned S3 URL fetched on a four-thread pool. load records in viewTags which cache key
 * each view now wants and submits a DownloadTask. DownloadTask writes the file, decodes it, caches
 * it and posts a DisplayTask to the handler. Both tasks check isRequestCurrent so a rebound view
 * is not overwritten, though TRANSPRENT requests are always shown.
 */
package com.obdero.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.example.manoj.c_native.Bitmap;
import com.obdero.utils.AppUtils;
import com.jaldetia.Hi5GIF.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.droidsonroids.gif.GifDrawable;

public class GifImageLoader {

    private Context context;
    /**
     * Maps each view to the key it should show: "t"+id for THUMBNAIL, "p"+id for TRANSPRENT, the
     * bare id for BACKGROUND. A later load on the same view overwrites the entry, which makes
     * older requests for that view stale.
     */
    private Map<ImageView, String> viewTags = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Ids whose download is under way, so one id is not submitted twice at once.
     */
    private Map<String,String> pendingIds=Collections.synchronizedMap(new HashMap<String,String>());
    /**
     * Ids set from memory cache; a later load sets the gif again only into a view that does not
     * show it.
     */
    private Map<String,String> displayedIds=Collections.synchronizedMap(new HashMap<String,String>());
    /**
     * Keyed by the same prefixed ids as the viewTags values, so a lookup by a view's tag finds
     * what DownloadTask stored.
     */
    GifMemoryCache memoryCache=new GifMemoryCache();
    ExecutorService executor;
    AmazonS3Client s3Client;
    ResponseHeaderOverrides responseHeaders;
    ResultCallback listener;
    /**
     * Built in the constructor, so DisplayTask runs on the looper of the thread that created the
     * loader; because it touches views, that must be the UI thread.
     */
    Handler mainHandler;

    /**
     * Initializes loader.
     */
    public GifImageLoader(Context context) {
        this.context = context;
        BasicAWSCredentials credentials = new BasicAWSCredentials(Bitmap.get3DKey(), Bitmap.get3Dsceratekey());

        s3Client = new AmazonS3Client(credentials);
        responseHeaders=new ResponseHeaderOverrides();
        responseHeaders.setContentType("image/gif");
        // Only a context that implements ResultCallback is told of finished loads; otherwise
        // listener stays null and DisplayTask skips the call.
        if(context instanceof ResultCallback){
            listener=(ResultCallback)context;
        }
        mainHandler=new Handler();
        executor = Executors.newFixedThreadPool(4);
    }
    /**
     * Touches views directly, so it must run on the UI thread. Example: load("42", v, bar,
     * THUMBNAIL) tags v with "t42". On a cache hit the GIF shows at once. Otherwise
     * tempDir/t42.gif or a grey colour is shown and a download is queued, unless "42" is already
     * pending.
     */
    public void load(String gifId, ImageView view, ProgressBar bar, ImageType type) {
        //show gif first in view if available from memory cache
        switch (type) {
            case THUMBNAIL:
                viewTags.put(view, "t" + gifId);
                break;
            case TRANSPRENT:
                viewTags.put(view, "p" + gifId);
                break;
            case BACKGROUND:
                viewTags.put(view, gifId);
                break;
        }

        GifDrawable gif = memoryCache.getGif(viewTags.get(view));
        if(gif!=null) {
            //gif is already on memory cache
            //only set the gif to view if the view does not show it already.
            if(view.getDrawable() != gif) {
                displayedIds.put(gifId,null);
                view.setImageDrawable(gif);
                Log.d("mainthread",""+gifId);
                view.invalidate();
            }else {
                //gif is already displayed. Just refresh the view.
               view.invalidate();
            }
        }else {
            // An id leaves pendingIds when its download ends, so a failed one is tried again by
            // a later call.
            if(!pendingIds.containsKey(gifId)) {
                // The key is the unprefixed id, so THUMBNAIL and BACKGROUND loads of one id share
                // a single pending slot.
                pendingIds.put(gifId,null);
                // put a grey overlay in view
                String path = AppUtils.tempDir + "/t" + gifId + ".gif";
                File file = new File(path);
                // Decodes the cached thumbnail on this thread; if that fails, the view keeps its
                // previous drawable.
                if (file.exists()) {
                    //load from file cache.
                    try{
                        byte[] gifData = com.koushikdutta.ion.Ion.with(context)
                                .load(file).asByteArray().get();
                        view.setImageDrawable(new GifDrawable(gifData));
                    }catch (Exception ex){ex.printStackTrace();}
                } else {
                    view.setImageDrawable(context.getResources().getDrawable(R.color.aluminum));
                }
                executor.submit(new DownloadTask(new ImageRequest(gifId, view, bar, type)));
            }
        }
    }

    /**
     * True only when the view's current tag equals request.gifId. DownloadTask prefixes gifId
     * before calling this, so both sides compare the same key. A missing or newer tag gives false.
     */
    boolean isRequestCurrent(ImageRequest request){
        String viewTag=viewTags.get(request.view);

        if(viewTag!=null && viewTag.equals(request.gifId)){
            return true;
        }
        return false;
    }

    /**
     * Carries one load through the worker. DownloadTask rewrites gifId to its prefixed form and
     * fills path with the decoded file, which DisplayTask hands to the listener.
     */
    class ImageRequest{
        private String gifId;
        private ImageView view;
        private ProgressBar progressBar;
        ImageType type;
        private String path;
        public ImageRequest(String id, ImageView view, ProgressBar progressBar, ImageType type){
            this.view=view;
            this.gifId=id;
            this.progressBar=progressBar;
            this.type=type;
        }
    }

    class DisplayTask implements Runnable{
        GifDrawable gif;
        ImageRequest request;
        public DisplayTask(GifDrawable gif, ImageRequest request){
            this.gif=gif;
            this.request=request;
        }

        @Override
        public void run() {
            // A stale request is dropped unless it is TRANSPRENT.
            if((!isRequestCurrent(request)) && !(request.type==ImageType.TRANSPRENT))return;

            if(gif!=null) {
                request.view.setImageDrawable(gif);
                request.view.invalidate();
                // The bar is hidden and the listener told only while the bar is visible, so a
                // repeated display with the same bar does not call the listener again.
                if(request.progressBar!=null && request.progressBar.getVisibility()==View.VISIBLE) {
                    request.progressBar.setVisibility(View.GONE);
                    if(listener!=null){
                        listener.accept(request.path);
                    }
                }
            }
            else {
                request.view.setImageDrawable(context.getResources().getDrawable(R.color.aluminum));
            }
        }
    }

    // download gif from s3 if required and put in view
    class DownloadTask implements Runnable{
        ImageRequest request;
        public DownloadTask(ImageRequest request){
            this.request=request;
        }

        @Override
        public void run() {
            // Taken before the switch prefixes request.gifId, so finally removes the same key that
            // load added to pendingIds.
            String id=request.gifId;
            try{
                String path="";
                // Example: id "42" gives tempDir/t42.gif and key "t42" for THUMBNAIL,
                // rootDir/p42.gif and "p42" for TRANSPRENT, and rootDir/42.gif and "42" for
                // BACKGROUND.
                switch (request.type){
                    case BACKGROUND:
                        path= AppUtils.rootDir + "/" + request.gifId + ".gif";
                        break;
                    case THUMBNAIL:
                        path= AppUtils.tempDir + "/t" + request.gifId + ".gif";
                        request.gifId="t"+request.gifId;
                        break;
                    case TRANSPRENT:
                        path=AppUtils.rootDir + "/p" + request.gifId + ".gif";
                        request.gifId="p"+request.gifId;
                        break;
                }
                boolean isRequestCurrent=isRequestCurrent(request);
                //no need to download. interrupt;
                if(isRequestCurrent || request.type==ImageType.TRANSPRENT) {
                    // An existing file is reused without download or validation; a download is
                    // written beside it and takes its name only once complete.
                    if (!new File(path).exists()) {
                        URL url = new URL(AppUtils.getPresignedGifUrl(responseHeaders, s3Client, request.gifId));
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        InputStream input = new BufferedInputStream(connection.getInputStream());
                        OutputStream output = new FileOutputStream(path + ".part");

                        try {
                            byte data[] = new byte[1024];
                            int count;
                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                            }
                            output.flush();
                        } finally {
                            output.close();
                            input.close();
                        }
                        new File(path + ".part").renameTo(new File(path));
                    }

                    request.path=path;
                    byte[] gifData = com.koushikdutta.ion.Ion.with(context)
                            .load(new File(path)).asByteArray().get();

                    GifDrawable gifDrawable = new GifDrawable(gifData);
                    // Cached even if the view has moved on, so a later load of this key is served
                    // from memory.
                    memoryCache.putGif(request.gifId,gifDrawable);

                    // Checked again because the view may have been rebound during the download and
                    // decode.
                    isRequestCurrent=isRequestCurrent(request);
                    // no need to show anything. Interrupt
                    if(isRequestCurrent ||  request.type==ImageType.TRANSPRENT) {
                        // The view must be updated on the handler's thread, not on this pool
                        // thread.
                        mainHandler.post(new DisplayTask(gifDrawable, request));
                    }
                }

            }catch (Exception ex){
                // A network, file or decode failure is only logged; nothing is posted, so the
                // placeholder stays.
                Log.d("df",ex.toString());
            }finally {
                pendingIds.remove(id);
            }
        }
    }

    /**
     * Chooses directory and key prefix: THUMBNAIL uses tempDir and "t", TRANSPRENT uses rootDir
     * and "p", BACKGROUND uses rootDir and no prefix.
     */
    public enum ImageType{
        THUMBNAIL,
        BACKGROUND,
        TRANSPRENT
    }
}
