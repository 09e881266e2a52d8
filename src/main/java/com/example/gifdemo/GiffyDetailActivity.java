/*
 * Shows one GIF from a serialized list and lets the user put a picked or camera photo under it and
 * a text sticker over it. It then exports the stack as a new GIF to share. Extras from the
 * starting intent pick the list and position. restoreSelection loads that item and opens the
 * gallery picker at once; the gallery result (request 0), camera result (1) and editor result (2)
 * arrive in onActivityResult. Photos go in as a single StickerImageView in photoStickerFrame and
 * text as one in textStickerFrame, and ExportGifTask reads both frames, plus photoWidth and
 * photoHeight, on a background thread to compose every frame. Favorites are stored through
 * DatabaseHelper, and a checked toggle means the item is not a favorite.
 */
package com.example.gifdemo;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.knef.stickerview.StickerImageView;
import com.knef.stickerview.util.StickerListener;
import com.knef.stickerview.util.TextStickerInfo;
import com.obdero.dialog.FavoriteToastDialog;
import com.obdero.dialog.SegmentProgressDialog;
import com.obdero.model.GifImageLoader;
import com.obdero.model.GifItem;
import com.obdero.model.GifItemList;
import com.obdero.model.ProgressListener;
import com.obdero.model.ResultCallback;
import com.obdero.utils.AppUtils;
import com.obdero.utils.DatabaseHelper;
import com.obdero.utils.ExtraKeys;
import com.obdero.utils.GifEncoder;
import com.obdero.utils.ScreenSize;
import com.jaldetia.Hi5GIF.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.droidsonroids.gif.GifImageView;

public class GiffyDetailActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,StickerListener,ResultCallback {
	
	ToggleButton favoriteToggle;
	LinearLayout topBar;
	Button leftButton,rightButton;
    GifImageView gifView;
	/**
	 * Index into gifList's items of the GIF on screen; every click handler reads its item through
	 * it, so it must stay within the list.
	 */
	int currentPosition;
	Button pictureButton,buyButton;
	RelativeLayout buyLayout;
	Button backButton;
	Button shareButton;
	Button cameraButton;
    Button editButton;
	DatabaseHelper favoriteManager;
	GifItemList gifList;
	int bottomBarHeight;
	ProgressBar progressBar;
	FrameLayout photoStickerFrame,textStickerFrame;
	LinearLayout mainContainer;
	TextView titleText;
	GifImageLoader imageLoader;
	ScreenSize screenSize;
	/**
	 * Pixel size of the last photo decoded by loadPhotoFromFile; ExportGifTask divides by these to
	 * rescale the photo, so they only mean something once a photo has loaded.
	 */
	int photoWidth,photoHeight;
	/**
	 * Counts page selections since the last interstitial; restoreSelection seeds it with the
	 * starting position, so a later start position brings the ad sooner.
	 */
	int adCounter = 0;
	private InterstitialAd interstitialAd;

	
	
	/**
	 * Handles the favorite toggle, back, share and buy buttons. The item is looked up before the
	 * switch, so currentPosition must index gifList even for the back button.
	 */
	@Override
	public void onClick(View v) {
		boolean isFavorite;
		GifItem gifItem = gifList.getItems().get(currentPosition);
		switch(v.getId()){
		 case R.id.fav_icon:
			isFavorite = true;
			ToggleButton toggle = (ToggleButton)v;
			FavoriteToastDialog dialog = null;
			// A ToggleButton has already flipped its state when onClick runs, so checked here
			// means the user just made the item a non-favorite, and the dialog is told false.
			if(toggle.isChecked()){
				isFavorite = false;
			}
			
			dialog = new FavoriteToastDialog(this, isFavorite);
			
			if(!dialog.isShowing()){
				dialog.show();
				
				// The same checked state drives the database: checked removes and unchecked adds,
				// matching the inverted convention set in restoreSelection and onPageSelected.
				if(favoriteToggle.isChecked()){
					favoriteManager.removeFavorite(gifItem);
				}else{
					favoriteManager.addFavorite(gifItem);
				}
						
			}	
			
			break;
			
		case R.id.back_btn:
			finish();
			break;
			
		case R.id.share:
			
			// Three sources, in priority order: with a photo sticker present, rootDir/p<id>.gif;
			// otherwise rootDir/<id>.gif if it exists; otherwise tempDir/t<id>.gif. For id 42 with
			// no photo and no such file, the task reads tempDir/t42.gif.
			if(photoStickerFrame.getChildCount() > 0){
				 ExportGifTask task = new ExportGifTask();
					
					task.execute(new String[]{AppUtils.rootDir + "/p"+gifList.getItems().get(currentPosition).getId()+".gif"});	

			}else{
							
				
				if(new File(AppUtils.rootDir +"/" + gifItem.getId() + ".gif").exists()){
					
					 ExportGifTask task = new ExportGifTask();
					
					task.execute(new String[]{AppUtils.rootDir +"/" + gifItem.getId() + ".gif"});
					
					 
				}else{
					
					 ExportGifTask task = new ExportGifTask();
						
						task.execute(new String[]{AppUtils.tempDir + "/t" + gifItem.getId() + ".gif"});
					
					
					  
				}
				
					
				
			}
			
		
			break;	
			
		case R.id.buy_btn:
			
			  Intent i = new Intent(Intent.ACTION_VIEW);

		            // Opens the item's URL with ACTION_VIEW; restoreSelection shows the buy layout
		            // only when the item's flag equals "1".
		            i.setData(Uri.parse(gifItem.getUrl()));

		           startActivity(i);
			break;	
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_giffy);
		
		// The loader must exist before restoreSelection, which loads the thumbnail through it.
		imageLoader = new GifImageLoader(this);
		topBar = (LinearLayout)findViewById(R.id.top_bar);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		mainContainer = (LinearLayout)findViewById(R.id.main_container);
		
		gifView = (GifImageView)findViewById(R.id.gifimage);
		
	     screenSize = new ScreenSize(this);
	     
		 bottomBarHeight =(int)AppUtils.dpToPx(this,190);
	     
	     LinearLayout.LayoutParams bottomBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,bottomBarHeight);

		bottomBarParams.gravity = Gravity.BOTTOM;
		
		favoriteManager = new DatabaseHelper(this);
		
		// Native ad sized FULL_WIDTH by 190 dp, the same height bottomBarHeight is derived from,
		// and placed in ads_container.
		NativeExpressAdView mAdView = new NativeExpressAdView(this);

		mAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH,190));

		mAdView.setAdUnitId(AppUtils.getAdUnitThree());

		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		LinearLayout container = (LinearLayout)findViewById(R.id.ads_container);

		container.addView(mAdView);

		mAdView.loadAd(adRequestBuilder.build());

        
		shareButton = (Button)findViewById(R.id.share);
		cameraButton = (Button)findViewById(R.id.cam);
		favoriteToggle = (ToggleButton)findViewById(R.id.fav_icon);
		buyLayout = (RelativeLayout)findViewById(R.id.buy_relative); 
		buyButton = (Button)findViewById(R.id.buy_btn);
		pictureButton = (Button)findViewById(R.id.picture_btn);
		leftButton = (Button)findViewById(R.id.left_btn);
		rightButton = (Button)findViewById(R.id.right_btn);
		editButton = (Button)findViewById(R.id.edit_btn);
		backButton = (Button)findViewById(R.id.back_btn);
		
		photoStickerFrame = (FrameLayout)findViewById(R.id.framelayout);
		textStickerFrame = (FrameLayout)findViewById(R.id.framelayout1);
		
		titleText = (TextView)findViewById(R.id.title_txt);
		// Only these views get the activity as listener here; accept later wires the camera and
		// edit buttons and replaces the picture button's listener.
		favoriteToggle.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		pictureButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		
		
		topBar.setVisibility(View.VISIBLE);
				
		
		// Must run after every view and favoriteManager are assigned, since it fills the title,
		// buy layout and toggle and starts the gallery picker.
		restoreSelection(getIntent().getExtras());
		
		initAds();
		
	}

	/**
	 * Replaces any earlier text sticker: the frame is emptied first, so it holds at most one
	 * child, which ExportGifTask reads as child 0.
	 */
	private void addTextSticker(TextStickerInfo stickerInfo) {

		Bitmap result = renderTextBitmap(stickerInfo.getText(), stickerInfo.getColor());
		
		textStickerFrame.removeAllViews();
		
        StickerImageView stickerView = new StickerImageView(this);
		
		stickerView.setImageBitmap(result);
		
		textStickerFrame.addView(stickerView);
		
		stickerView.setText(stickerInfo.getText());
		
		stickerView.setColor(stickerInfo.getColor());
		
		// Sized to the rendered bitmap, so the sticker starts at the cropped text's own
		// dimensions.
		stickerView.setImageSize(result.getWidth(), result.getHeight());
	}




	/**
	 * Does nothing without extras. Otherwise the serialized list and position pick the item, and
	 * the gallery picker opens right away, before the thumbnail load starts.
	 */
	private void restoreSelection(Bundle extras) {
		
		boolean checked = true;
		if(extras!=null){
			
			adCounter = currentPosition = extras.getInt(ExtraKeys.POS_KEY);
			 
			gifList = (GifItemList) extras.getSerializable(ExtraKeys.GIF_MODEL_KEY);
			
			GifItem item = gifList.getItems().get(currentPosition);
			
			openGallery();
			
			imageLoader.load(item.getId(),gifView,progressBar, GifImageLoader.ImageType.THUMBNAIL);
			
			// The buy section appears only when the flag is exactly the string "1"; a null flag
			// hides it.
			buyLayout.setVisibility(item.getFlag() != null && item.getFlag().equals("1")?View.VISIBLE:View.GONE);
            
			if(item.getTitle() != null){
				
				titleText.setText(item.getTitle());
				
			}
						
			// A stored favorite leaves the toggle unchecked, since checked means not a favorite.
			if(favoriteManager.isFavorite(item)){
				
				checked = false;
			}
			
			favoriteToggle.setChecked(checked);

			
		}
		
		
	}
	
	

	 /**
	  * Public entry to the gallery picker, used by restoreSelection and by the picture button set
	  * up in accept.
	  */
	 public void openGallery() {
		  
		  launchGalleryPicker();
		 
		 }
	 
	 
	 
	/**
	 * Asks the camera app to write to <external storage>/<yyyyMMdd>_image.jpg under request code
	 * 1. onActivityResult rebuilds the name from the current date, so capture and result must fall
	 * on the same day to find the file.
	 */
	private void launchCamera() {
		 
		 String date = new SimpleDateFormat("yyyyMMdd").format( new Date());
		
		 final String fileName = date + "_image.jpg";

		 String fileTemplate = Environment.getExternalStorageDirectory() + File.separator + fileName;
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileTemplate)));
			startActivityForResult(cameraIntent, 1);
     }
	 
	 private void launchGalleryPicker(){
		 
		 // Request code 0; onActivityResult turns the returned content URI into a file path.
		 Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );

		 startActivityForResult(intent, 0);
	 }
	
		 
	 /**
	  * Routes the three request codes: 0 is the gallery pick, 1 the camera capture, 2 the text
	  * editor.
	  */
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  
		 switch(requestCode){
		 
		 case  0:
			 
		     try{
		    	 
		     // With no returned data the call throws into the catch below, and the pick is only
		     // printed.
		     Uri selectedImage = data.getData();
		    	
		     // The MediaStore DATA column holds the row's file path; reading it turns the content
		     // URI into a File that Ion can load.
		     String[] filePathColumn = {MediaStore.Images.Media.DATA};

		     Cursor cursor = getContentResolver().query(
		                       selectedImage, filePathColumn, null, null, null);
		     // The cursor is closed once the path is read, before a missing path can throw.
		     cursor.moveToFirst();

		     int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		     String picturePath = cursor.getString(columnIndex);
		     cursor.close();
		     
		     File file = new File(picturePath);
		     
		     loadPhotoFromFile(file);
		     
		     }catch(Exception e){
		     e.printStackTrace();
		     }
			 
			 
			 
			 break;
			 
		
		 
		 
		 // Request code 1 is the camera. Only a finished capture (-1, Activity.RESULT_OK) loads
		 // the date-named file.
		 case 1:
			 
			 String date = new SimpleDateFormat("yyyyMMdd").format( new Date());
				
			 final String fileName = date + "_image.jpg";
				
			
			 String fileTemplate = Environment.getExternalStorageDirectory() + File.separator + fileName;
			 
			 final File photo = new File( fileTemplate);

			 if(resultCode == RESULT_OK){
				 loadPhotoFromFile(photo);
			 }
			 break;
			 
			 
		 case 2:
			 
			 
			 // The editor's reply must carry CO_MODEL_KEY with a serialized TextStickerInfo; any
			 // other reply is ignored.
			 if(resultCode == RESULT_OK && data.getExtras().containsKey(ExtraKeys.CO_MODEL_KEY)){
				 // add text sticker to stcker container
				 
				 addTextSticker((TextStickerInfo)data.getSerializableExtra(ExtraKeys.CO_MODEL_KEY));
			 }
			 
			 break;
		 }
	 }

	/**
	 * Decodes the photo with Ion and applies it in a later callback; a null bitmap leaves the
	 * screen unchanged.
	 */
	private void loadPhotoFromFile(final File photo) {

		if(photo != null){

	    com.koushikdutta.ion.Ion.with(this).load(photo).withBitmap().asBitmap().setCallback(new com.koushikdutta.async.future.FutureCallback<Bitmap>() {
			
			@Override
            public void onCompleted(Exception e, Bitmap photoBitmap) {
				if(photoBitmap!= null){
			try{
				
				
			// Only one photo sticker is kept; removing the old one lets the export's getChildAt(0)
			// see the new photo.
			if(photoStickerFrame.getChildCount() > 0){
					
					photoStickerFrame.removeAllViews();
		
			}
			
			// The loader is recreated and reloads the current item with the TRANSPRENT image type
			// in place of the thumbnail.
			imageLoader= new GifImageLoader(GiffyDetailActivity.this);
					
			progressBar.setVisibility(View.VISIBLE);
			
			GifItem item = gifList.getItems().get(currentPosition);
			
			imageLoader.load(item.getId(),gifView,progressBar, GifImageLoader.ImageType.TRANSPRENT);
					
			StickerImageView stickerView = new StickerImageView(GiffyDetailActivity.this);
			
				// The file is kept on the sticker so the edit button can pass its path to
				// EditGifts.
				stickerView.setPath(photo);
				
				stickerView.setImageBitmap(photoBitmap);
				
				// Stored for ExportGifTask, which rescales the photo from these original
				// dimensions.
				photoWidth = photoBitmap.getWidth();
			
				
				photoHeight = photoBitmap.getHeight();
				
			
			 float scaleValue;
			 
			// Photos narrower than the screen fit the frame height, wider ones the screen width.
			// On a 1080-wide screen, a 2160x1440 photo gets 1080/2160 = 0.5 and shows at 1080x720.
			// An 800x600 photo in a 900-high frame gets 900/600 = 1.5 and shows at 1200x900.
			if(screenSize.getScreenWidth()  > photoWidth){
								
				scaleValue = (photoStickerFrame.getHeight() * 1.0f / photoHeight * 1.0f);
								
			 }else{
				 
				scaleValue =  screenSize.getScreenWidth() * 1.0f  / photoWidth * 1.0f ;
			}

				stickerView.setImageSize((int)(photoBitmap.getWidth() * scaleValue), (int)(photoBitmap.getHeight() * scaleValue));
			
			photoStickerFrame.addView(stickerView);
			stickerView.setControlItemsHidden(true);
				
	    
		}catch(Exception e1){
			
			Log.d("t_amo",e1+"");
		}
		}
		}
			
		});
		
		
		
	}
		

	}

	/**
	 * Draws multi-line text at 50 px into a screen-wide bitmap as tall as textStickerFrame, then
	 * crops it to the used area. The frame must already have a nonzero height, because
	 * createBitmap rejects a zero size.
	 */
	private Bitmap renderTextBitmap(String text, int color) {
		 
		 Bitmap bitmap = Bitmap.createBitmap(screenSize.getScreenWidth(),textStickerFrame.getHeight(), Bitmap.Config.ARGB_4444);
	        Canvas canvas = new Canvas(bitmap);
	         Paint paint = new Paint(); 
	         paint.setTextSize(50);
	         paint.setColor(color); 
	         
	         Rect bounds = new Rect();
	         paint.getTextBounds(text, 0, text.length(), bounds);
	         int y = 20;
	         // The bold typeface is set only on this paint; measureText measures with a plain
	         // paint of the same size.
	         paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	         int  maxWidth = 0;
	         String[] lines = text.split("\n");
	         
	         for(String item:lines){
	        	 
	        	 Rect r = measureText(item);
	        	 
	        	 // maxWidth only grows when a line is wider than the current, already padded
	        	 // value, and each time it gains 50 dp. At density 2 with line widths 100 and 200
	        	 // px: 0 < 100 gives 100 + 100 = 200, then 200 < 200 is false, so 200 stays.
	        	 if(maxWidth < r.width()){
	        		  
	        		maxWidth = (int)(r.width() + AppUtils.dpToPx(this, 50));
	        	 }
	        	 
	         }
	         
	         String[] linesToDraw = text.split("\n");
	         
	         // each line is centered horizontally within the widest line
	         for(String item:linesToDraw){
	        	 
	        	 Rect r = measureText(item);
		        	
		        	// With maxWidth 200, a 100 px line starts at x = 50.
		        	int lineX = (int)Math.abs((maxWidth - r.width()) * 0.5);
			        	
		             // The baseline sits |top| below y, so the tallest glyph reaches y. With top
		             // -36: the first baseline is 56 and y becomes 76, the second baseline is 112
		             // and y becomes 132, which becomes the cropped height.
		             canvas.drawText(item, lineX, Math.abs(r.top) + y, paint);
		             
		              y += Math.abs(r.top) + 20;
		                	              
	        	 
	         }
	         

	         // The crop is kept inside the full bitmap: text wider than the screen or taller than
	         // the frame is cut off at its edge.
	         bitmap =  Bitmap.createBitmap(bitmap,0,0,Math.min(maxWidth,bitmap.getWidth()),Math.min(y,bitmap.getHeight()));
	         
	        
		return bitmap;
	}


	/**
	 * Only onPageSelected reacts to the pager; scrolling needs no work.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		
	}

	/**
	 * Brings currentPosition, the buy section, the title and the toggle in line with the new item,
	 * then decides on the interstitial.
	 */
	@Override
	public void onPageSelected(int position) {
		currentPosition = position;
		
		GifItem item = gifList.getItems().get(position);

		buyLayout.setVisibility(item.getFlag() != null && item.getFlag().equals("1")?View.VISIBLE:View.GONE);
		
		// A null title leaves the previous item's title on screen.
		if(item.getTitle() != null){
			titleText.setText(item.getTitle());
		}
		
		boolean checked = true;
		
		if(favoriteManager.isFavorite(item)){
			checked = false;
		}
		favoriteToggle.setChecked(checked);
		
		
		// show the interstitial after several page changes, then load a new one
		if(adCounter > 5 && interstitialAd != null && interstitialAd.isLoaded()){
				
				adCounter = 0;
				
				interstitialAd.show();
				
				initAds();
			
		}else{
			
			adCounter ++;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Bounds at text size 50 with a default paint; top is negative above the baseline, which
	 * renderTextBitmap turns positive with Math.abs.
	 */
	private Rect measureText(String text){
		Paint  paint= new Paint();
		 paint.setTextSize(50);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		
		return bounds;
	}
	

	 /**
	  * Raw AsyncTask whose overrides cast and forward to buildGif, updateProgress and shareGif.
	  * params[0] is the source GIF path, progress values are Integer percents, and the result is
	  * the output path or null.
	  */
	 private class ExportGifTask extends AsyncTask{

			 SegmentProgressDialog progressDialog;
		 	ProgressListener progressListener;
		 	
		 	
		 	
		 	/**
		 	 * Composes each frame from the photo layer, the scaled GIF frame, the text overlay and
		 	 * an asset image, encodes them into memory, then writes the bytes to external storage.
		 	 */
		 	protected String buildGif(String... params){
		 		
		 		ByteArrayOutputStream  bos = new ByteArrayOutputStream();
			     GifEncoder encoder = new GifEncoder();
			    
			     try {
			            pl.droidsonroids.gif.GifDrawable sourceGif = new pl.droidsonroids.gif.GifDrawable(new File(params[0]));
			            
			            int n = sourceGif.getNumberOfFrames();
			            
			            encoder.setRepeat(0);
			            
			            encoder.start(bos);
			            
			            Bitmap overlayBitmap = null;
			            
			            Bitmap stickerBitmap = null;
			            
			            Bitmap photoBitmap = null;
			            
			            // The text sticker is redrawn onto a screen-wide layer as tall as the text
			            // frame. It is offset by its view position plus a 20 dp margin, then
			            // scaled and rotated about its image rectangle's center.
			            if(textStickerFrame.getChildCount() > 0){
			            	 overlayBitmap =  Bitmap.createBitmap(screenSize.getScreenWidth(),textStickerFrame.getHeight(), Bitmap.Config.ARGB_4444);
						     StickerImageView stickerView = (StickerImageView)textStickerFrame.getChildAt(0);
			            	 Canvas canvas = new Canvas(overlayBitmap);
							 int margin = (int) AppUtils.dpToPx(GiffyDetailActivity.this, 20);
							 float x = stickerView.getX() + margin;
							 float y = stickerView.getY() + margin;
							 double rotation = stickerView.getRotation();
							 Rect bounds = stickerView.imageRect;
							 canvas.translate(x ,y);
							 canvas.scale(stickerView.scaleFactor, stickerView.scaleFactor);
							 canvas.rotate((float) rotation, bounds.centerX(), bounds.centerY());
							 canvas.drawBitmap(stickerView.getImageBitmap(), 0, 0, null);

			            }
			            
			            if(photoStickerFrame.getChildCount() > 0){
				              StickerImageView stickerImageView = (StickerImageView)photoStickerFrame.getChildAt(0);
							  // Half of 30 dp gives a 15 dp margin; the photo layer below also
							  // takes the text frame's height.
							  int margin = (int) (AppUtils.dpToPx(GiffyDetailActivity.this, 30) * 0.5);
							  float x = stickerImageView.getX() + margin;
							  float y = stickerImageView.getY() + margin;
							  Bitmap photoImage = stickerImageView.getImageBitmap();
						     photoBitmap =  Bitmap.createBitmap(screenSize.getScreenWidth(),textStickerFrame.getHeight(), Bitmap.Config.ARGB_4444);
						     
							 Canvas canvas = new Canvas(photoBitmap);
							 canvas.translate(x ,y);
							 
							 float scaleValue;
							
								// Same rule as loadPhotoFromFile, but with the sticker view's size
								// in place of the screen and frame; photoWidth and photoHeight
								// from the last load set the ratio.
								if(stickerImageView.getWidth() > photoWidth){
									 
									scaleValue = (stickerImageView.getHeight() * 1.0f / photoHeight * 1.0f);
								
								 }else{
									 
									scaleValue =  stickerImageView.getWidth() * 1.0f  / photoWidth * 1.0f ;
								}
							 
							 canvas.scale(scaleValue, scaleValue);
							 canvas.drawBitmap(photoImage, 0, 0, null);
			            }
			           
			            String path = "file:///android_asset/sample1.png";
						 
						 // A blocking get() is used here because doInBackground runs off the main
						 // thread; the asset is resized to the output frame size.
						 stickerBitmap = com.koushikdutta.ion.Ion.with(GiffyDetailActivity.this).load(path).withBitmap().resize(screenSize.getScreenWidth(), photoStickerFrame.getHeight()).asBitmap().get();
			            
			            // each frame: photo, gif frame, text overlay, then the asset image on top
			            for(int i=0;i <n;i++){
			            	
			            	Bitmap source = sourceGif.seekToFrameAndGet(i);
			            	
		        			// Every output frame is screen width by photoStickerFrame height, so
		        			// the layers drawn at 0,0 line up.
		        			Bitmap scaledFrame = Bitmap.createScaledBitmap(source, screenSize.getScreenWidth(), photoStickerFrame.getHeight(), false);
			            	Bitmap carrier = Bitmap.createBitmap(screenSize.getScreenWidth(), photoStickerFrame.getHeight(), Bitmap.Config.ARGB_4444);
				            // Each output frame keeps the source frame's duration.
				            encoder.setDelay(sourceGif.getFrameDuration(i));			            	
			            	
			            	Canvas canvas = new Canvas(carrier);
			            	 
			            	 if(photoBitmap != null){
			            	 
			            	      canvas.drawBitmap(photoBitmap, 0, 0, null);
			            	 }
			            	 
				             canvas.drawBitmap(scaledFrame, 0, 0, null);
				             
				             if(overlayBitmap != null){			            			
				            			canvas.drawBitmap(overlayBitmap, 0, 0, null);
				            			
				            		}  
				             
				             canvas.drawBitmap(stickerBitmap, 0, 0, null);
				             encoder.addFrame(carrier);
				             
				            // The shared layers are recycled only after the last frame is added,
				            // since every iteration draws them.
				            if(i +1 == n) {
				            	stickerBitmap.recycle();
				            	if(overlayBitmap != null){
				            		overlayBitmap.recycle();
				            	}
				            	if(photoBitmap !=null){
				            		photoBitmap.recycle();
				            	}
				            }
				            
				             scaledFrame.recycle();
				             carrier.recycle();
			            	
			            	// The percent is taken before this frame is counted: with 10 frames it
			            	// reports 0 through 90 in steps of 10, never 100.
			            	publishProgress(new Integer[]{(i * 100) / n});
			            }
			    
			            
			            encoder.finish();
			            
			            // Every export overwrites the same 1.gif on external storage. A failure
			            // returns null, so no stale or missing file is shared.
			            FileOutputStream  fos = new FileOutputStream(Environment.getExternalStorageDirectory() + "/1.gif");
			            
			            try {
			            	fos.write(bos.toByteArray());
			            } finally {
			            	fos.close();
			            }
			            
			            
			    } catch (Exception e) {
			            e.printStackTrace();
			            return null;
			    }
			     
			return Environment.getExternalStorageDirectory() +  "/1.gif";   
		}
		 	
		 	 /**
		 	  * Runs on the main thread through onPostExecute. It dismisses the progress dialog,
		 	  * then opens the share chooser with the file, or with null when buildGif failed.
		 	  */
		 	 protected void shareGif(String result){
		 		 
		 		 super.onPostExecute(result);
					
					if(progressDialog != null && progressDialog.isShowing()){
						
						progressDialog.dismiss();
						
						progressDialog.cancel();
						
					}
					
					if(result == null) {

						AppUtils.shareGifChooser(GiffyDetailActivity.this, null,getResources().getString(R.string.invite_body));

					    
					  }else{
						  
					    
					    AppUtils.shareGifChooser(GiffyDetailActivity.this, new File(result),getResources().getString(R.string.invite_body));
					    
					  }
		 	 }
		 
		 	 /**
		 	  * Passes the first published percent to the progress dialog, which onPreExecute
		 	  * installed as progressListener.
		 	  */
		 	 protected void updateProgress(Integer ... values){
		 		 
		 		 super.onProgressUpdate(values);
		 		
		 		 progressListener.onProgress(values[0]);		 		 
		 	 }


			@Override
			protected Object doInBackground(Object[] params) {

				return buildGif((String[])params);
			}


			@Override
			protected void onPostExecute(Object result) {
				
				shareGif((String)result);
			}


			/**
			 * Creates the dialog on the main thread before the background work. Touching outside
			 * does not dismiss it, so it stays until shareGif closes it.
			 */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				progressDialog  = new SegmentProgressDialog(GiffyDetailActivity.this);
				
				progressDialog.setCanceledOnTouchOutside(false);
				progressListener = progressDialog;
				progressDialog.show();
			}


			@Override
			protected void onProgressUpdate(Object[] values) {
				
				updateProgress((Integer[])values);
			}
		 	 
		 
		
	 }

	 

	    @Override
	    public void onStickerEvent() {

	    }

	    /**
	     * Callback with a file name: reveals the edit, picture and camera buttons and binds them,
	     * so editing is only reachable after this call.
	     */
	    @Override
	    public void accept(final String fileName) {

	    	 editButton.setVisibility(View.VISIBLE);
	    	 pictureButton.setVisibility(View.VISIBLE);
	    	 cameraButton.setVisibility(View.VISIBLE);
	    	 
	    	 cameraButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						launchCamera();
					}
				});
	    	 
           pictureButton.setOnClickListener(new View.OnClickListener() {

    		   @Override
    		   public void onClick(View v) {

    			 openGallery();

    		   }
    	   });

	       editButton.setOnClickListener(new View.OnClickListener() {
		         @Override
		         public void onClick(View v) {

	             // Request code 2; the editor gets the file name and, if a photo sticker exists,
	             // its path, and its reply is handled in onActivityResult.
	             Intent intent = new Intent(GiffyDetailActivity.this, EditGifts.class);
		         intent.putExtra(ExtraKeys.FILE_NAME_KEY,fileName);

		         if (photoStickerFrame.getChildCount() > 0) {
		                StickerImageView sticker = (StickerImageView)photoStickerFrame.getChildAt(0);
			            intent.putExtra(ExtraKeys.IMAGE_KEY,sticker.getPath().toString());
			
		        } 
			
	             startActivityForResult(intent, 2);
			
	        }
	    });
	    	

	    }
	    
	    /**
	     * Replaces interstitialAd with a new instance and starts loading it; onPageSelected shows
	     * it only once isLoaded is true.
	     */
	    private void initAds(){
	    	
	    	interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(AppUtils.getAdUnitTwo());
			
			AdRequest request = new AdRequest.Builder().build();
			 
			interstitialAd.loadAd(request);
			
	    	
	    }

	    

}
