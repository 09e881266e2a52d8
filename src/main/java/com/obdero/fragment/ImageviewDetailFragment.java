/*
 * Shows one remote GIF and can rebuild it on the device. openImage makes sure the frame count and
 * frame rate are known. processImage then downloads the GIF on a background thread, splits it into
 * PNG frames with an ffmpeg binary and reassembles them with the colour filter and watermark.
 * finishProcessing finally opens the editor, the share dialog or a save notice, or reloads the
 * view, on the UI thread. loadImage must run first, since it sets imageName, the views, the
 * progress dialog and the screen size that these steps use.
 */
package com.obdero.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.gifdemo.ImageChild;
import com.example.gifdemo.MainActivity;
import com.example.gifdemo.Piceditor;
import com.obdero.dialog.SharePickerDialog;
import com.obdero.dialog.TimedMessageDialog;
import com.obdero.model.GifLoaderTask;
import com.obdero.model.ImageInfo;
import com.obdero.model.ViewConfig;
import com.obdero.utils.AppUtils;
import com.obdero.utils.Constants;
import com.obdero.utils.ScreenSize;
import com.obdero.utils.StorageDirs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ImageviewDetailFragment extends Fragment implements GifLoaderTask.GifLoadedCallback{
	
    /**
     * Set by openImage; the processing thread does nothing at all, not even finishProcessing,
     * unless this is true.
     */
    boolean loading;
    /**
     * Stays 0 until a GifDrawable has been decoded; openImage treats a value above 0 as meaning
     * gifDrawable is already set.
     */
    int frameCount ;
    String imageName;
    ProgressDialog progressDialog;
    /**
     * Decides whether the rebuild adds overlay.png as a third ffmpeg input and is passed on to the
     * share dialog.
     */
    private boolean edited;
    GifImageView gifView;
	ProgressBar progressBar;
	Thread loadThread;
	View rootView = null;
	/**
	 * Static, so it is read from StorageDirs once, when the class is first loaded.
	 */
	static String imageDir =StorageDirs.lazyListDir.getAbsolutePath(); 
	int state = 0;
	GifDrawable gifDrawable = null;
	ScreenSize screen;
	/**
	 * Multiplies frameRate wherever a rate is handed to ffmpeg, the editor or the share dialog.
	 */
	float speed = 1.0f;
	/**
	 * Inserted after [0:v] in the ffmpeg filter_complex, so it must be a valid filter chain with
	 * no trailing comma.
	 */
	private String filterGraph = "eq=contrast=1:brightness=0:saturation=1:gamma=1:gamma_r=1:gamma_g=1:gamma_b=1:gamma_weight=1";
    /**
     * Frames per second, truncated to an int; 0 means not yet computed.
     */
    private int frameRate = 0;
    
    /**
     * Runs for any requestCode; only resultCode is checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only a confirmed edit sets edited, so later rebuilds also draw
        // overlay.png.
        if (resultCode==Activity.RESULT_OK) {
        	
        	edited = true;
           
        	// Glide's into() has to be called on the main thread.
        	getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
	        		((DrawableTypeRequest<File>) Glide.with(getActivity())
		        			.load(new File(imageReturnedIntent.getStringExtra(Constants.fileNameKey) + "f.gif"))
		        			.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).asGif().toBytes().into(new SimpleTarget<byte[]>(720, 1280) {

							@Override
							public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> animation) {
							    try {
		                            
									// The reloaded GIF is the editor's output at fileNameKey +
									// "f.gif", and that path equals imageDir/IMG_0<name>f.gif when
									// the editor was started from this fragment.
									gifDrawable  = new GifDrawable(resource);
									gifView.setImageDrawable(gifDrawable );
									progressBar.setVisibility(View.INVISIBLE);
							    } catch (IOException e) {
									
							    	e.printStackTrace();
							    }
								
							}
						});
					
				}
			});
        	
        }
        
    }
    /**
     * frameCount is a number of frames and fileDuration is in milliseconds. For example, 20
     * frames over 2000 ms gives 20 / 2.0 = 10 fps. Once frameRate is non-zero it is never
     * recomputed.
     */
    private void initFrameRate(int fileDuration) {
    	
		if(frameRate == 0) {
			
			// The int cast truncates: 7 frames over 1500 ms gives 7 / 1.5 = 4.67, stored as 4.
			frameRate = (int) (frameCount/(fileDuration*0.001f));
		}
	
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		
		// Only inflated here; loadImage looks up the GIF view and progress bar inside rootView
		// later.
		rootView = inflater.inflate(com.jaldetia.Hi5GIF.R.layout.custom_child_imageview, container, false);
		
		return rootView;
	}
	
	/**
	 * Requires the host activity to be an ImageChild and the "postion" argument to index its image
	 * list.
	 */
	public void loadImage(){
		
		if(getActivity() != null) {
			int position = getArguments().getInt("postion");
			List<ImageInfo> list = ((ImageChild)getActivity()).imageList.getImages();
			gifView = (GifImageView)rootView.findViewById(com.jaldetia.Hi5GIF.R.id.image1);
			progressBar = (ProgressBar)rootView.findViewById(com.jaldetia.Hi5GIF.R.id.progressBar1);
			progressDialog = new ProgressDialog(getActivity());
			
			progressDialog.setMessage(getActivity().getResources().getString(com.jaldetia.Hi5GIF.R.string.downloading));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			screen = new ScreenSize(getActivity());
			// Every later file name and URL is built from this id.
			imageName = list.get(position).getImageId();
			
			// Deleting any earlier processed GIF makes the next openImage process the image again.
			File outcome = new File(imageDir + "/IMG_0" + imageName + "f.gif");
		
	        if ( outcome.exists() )
	        {
	            outcome.delete();
	        }
			
	        getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					((DrawableTypeRequest<String>) Glide.with(getActivity()).load(Constants.bigGifBaseUrl +imageName+".gif")
							.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).asGif().toBytes().into(new SimpleTarget<byte[]>(720, 1280) {

					@Override
					public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> animation) {
					    try {
                   
							// The bytes are decoded twice; the first drawable is used only for its
							// frame count.
							frameCount = new GifDrawable(resource).getNumberOfFrames();
							gifDrawable = new GifDrawable(resource);
							gifView.setImageDrawable(gifDrawable);
							progressBar.setVisibility(View.INVISIBLE);
					    } catch (IOException e) {
							e.printStackTrace();
						}
						
					}
				});
				}
			});
		}
			
	}
	
	/**
	 * Also stored in the field, so later ffmpeg rates and editor extras use the new speed.
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
		if(gifDrawable !=null)
		gifDrawable.setSpeed(speed);
	}
	

	/**
	 * position is not read; the work depends only on params and on the shared fields.
	 */
	public void processImage(final int position, final ImageParams params){

		// Same remote GIF that loadImage displays, fetched again as a raw stream.
		final String url= Constants.bigGifBaseUrl +params.fileName+".gif";
		
		if(getActivity() != null) {
			
			 // The thread keeps the activity it was started for: once the fragment is detached,
			 // getActivity() is null.
			 final Activity activity = getActivity();
			 // The thread is kept in loadThread so that finishProcessing clears loading only after
			 // a processing run has started.
			 loadThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					if(loading) {
				   try {
					   
						// The ffmpeg executable is expected in the app's private data directory.
						String packageName = activity.getApplicationContext().getPackageName();
						File gifFile = new File(imageDir + "/IMG_0"+params.fileName + "f.gif");
						// Any f.mp4 left in the image directory is removed at the start of each
						// run.
						File video = new File(imageDir + "/f.mp4");
						
						if(video.exists()) {
							
							video.delete();
						}
						
						// When the GIF exists and the editor is not requested, download and
						// splitting are skipped and the PNG frames from an earlier run are reused.
						if(!gifFile.exists() || params.openEditor ) {
							
							final URL gifUrl = new URL(url);
							URLConnection connection = gifUrl.openConnection();
						    
							connection.connect();
							
							// Try-with-resources closes both streams even if the copy fails; the
							// 1024-byte buffer copies the body unchanged.
							try (InputStream in = new BufferedInputStream(connection.getInputStream());
									OutputStream out = new FileOutputStream(gifFile)) {
								byte[] buffer = new byte[1024];
								int len;
								while ((len = in.read(buffer)) != -1) {

									out.write(buffer, 0, len);
								}
								out.flush();
							}
							
							// The screen width fills both slots, so a 720-pixel-wide screen gives
							// "720X720".
							String frameSize  = String.format("%dX%d",screen.getScreenWidth(),screen.getScreenWidth());
							
							// split the downloaded GIF into numbered PNG frames
						    AppUtils.runFfmpeg (new  String[]{"/data/data/" +packageName + "/ffmpeg" ,
								"-f",
								"gif",						
								"-i",
								imageDir+"/IMG_0"+params.fileName+"f.gif",
								"-f",
								"image2",
								"-s",
								frameSize,
								"-r",
								String.valueOf((frameRate*speed)),
								imageDir + "/IMG_0"+params.fileName+"%d.png"
								});
						}
						
						// The downloaded GIF is removed, because the rebuild writes its output to
						// this same path.
						if(gifFile.exists()) {
							
							gifFile.delete();
						}
						
						// This watermark is scaled to 130 pixels wide, keeping its aspect ratio,
						// and placed in the bottom-right corner.
						String samplePath = StorageDirs.hi5gifDir.getAbsolutePath() + "/sample.png";
						
						// rebuild the GIF from the frames with the filter and the watermark
						if(edited) {
						
							// Same as the unedited branch, plus overlay.png drawn at 0,0 over the
							// watermarked frames.
							AppUtils.runFfmpeg (new  String[]{"/data/data/" +packageName + "/ffmpeg" ,
								"-loop",
								"0",
								"-r",
								String.valueOf((frameRate*speed)),
								"-f",
								"image2",
								"-s",
								"720X1280",
								"-i",
								imageDir+"/IMG_0"+params.fileName+"%d.png",
								"-i",
								samplePath,
								"-i",
								imageDir + "/overlay.png",
								"-filter_complex",
								"[0:v]"+filterGraph +"[color];[1:v]scale=130:-1[wat];[color][wat]overlay=main_w-overlay_w:main_h-overlay_h[tmp];[tmp]overlay=0:0,setpts=1*PTS",
								imageDir+"/IMG_0" +params.fileName+"f.gif"
								});
						}
						else {
							
							// Input rate is frameRate * speed; with frameRate 10 and speed 1.5,
							// "-r" receives "15.0".
							AppUtils.runFfmpeg (new  String[]{"/data/data/" +packageName + "/ffmpeg" ,
				    				"-loop",
				    				"0",
				    				"-r",
				    				String.valueOf((frameRate*speed)),
				    				"-f",
				    				"image2",
				    				"-s",
				    				"720X1280",
				    				"-i",
				    				imageDir+"/IMG_0"+params.fileName+"%d.png",
				    				"-i",
				    				samplePath,
				    				"-filter_complex",
				    				"[0:v]"+filterGraph +"[color];[1:v]scale=130:-1[wat];[color][wat]overlay=main_w-overlay_w:main_h-overlay_h,setpts=1*PTS",
				    				imageDir+"/IMG_0" +params.fileName+"f.gif"
				    				});
						}
						
						
						if(params.save) {
							
							// A copy goes to the public hi5gif directory and the media scanner is
							// told about it, so galleries can list it.
							AppUtils.copyFile(imageDir, "/IMG_0" +params.fileName+ "f.gif", StorageDirs.hi5gifDir.getAbsolutePath());
						
							 Uri contentUri = Uri.fromFile(new File(StorageDirs.hi5gifDir.getAbsolutePath()+ "/IMG_0" +params.fileName+ "f.gif"));
					            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE) {
					                 Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
					                 mediaScanIntent.setData(contentUri);
					                 activity.sendBroadcast(mediaScanIntent);
					            } else {
					                 activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri));
					            }
						}
					    // Called from the worker thread; finishProcessing posts its UI work to the
					    // activity.
					    finishProcessing(params);
				   }catch (Exception e) {
					   // Any failure in download, ffmpeg or copy ends here; the toast is posted to
					   // the UI thread.
					   progressDialog.dismiss();
					   activity.runOnUiThread(new Runnable() {

						   @Override
						   public void run() {
							   Toast.makeText(activity, "Image loading failed", Toast.LENGTH_LONG).show();
						   }
					   });
					   
					e.printStackTrace();
				}
				  }
				}
			});
			
			loadThread.start();
		}
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	   
	    // Without the "IsFirsttime" argument, loadImage must be called from elsewhere before
	    // openImage.
	    if (getArguments().containsKey("IsFirsttime")) {

	    	loadImage();
	    	 
	    }
	   
	    
	}
	
	/**
	 * The first true flag wins: openEditor, then showSettings, then save, and otherwise a reload
	 * when filterGraph is non-empty.
	 */
	public void finishProcessing(final ImageParams params) {
		
		// loading is cleared only if a processing thread has been created.
		if(loadThread !=null) {
			
			loading = false;
		}
		
		// A null params, or a fragment no longer attached, does nothing beyond clearing loading.
		final Activity activity = getActivity();
		if(params !=null && activity != null)
		 activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if(progressDialog !=null && progressDialog.isShowing()) {
					
					progressDialog.dismiss();
				}
				
				if(params.openEditor) {
					
					// The editor gets the path without its "f.gif" suffix; its result returns
					// through onActivityResult.
					ImageviewDetailFragment.this.startActivityForResult(new Intent(getActivity(), Piceditor.class)
	   				.putExtra(Constants.resizeKey,true)
	   				.putExtra(Constants.fileNameKey,imageDir + "/IMG_0"+params.fileName)
	   				.putExtra(Constants.filterKey,filterGraph)
	   				.putExtra(Constants.gifDurationKey,frameRate*speed)
	   				.putExtra(Constants.positionKey,params.position),Constants.editorRequestCode);
		   			

				}
				else if(params.showSettings) {
					
					ViewConfig viewConfig = new ViewConfig();
					viewConfig.setFrameRate((speed *frameRate));
					viewConfig.setImagePath(imageDir + "/IMG_0"+params.fileName);
					viewConfig.setScreenSize(((ImageChild)getActivity()).screenSize);
					// Unlike the editor extras, the share dialog receives the filter with a
					// trailing comma appended.
					viewConfig.setFilter(filterGraph + ",");
					viewConfig.setEdited(edited);
			    	SharePickerDialog sharePickerDialog = new SharePickerDialog(getActivity(),viewConfig);
			    	sharePickerDialog.setCanceledOnTouchOutside(true);			
			    	sharePickerDialog.show();
				}
				else if(params.save) {
					
					new TimedMessageDialog(getActivity()).show();
				}
				else if(!filterGraph.equalsIgnoreCase("")) {
				
							
							// Already on the UI thread here, so runOnUiThread runs this at once.
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
					        		((DrawableTypeRequest<File>) Glide.with(getActivity())
						        			.load(new File(imageDir + "/IMG_0" +params.fileName+"f.gif"))
						        			.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).asGif().toBytes().into(new SimpleTarget<byte[]>(720, 1280) {

                                        @Override
                                        public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> animation) {
                                            try {

                                                // Shows the rebuilt GIF from imageDir, reloaded
                                                // without caching so the new file contents are read.
                                                gifDrawable = new GifDrawable(resource);

                                                gifView.setImageDrawable(gifDrawable);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                        }


									});
									
								}
							});
										
							

				}

		 }

		 });
	
	}
	
	/**
	 * Takes effect on the next processImage or editor launch; the GIF already shown is not
	 * reprocessed.
	 */
	public void setFilter(String filterGraph) {
		this.filterGraph = filterGraph;
		
	}
	
	/**
	 * With forceProcess false and the processed GIF already present, the share dialog opens directly
	 * unless the editor is wanted. Otherwise the frame count is taken from the shown drawable, the
	 * cache or the network, and then processed.
	 */
	public void  openImage(Boolean showSettings,boolean save,boolean openEditor,boolean forceProcess) {
		
		// A detached fragment ignores the request.
		if(getActivity() != null) {
			
			 loading = true;
			 // Uses the same "postion" key as loadImage.
			 int position = getArguments().getInt("postion");

			 final ImageParams params = new ImageParams();
			 params.fileName = imageName;
			 params.showSettings = showSettings;
			 params.openEditor = openEditor;
			 params.save = save;
			 params.position = position;
			 
			 // forceProcess, a missing processed GIF or an editor request leads to processing;
			 // otherwise the existing GIF goes straight to the share dialog.
			 if(forceProcess || !new File(imageDir + "/IMG_0"+params.fileName+"f.gif").exists()
					 || openEditor) {
			 		
					// With frames known and the processed GIF present, the editor opens at once
					// without reprocessing.
					if(frameCount > 0 && new File(imageDir + "/IMG_0"+params.fileName+"f.gif").exists()
							&& openEditor){
						
						// Commas are stripped from the filter passed to the editor.
						ImageviewDetailFragment.this.startActivityForResult(new Intent(getActivity(),Piceditor.class)
			       				.putExtra(Constants.resizeKey,true)
			       				.putExtra(Constants.fileNameKey,imageDir + "/IMG_0"+params.fileName)
			       				.putExtra(Constants.filterKey,filterGraph.replace(",", ""))
			       				.putExtra(Constants.gifDurationKey,frameRate*speed)
			       				.putExtra(Constants.positionKey,params.position),Constants.editorRequestCode);
					}
					else{
					
						// progressDialog is created in loadImage, so loadImage must have run;
						// finishProcessing or the error path dismisses it.
						progressDialog.show();
						if(frameCount > 0) {
							
							// gifDrawable is set wherever frameCount is.
							initFrameRate( gifDrawable.getDuration());
							// gifDrawable is already set here, so no decode is needed.
							params.frameCount = frameCount;
							processImage(0,params);
						}
						else if(((ImageChild)getActivity()).hasBytes && MainActivity.imageCache.containsKey(imageName)) {
							
							try {
								
								// Kept in the field, as frameCount is, but not shown, so the
								// displayed image is left unchanged.
								gifDrawable = new GifDrawable(MainActivity.imageCache.get(imageName));
								frameCount = gifDrawable.getNumberOfFrames();
								params.frameCount = frameCount;
								initFrameRate(gifDrawable.getDuration());
								processImage(0,params);
								
								
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						else
						{
							// The last fallback fetches the remote GIF only to learn its frame
							// count and duration before processing.
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									
					        		((DrawableTypeRequest<String>) Glide.with(getActivity())
						        			.load(Constants.bigGifBaseUrl +imageName+".gif").diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).asGif().toBytes().into(new SimpleTarget<byte[]>(720, 1280) {	
	
					                @Override
					                public void onResourceReady(byte[] resource, GlideAnimation<? super byte[]> animation) {
					                    try {

											gifDrawable = new GifDrawable(resource);
											frameCount = gifDrawable.getNumberOfFrames();
											params.frameCount = frameCount;
											// frameRate is computed only once, so a fragment that
											// already has one keeps it.
											initFrameRate(gifDrawable.getDuration());
											processImage(0,params);
					                    } catch (IOException e) {
											e.printStackTrace();
										}	
					
			                }
		                });
					}
				});
			}
		}
	 }	
	else {
			
					// The processed GIF already exists and no reprocessing was asked for, so
					// sharing uses it as is.
					ViewConfig viewConfig = new ViewConfig();
					viewConfig.setFrameRate((speed *frameRate));
					viewConfig.setImagePath(imageDir + "/IMG_0"+params.fileName);
					viewConfig.setScreenSize(((ImageChild)getActivity()).screenSize);
					viewConfig.setFilter(filterGraph + ",");
					viewConfig.setEdited(edited);
			    	SharePickerDialog sharePickerDialog = new SharePickerDialog(getActivity(),viewConfig);
			    	sharePickerDialog.setCanceledOnTouchOutside(true);			
			    	sharePickerDialog.show();
		}
		}
	 }

	/**
	 * Lets a GifLoaderTask supply the decoded GIF, so openImage can skip decoding; frameRate is
	 * still computed later by openImage.
	 */
	@Override
	public void onGifLoaded(GifDrawable gifDrawable) {
		
		this.gifDrawable = gifDrawable;
		frameCount = gifDrawable.getNumberOfFrames();

	}
	
	/**
	 * Carries one request's options from openImage through processImage to finishProcessing.
	 */
	private class ImageParams {
		private String fileName;
		private boolean save;
		private boolean showSettings;
		private boolean openEditor;
		private int frameCount;
		private int position;
		
	}
	

}
