/*
 * Shows a chosen GIF scaled to the screen width, optionally lays a photo from the intent over it
 * as a sticker, and lets the user type coloured text that goes back to the caller as a
 * TextStickerInfo. initViews loads the GIF through Glide, sizes the sticker frame from the GIF's
 * aspect ratio, then starts the photo load inside the GIF callback so it can reuse the computed
 * height. Editing ends through the done button, the back key, or the keyboard closing, which a
 * layout listener detects; each path reaches returnTextResult. onStickerEvent reopens the editor,
 * and the second done button leaves without returning text.
 */
package com.example.gifdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.knef.stickerview.StickerImageView;
import com.knef.stickerview.util.StickerListener;
import com.knef.stickerview.util.TextStickerInfo;
import com.obdero.utils.AppUtils;
import com.obdero.utils.Constants;
import com.obdero.utils.ExtraKeys;
import com.obdero.utils.ScreenSize;
import com.jaldetia.Hi5GIF.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class EditGifts extends Activity implements View.OnClickListener,StickerListener{
	FrameLayout topFrame;
	FrameLayout stickerFrame;
	GifImageView gifImage;
	String gifUrl;
	Button doneButton;
	EditText editText;
	Button secondDoneButton;
	float gifAspectRatio;
	int gifHeight;
	ScreenSize screenUtil;
	RadioGroup radioScroll;
	RelativeLayout editLayout;
	RelativeLayout secondLayout;
	boolean keyboardShown;
	/**
	 * Adds one round radio button per entry of Constants.roundColorIcons to the colour strip, each
	 * tinting the edit text with the colour at the same index of Constants.colorResIds, so that
	 * array needs at least as many entries.
	 */
	private void addColorButtons(){
		for(int i=0;i<Constants.roundColorIcons.length;i++){
			RadioButton radioButton = new RadioButton(this);
			// Each button is a square a tenth of the screen width, for example 108 by 108 px on a
			// 1080 px wide screen, plus a 10 px margin on every side.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(screenUtil.getScreenWidth()*.1f),(int)(screenUtil.getScreenWidth()*.1f));
			layoutParams.setMargins(10, 10, 10, 10);
			radioButton.setLayoutParams(layoutParams);
			radioButton.setBackgroundResource(Constants.roundColorIcons[i]);
			// Each listener keeps its own copy of the loop index, so button i always applies
			// colour i.
			final int pos = i;
	        radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				     editText.setTextColor(getResources().getColor(Constants.colorResIds[pos]));
				}
			});
	        radioScroll.addView(radioButton);	
		}
	}
	/**
	 * Closes the editor and keyboard; if any text was typed, returns it with the current text
	 * colour under CO_MODEL_KEY and finishes. With empty text nothing is returned and the activity
	 * stays open with the second done button showing.
	 */
	private void returnTextResult(){
		List<Character> chars = new ArrayList<Character>();
		String text  = editText.getText().toString();
		editLayout.setVisibility(View.GONE);
		secondDoneButton.setVisibility(View.VISIBLE);	
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    	if(text.length()!=0){
    		Layout layout = editText.getLayout();
          	float line = 0;
          	// Insert explicit line breaks where the layout wrapped the text
     		for (int i = 0; i < text.length(); i++) {
     			// Soft wraps exist only in the EditText layout, so each character's layout line is
     			// compared with the count of lines already emitted. A jump means the layout
     			// wrapped there, and a newline is written first so the sticker keeps the same line
     			// breaks.
     			int currLine = layout.getLineForOffset(i);
     		    if (text.charAt(i) == '\n') {
     		       line++;
     		       chars.add('\n');
     		    } else {
     		       if (line < currLine) {
     		    	  line = currLine;
     		    	  chars.add('\n');
     		       }
     		       chars.add(text.charAt(i));
     		    }
     	     }
     		String textResult = android.text.TextUtils.join("", chars);
     		TextStickerInfo stickerInfo = new TextStickerInfo();
     		stickerInfo.setColor(editText.getCurrentTextColor());
     		stickerInfo.setText(textResult);
     		// The launching intent is sent back as the result, so its original extras travel back
     		// along with the sticker info.
     		Intent giffyResultIntent = getIntent();
     		giffyResultIntent.putExtra(ExtraKeys.CO_MODEL_KEY, stickerInfo);
     		setResult(RESULT_OK,giffyResultIntent);
     		finish();
    	}	
	}
	/**
	 * Binds the views, adds a native ad, starts the GIF load and wires the listeners. The
	 * launching intent's extras must hold FILE_NAME_KEY and may hold IMAGE_KEY.
	 */
	void initViews(){
		AppUtils.initStorageDirs(this);
		screenUtil = new ScreenSize(this);
		editText = (EditText)findViewById(R.id.edittext);
		editText.setTextSize(AppUtils.pxToSp(this, 50));
		secondLayout =(RelativeLayout)findViewById(R.id.scondlayout);
		radioScroll =(RadioGroup) findViewById(R.id.radio_scroll);
		editLayout = (RelativeLayout)findViewById(R.id.edit_layout);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
		doneButton = (Button) findViewById(R.id.done);
		NativeExpressAdView mAdView = new NativeExpressAdView(this);
		mAdView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 190));
		mAdView.setAdUnitId(AppUtils.getAdUnitThree());
		AdRequest adRequest = new AdRequest.Builder().build();
		LinearLayout adLay = (LinearLayout) findViewById(R.id.ads_container);
		adLay.addView(mAdView);
		mAdView.loadAd(adRequest);
		secondDoneButton  = (Button) findViewById(R.id.done1);
		doneButton.setOnClickListener(this);
		secondDoneButton.setOnClickListener(this);
		topFrame = (FrameLayout) findViewById(R.id.framelayout);
		stickerFrame =(FrameLayout) findViewById(R.id.framelayout1);
		gifImage = (GifImageView) findViewById(R.id.gifimage);
		final Bundle extras = getIntent().getExtras();
	    gifUrl = extras.getString(ExtraKeys.FILE_NAME_KEY);
		Glide.with(this)
		.load(gifUrl)
		.asGif()
		.toBytes()
		.into(new com.bumptech.glide.request.target.SimpleTarget<byte []>() {
          @Override
          public void onResourceReady(byte []  resource, com.bumptech.glide.request.animation.GlideAnimation<? super byte []> glideAnimation) {
        	  try {
        		  GifDrawable gifDrawable = new GifDrawable(resource);
                  gifImage.setImageDrawable(gifDrawable);
                  // Height over width of the GIF; for example a 400 wide, 300 high GIF gives 0.75,
                  // and on a 1080 px wide screen gifHeight is 810.
                  gifAspectRatio = (float)gifDrawable.getIntrinsicHeight()/gifDrawable.getIntrinsicWidth();
                  gifHeight = (int) (screenUtil.getScreenWidth()*gifAspectRatio);
                  RelativeLayout.LayoutParams gifImageLayoutParams = new RelativeLayout.LayoutParams(screenUtil.getScreenWidth(), gifHeight);
                  FrameLayout.LayoutParams frameLayoutparams = new FrameLayout.LayoutParams(screenUtil.getScreenWidth(), gifHeight);
                  // The sticker area takes the GIF's displayed size so overlays line up with the
                  // image.
                  secondLayout.setLayoutParams(gifImageLayoutParams);
                  // The photo sticker is loaded only after the GIF size is known, because it is
                  // resized to the same width and height.
                  if(extras.containsKey(ExtraKeys.IMAGE_KEY)){
                	  com.koushikdutta.ion.builder.Builders.Any.B photoLoad = com.koushikdutta.ion.Ion.with(EditGifts.this).load(new File(extras.getString(ExtraKeys.IMAGE_KEY)));
                	  photoLoad.withBitmap().resize(screenUtil.getScreenWidth(),gifHeight).asBitmap().setCallback(new com.koushikdutta.async.future.FutureCallback<Bitmap>() {
						@Override
						public void onCompleted( Exception e,  Bitmap image) {
							StickerImageView stickerImageView = new StickerImageView(EditGifts.this);
							stickerImageView.setImageBitmap(image);
							stickerImageView.setImageSize(screenUtil.getScreenWidth(),gifHeight);
		            		stickerFrame.addView(stickerImageView);
		            		// The photo is placed with its sticker controls hidden.
		            		stickerImageView.setControlItemsHidden(true);
						}
                	  });
                	  
                  }
       	      } catch (Exception e) {
                  // A GIF that cannot be decoded is only logged; the sticker area keeps its layout
                  // size and no photo load starts.
                  e.printStackTrace();
               }     
          }
		});
		addColorButtons();
		// Runs on every layout pass of the edit area to follow the keyboard: once it has been seen
		// open, a later pass with it closed ends editing like the back key.
		editLayout.getViewTreeObserver().addOnGlobalLayoutListener(	new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// A large height difference means the soft keyboard is showing
				int heightDiff = editLayout.getRootView().getHeight()-editLayout.getHeight();
	            // A root-to-layout height gap of more than 150 px is taken as the keyboard being
	            // open.
	            if (heightDiff > 150) { 
	                keyboardShown = true;
	            } else if(keyboardShown) {
	            	EditGifts.this.onBackPressed();
	            }
			}
		});
	}
	/**
	 * Called from the sticker view; hides the second done button, shows the editor again and
	 * forces the keyboard open for the text field.
	 */
	@Override
	public void onStickerEvent() {
		secondDoneButton.setVisibility(View.GONE);
		editLayout.setVisibility(View.VISIBLE);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText,InputMethodManager.SHOW_FORCED);
	}
	@Override
	public void onBackPressed() {
		// While the editor is visible, back saves the text instead of leaving. The flag is cleared
		// first so the keyboard closing does not trigger this path again.
		if(editLayout.getVisibility()==View.VISIBLE){
			keyboardShown = false;
			returnTextResult();
		}
		else 
			super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		   case R.id.done:
			   // Same result as the back key: text is returned if present.
			   returnTextResult();
		   break;
		   // shown once done left no text: back to the detail without a sticker
		   case R.id.done1:
			   finish();
		   break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_gifts);
		// initViews runs after setContentView because every view lookup needs the inflated layout.
		initViews();
	}
}
