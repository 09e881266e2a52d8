/*
 * Shows a full-screen picker of share targets and sends the current creation to the chosen app
 * through AppUtils. GIF targets (Messenger, Tumblr, Twitter, mail) get the file at the image path
 * plus "f.gif". Video targets (Facebook, Flickr, WhatsApp, Instagram) get the file at the image
 * path plus ".mp4" when it exists. Otherwise VideoCreateTask shows a progress dialog, runs ffmpeg
 * off the UI thread to write the image path plus "f.mp4", then shares that file. The remove-ads
 * button asks for confirmation and reports to the hosting context through ShareListener. Every
 * click closes the picker.
 */
package com.obdero.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.example.gifdemo.CameraBrust;
import com.obdero.model.ViewConfig;
import com.obdero.utils.AppUtils;
import com.obdero.utils.StorageDirs;
import com.jaldetia.Hi5GIF.R;

import java.io.File;

public class SharePickerDialog extends Dialog  implements View.OnClickListener  {

	ImageButton fbButton;
	ImageButton thumblrButton;
	ImageButton watsupButton;
	ImageButton twitterButton;
	ImageButton fbMessengerButton;
	ImageButton mailButton;
	ImageButton instagramButton;
	ImageButton flickrButton;
	ImageButton removeAdsButton;
	ProgressDialog progressDialog;
	/**
	 * Filled from the application package so the ffmpeg binary is run from
	 * /data/data/<package>/ffmpeg.
	 */
	private String packageName = "";

	Context context;
	ViewConfig config;
	private int frameRate;
    /**
     * Static, so it is read from StorageDirs once, when the class is loaded; overlay.png for
     * edited videos is taken from this directory.
     */
    private static String mediaDir=StorageDirs.lazyListDir.getAbsolutePath();
	
	/**
	 * The context must implement ShareListener or the cast throws ClassCastException. The frame
	 * rate is truncated to an int, so 12.9 becomes 12.
	 */
	public SharePickerDialog(Context context,ViewConfig config) {
		super(context);
		this.context=context;
		this.config=config;
		this.frameRate=(int)config.getFrameRate();
		this.listener=(ShareListener)context;
		this.packageName = context.getApplicationContext().getPackageName();
	}
	
	ShareListener listener;
	
	
	/**
	 * Looks views up in the custom_share layout, so it must run after setContentView, as onCreate
	 * does. All square buttons share one LayoutParams instance.
	 */
	public void initButtons(){
		
		// Buttons are square with a side of one fifth of config.getScreenSize(); for example, 1080
		// gives 216 px and the remove-ads button gets 432 by 154.
		int buttonSize = config.getScreenSize()/5;
		LinearLayout.LayoutParams buttonLayoutparams = new LinearLayout.LayoutParams(
				buttonSize, buttonSize);
		fbButton = (ImageButton) findViewById(R.id.fbbtn);
		fbButton.setLayoutParams(buttonLayoutparams);
		
		LinearLayout.LayoutParams removeLayoutparams = new LinearLayout.LayoutParams(
				buttonSize*2, config.getScreenSize()/7);
		removeLayoutparams.bottomMargin=10;
		removeAdsButton = (ImageButton) findViewById(R.id.removebtn);
		removeAdsButton.setLayoutParams(removeLayoutparams);
		removeAdsButton.setOnClickListener(this);

		thumblrButton = (ImageButton) findViewById(R.id.thumblerbtn);
		thumblrButton.setLayoutParams(buttonLayoutparams);
		watsupButton = (ImageButton) findViewById(R.id.watsupbtn);
		watsupButton.setLayoutParams(buttonLayoutparams);
		twitterButton = (ImageButton) findViewById(R.id.twitterbtn);
		twitterButton.setLayoutParams(buttonLayoutparams);
		fbMessengerButton = (ImageButton) findViewById(R.id.fbmessengerbtn);
		fbMessengerButton.setLayoutParams(buttonLayoutparams);
		mailButton = (ImageButton) findViewById(R.id.mailbtn);
		mailButton.setLayoutParams(buttonLayoutparams);
		instagramButton=(ImageButton) findViewById(R.id.innstbtn);
		instagramButton.setLayoutParams(buttonLayoutparams);
		flickrButton=(ImageButton) findViewById(R.id.flickerbtn);
		flickrButton.setLayoutParams(buttonLayoutparams);
		flickrButton.setOnClickListener(this);
		
		fbButton.setOnClickListener(this);
		thumblrButton.setOnClickListener(this);
		watsupButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		fbMessengerButton.setOnClickListener(this);
		mailButton.setOnClickListener(this);
		instagramButton.setOnClickListener(this);
		
		// When the preference flag is set the remove-ads button is GONE, so it also gives up its
		// space in the layout.
		if(AppUtils.getPreferenceFlag(context))
			removeAdsButton.setVisibility(View.GONE);

	}

	/**
	 * Whatever the case, the dismiss at the end closes the picker; work started here continues in
	 * its own dialogs, which are built on the context and not on this dialog.
	 */
	@Override
	public void onClick(View v) {


		switch (v.getId()) {
		case R.id.fbbtn:
			// If the ".mp4" file is present it is shared at once; otherwise the target package is
			// the task's only parameter and is carried through to the share after rendering.
			String fileNameSquareFb = config.getImagePath() + ".mp4";
			File squareOutputFileFb = new File(fileNameSquareFb);

			if (squareOutputFileFb.exists()) {

				AppUtils.shareVideoToPackage(context, squareOutputFileFb,
						"com.facebook.katana");


			} else {

				new VideoCreateTask().execute(new String[]{"com.facebook.katana"});


			}
			break;
		case R.id.fbmessengerbtn:
			
			// The GIF targets pass the "f.gif" path straight to AppUtils without checking that the
			// file exists.
			File messengerFile = new File(config.getImagePath() + "f.gif");
			AppUtils.shareFileToPackage(context, messengerFile,
					"com.facebook.orca");
			break;
		case R.id.thumblerbtn:
			File tumblrFile = new File(config.getImagePath() + "f.gif");
			AppUtils.shareFileToPackage(context, tumblrFile, "com.tumblr");
			break;
		case R.id.twitterbtn:
			File twitterFile = new File(config.getImagePath() + "f.gif");
			AppUtils.shareFileToPackage(context, twitterFile,
					"com.twitter.android");
			break;
		case R.id.mailbtn:
			File gmailFile = new File(config.getImagePath() + "f.gif");
			// The subject and body are read from string resources, so translations apply.
			AppUtils.shareEmailToPackage(context, gmailFile,
					"com.google.android.gm", "", context.getResources()
							.getString(R.string.email_subject), context
							.getResources().getString(R.string.email_body));
			break;

		case R.id.flickerbtn:
			String fileNameSquareFlickr = config.getImagePath() + ".mp4";
			File squareOutputFileFlickr = new File(fileNameSquareFlickr);
			
			if (squareOutputFileFlickr.exists()) {
				
								
				AppUtils.shareVideoToPackage(context, squareOutputFileFlickr,
						"com.yahoo.mobile.client.android.flickr");

				
			} else {
				
				new VideoCreateTask()
				.execute(new String[]{"com.yahoo.mobile.client.android.flickr"});

			}
			break;
		case R.id.watsupbtn:
			String fileNameSquareWats = config.getImagePath() + ".mp4";
			File squareOutputFileWats = new File(fileNameSquareWats);
			
			if (squareOutputFileWats.exists()) {
				
								
				AppUtils.shareVideoToPackage(context, squareOutputFileWats,
						"com.whatsapp");

				
			} else {
				
				new VideoCreateTask()
				.execute(new String[]{"com.whatsapp"});
				
			}
			break;
		case R.id.innstbtn:
			String fileNameSquareInnst = config.getImagePath() + ".mp4";
			File squareOutputFileInnst = new File(fileNameSquareInnst);
			
			if (squareOutputFileInnst.exists()) {
				
								
				AppUtils.shareVideoToPackage(context, squareOutputFileInnst,
						"com.instagram.android");

				
			} else {
				
				new VideoCreateTask()
				.execute(new String[]{"com.instagram.android"});
				
			}
			
			break;
		case R.id.removebtn:
			
			// The positive button calls onRemoveAds before closing; the negative button only
			// closes. This alert is its own window, so it stays on screen after the picker is
			// dismissed below.
			AlertDialog dialog = new AlertDialog.Builder(context)
										.create();
		      dialog.setTitle(context.getResources().getString(R.string.remove_ads));
		      dialog.setMessage("Remove Ads?");
		      dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.remove_ads), new
					DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 listener.onRemoveAds();
							 dialog.dismiss();
						 }
		      });

		      
		      dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel), new
					DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
						 }
		      });
		    
		      dialog.show();
		      
		      break;

		}

		this.dismiss();

	}


	// Renders the frames into an mp4 with ffmpeg, then shares it with the package given as parameter
	private class VideoCreateTask extends AsyncTask {


		/**
		 * Deletes any earlier f.mp4 before rendering, because every command below writes to that
		 * path and none passes an overwrite flag.
		 */
		@SuppressLint("SdCardPath")
		protected String buildVideo(String... targetPackages) {

			// The first parameter is the package the video is shared with.
			String targetPackage = targetPackages[0];

			String fileNameSquare = config.getImagePath()
					+ "f.mp4";
			File squareOutputFile = new File(fileNameSquare);

			if (squareOutputFile.exists()) {

				squareOutputFile.delete();

			}

			// The default second input, used when the host is not CameraBrust.
			String filePath = StorageDirs.hi5gifDir
					.getAbsolutePath() + "/sample.png";
			
			// CameraBrust frames use a rotated sample image and a transpose; isFlipped picks the
			// 270 or 90 variant along with the overlay side and the turn direction.
			if(context instanceof CameraBrust){
				
				filePath = StorageDirs.hi5gifDir
						.getAbsolutePath() +"/"+ (config.isFlipped()?"sample_270.png":"sample_90.png");
				// When isResized is set, a square crop of getScreenSize by getScreenSize is appended; for
				// example, 720 gives crop=720:720.
				String command = (config.isFlipped()?"overlay="+config.getOffset()+":0,transpose=3":"overlay=main_w-overlay_w-"+config.getOffset()+":0,transpose=1") +((config.isResized())?",crop="+config.getScreenSize()+":"+config.getScreenSize():"");
				// isEdited adds a third input, overlay.png, laid over the whole result at 0:0.
				if(config.isEdited()){
					
					
					// The frames imagePath1.png, imagePath2.png and so on are looped at frameRate.
					// -t 5 caps the clip at five seconds, and the result is encoded with libx264
					// in yuv420p. The filter string starts with whatever config.getFilter()
					// returns, so that value must end where the overlay chain can follow.
					AppUtils.runFfmpeg(new String[]{
							"/data/data/"+packageName+"/ffmpeg", 
							"-loop", "1",
							"-framerate",""+frameRate,		
							"-f", "image2",
							"-vcodec", "mjpeg",
							"-i", config.getImagePath() +"%d.png",
							"-i", filePath,
							"-i",mediaDir+"/overlay.png",
							"-filter_complex",config.getFilter()+command+"[tmp];[tmp]overlay=0:0,setpts=1*PTS",						
							"-codec:a","copy", 
							"-c:v", "libx264", 
							"-t", "5", 
							"-pix_fmt", "yuv420p", 
							config.getImagePath() +"f.mp4"});
				}
				else{
					
					// Same command without the third input; the chain ends with setpts instead of
					// a second overlay.
					AppUtils.runFfmpeg(new String[]{
							"/data/data/"+packageName+"/ffmpeg", 
							"-loop", "1",
							"-framerate",""+frameRate,		
							"-f", "image2",
							"-vcodec", "mjpeg",
							"-i", config.getImagePath() +"%d.png",
							"-i", filePath,
							"-filter_complex",config.getFilter()+command+",setpts=1*PTS",						
							"-codec:a","copy", 
							"-c:v", "libx264", 
							"-t", "5", 
							"-pix_fmt", "yuv420p", 
							config.getImagePath() +"f.mp4"});
				}

				
			}
			else {

				// Outside CameraBrust the sample image sits in the bottom-right corner
				// (main_w-overlay_w:main_h-overlay_h), and no transpose or crop is applied.
				if(config.isEdited()){

					AppUtils.runFfmpeg(new String[]{
							"/data/data/"+packageName+"/ffmpeg", 
							"-loop", "1",
							"-framerate",""+frameRate,		
							"-f", "image2",
							"-i", config.getImagePath() +"%d.png",
							"-i", filePath,
							"-i",mediaDir+"/overlay.png",
							"-filter_complex",config.getFilter()+"overlay=main_w-overlay_w:main_h-overlay_h[tmp];[tmp]overlay=0:0,setpts=1*PTS",						
							"-codec:a","copy", 
							"-c:v", "libx264", 
							"-t", "5", 
							"-pix_fmt", "yuv420p", 
							config.getImagePath() +"f.mp4"});
				}
				else{
					AppUtils.runFfmpeg(new String[]{
							"/data/data/"+packageName+"/ffmpeg", 
							"-loop", "1",
							"-framerate",""+frameRate,		
							"-f", "image2",
							"-i", config.getImagePath() +"%d.png",
							"-i", filePath,
							"-filter_complex",config.getFilter()+"overlay=main_w-overlay_w:main_h-overlay_h,setpts=1*PTS",						
							"-codec:a","copy", 
							"-c:v", "libx264", 
							"-t", "5", 
							"-pix_fmt", "yuv420p", 
							config.getImagePath() +"f.mp4"});
				}


			}

			// Returned unchanged so onPostExecute knows which app to share with.
			return targetPackage;
		}

		/**
		 * Runs on the UI thread from onPostExecute; it closes the progress dialog opened in
		 * onPreExecute before handing f.mp4 to the share.
		 */
		protected void shareVideo(String targetPackage){
			super.onPostExecute(targetPackage);

			if(progressDialog!=null&&progressDialog.isShowing()){
				progressDialog.dismiss();
			}

			AppUtils.shareVideoToPackage(context, new File(config.getImagePath()+"f.mp4"), targetPackage);


		}
		/**
		 * The raw AsyncTask passes Object[], but execute is called with new String[]{...}, so the
		 * runtime array is a String[] and the cast holds.
		 */
		@Override
		@SuppressLint("SdCardPath")
		protected Object doInBackground(Object[] targetPackages) {
			return buildVideo((String[])targetPackages);

		}

		@Override
		protected void onPostExecute(Object targetPackage) {

			shareVideo((String) targetPackage);
		}

		/**
		 * The progress dialog cannot be cancelled by a touch or back press, so it stays until
		 * shareVideo dismisses it. It is kept in the outer field so the later callback can reach
		 * it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context
					.getResources().getString(R.string.Creating));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

	}


	/**
	 * requestWindowFeature has to come before setContentView, or Android throws. The window is
	 * then stretched to match parent, made fullscreen and given a transparent background, and only
	 * after that are the buttons wired.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_share);
		Window window = this.getWindow();
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		wlp.copyFrom(window.getAttributes());
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);

		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		window.setBackgroundDrawableResource(android.R.color.transparent);
		initButtons();
	}
	
	/**
	 * Implemented by the context passed to the constructor; it is called only from the confirmed
	 * remove-ads alert.
	 */
	public interface ShareListener {

		public void onRemoveAds();
	}

}
