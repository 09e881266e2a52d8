/*
 * Lets the user style a text layer over a GIF preview, then renders that text into a new GIF with
 * a bundled ffmpeg binary. The launching intent supplies the frame folder, an ffmpeg filter graph,
 * a card color index and layout flags, and the preview shows folderPath's f.gif. Toolbar buttons
 * swap the tool panel under the canvas through showPanel, which records the active tool in mode.
 * Saving takes a snapshot of the canvas bitmap, sets processing and starts renderGif on a worker
 * thread. On success finishWithResult returns folderPath with RESULT_OK and closes the activity;
 * on failure the toolbar comes back.
 */
package com.example.gifdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.obdero.utils.AppUtils;
import com.obdero.utils.Constants;
import com.obdero.utils.CustomImageView;
import com.obdero.utils.ScreenSize;
import com.obdero.utils.StorageDirs;
import com.obdero.utils.customview;
import com.jaldetia.Hi5GIF.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class Piceditor extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	Bundle extras;
	private LayoutInflater inflater;
	ScreenSize screen;
	/**
	 * Active tool panel: 0 color, 1 rotate and zoom, 2 text edit, 3 font. -1 means no tool is
	 * active, as after save has committed the text.
	 */
	int mode = -1;
	RelativeLayout customViewContainer;
	/**
	 * Set on the UI thread just before renderGif; the worker does nothing unless it is true, and
	 * finishWithResult clears it.
	 */
	boolean processing;
	ProgressDialog progressDialog;
	Thread workerThread;
	Bitmap bitmap;
	ProgressBar progressBar;
	GifImageView gifView;
	private int screenSize;
	private int itemSize;
	customview canvasView;
	SeekBar flipSeekBar;
	SeekBar zoomSeekBar;
	EditText editText;
	private RelativeLayout mainLayout;
	/**
	 * Frame folder from the intent. File names are appended without a separator, so the path must
	 * end with one.
	 */
	private String folderPath = "";
	/**
	 * Filter text from the intent, placed between [0:v] and [color] in every render.
	 */
	private String filterGraph = "";
	private static String appDir = StorageDirs.lazyListDir
			.getAbsolutePath();
	LinearLayout toolbar;
	ImageButton 
	saveButton;
	ImageButton fontButton;
	ImageButton resizeButton;
	ImageButton deleteButton;
	ImageButton editButton;
	ImageButton colorButton;

	/**
	 * Clears the container, inflates the panel for the given tool and adds it. The parameter
	 * shadows the field, hence this.mode. Each call builds new views and listeners, so the panel's
	 * controls start again from their layout defaults.
	 */
	private View showPanel(int mode) {
		customViewContainer.removeAllViews();
		View v=null;
		switch (mode) {
		case 0:
			this.mode = 0;
			v = inflater.inflate(R.layout.custom_color_gallery, null);
			LinearLayout colorRow = (LinearLayout) v
					.findViewById(R.id.linearLayout1);
			colorRow.removeAllViews();
			LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(
					itemSize, itemSize);
			colorParams.rightMargin = 10;
			colorParams.topMargin = 5;
			colorParams.bottomMargin = 5;

			// One square swatch per palette color, itemSize on each side; a tap sends that
			// swatch's color to the canvas.
			for (int i = 0; i < Constants.colorPalette.length; i++) {
				CustomImageView image = new CustomImageView(Piceditor.this,
						Constants.colorPalette[i]);
				image.setLayoutParams(colorParams);
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int newColor = ((CustomImageView) v).getColor();
						canvasView.setTextColor(newColor);

					}
				});

				colorRow.addView(image);

			}
			break;
		case 1:
			this.mode = 1;
			v = inflater.inflate(R.layout.custom_resize, null);
			flipSeekBar = (SeekBar) v.findViewById(R.id.flip);
			flipSeekBar.setOnSeekBarChangeListener(this);
			zoomSeekBar = (SeekBar) v.findViewById(R.id.zoom);
			zoomSeekBar.setOnSeekBarChangeListener(this);
			break;
		case 2:
			this.mode = 2;
			v = inflater.inflate(R.layout.custom_edit, null);
			editText = (EditText) v.findViewById(R.id.edittext);
			editText.setText(canvasView.getText());
			// Focus and a forced keyboard let typing start at once. Only the Done action commits
			// the text, and returning false leaves the editor's default handling in place.
			editText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v,int actionId, KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									canvasView.setText(editText.getText().toString());
								}
								return false;
							}
					});
			break;
		case 3:
			this.mode = 3;
			v = inflater.inflate(R.layout.custom_color_gallery, null);
			LinearLayout fontRow = (LinearLayout) v
					.findViewById(R.id.linearLayout1);
			fontRow.removeAllViews();
			LinearLayout.LayoutParams fontParams = new LinearLayout.LayoutParams(
					itemSize * 3, itemSize);
			fontParams.rightMargin = 10;
			fontParams.topMargin = 5;
			fontParams.bottomMargin = 5;

			for (int i = 0; i < Constants.fontFileNames.length; i++) {
				TextView text = new TextView(Piceditor.this);
				// The tag holds the font index, read back in the click handler to load the same
				// font file.
				text.setTag(i);
				text.setText("ABC");
				text.setGravity(Gravity.CENTER);
				text.setBackgroundResource(R.drawable.center_rect_light_black);
				text.setTextColor(Color.WHITE);
				text.setTypeface(AppUtils.loadTypeface(this,
						Constants.fontFileNames[i]));
				text.setTextSize(15.0f);
				text.setLayoutParams(fontParams);
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Typeface typeface = AppUtils.loadTypeface(
								Piceditor.this,
								Constants.fontFileNames[Integer.parseInt(v
										.getTag().toString())]);
						canvasView.setTypeface(typeface);
					}
				});
				fontRow.addView(text);
			}
			break;
		}
		customViewContainer.addView(v);
		return v;
	}

	private void initViews() {
		screen = new ScreenSize(this);
		screenSize = this.screen.getScreenWidth();
		// Buttons are a tenth of the width, with margins of (itemSize*4/6)*0.5 after integer
		// division. Width 720 gives 72 px buttons with 24 px on each side, 120 px per button, so
		// the six buttons fill the width.
		itemSize = screen.getScreenWidth() / 10;
		toolbar=(LinearLayout) findViewById(R.id.linearLayout1);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize,itemSize);
		params.rightMargin= (int) ((itemSize*4/6)*0.5f);
		params.leftMargin= (int) ((itemSize*4/6)*0.5f);
		
		inflater = LayoutInflater.from(this);
		customViewContainer=(RelativeLayout) findViewById(R.id.custom_view);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		canvasView=(customview) findViewById(R.id.cc);
		saveButton=(ImageButton) findViewById(R.id.savebtn);
		saveButton.setLayoutParams(params);
		saveButton.setOnClickListener(this);
		fontButton=(ImageButton) findViewById(R.id.fontbtn);
		fontButton.setLayoutParams(params);
		fontButton.setOnClickListener(this);
		resizeButton=(ImageButton) findViewById(R.id.resizebtn);
		resizeButton.setLayoutParams(params);
		resizeButton.setOnClickListener(this);	
		deleteButton=(ImageButton) findViewById(R.id.deletebtn);
		deleteButton.setLayoutParams(params);
		deleteButton.setOnClickListener(this);
		editButton=(ImageButton) findViewById(R.id.editbtn);
		editButton.setLayoutParams(params);
		editButton.setOnClickListener(this);
		colorButton=(ImageButton) findViewById(R.id.colorbtn);
		colorButton.setLayoutParams(params);
		colorButton.setOnClickListener(this);
		gifView=(GifImageView) findViewById(R.id.image);
		mainLayout=(RelativeLayout) findViewById(R.id.main_rl);	
		// Intent data is read after every view is bound, and the edit panel opens first so
		// editText exists before save uses it to hide the keyboard.
		loadIntentData();
		showPanel(2);
	}

	private void loadIntentData() {
		extras = getIntent().getExtras();
		// Without extras, filterGraph and folderPath stay empty strings and no preview loads.
		if (extras != null) {
			int index = extras.getInt(Constants.positionKey);
			if (extras.containsKey(Constants.resizeKey)) {
				// A true flag gives a square preview and false gives a 1.333 ratio: at width 720
				// that is 720x720 or 720x959.
				float ratio = extras.getBoolean(Constants.resizeKey) ? 1f : 1.333f;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenSize,(int) (screenSize * ratio));
				params.addRule(RelativeLayout.ABOVE, R.id.linearLayout1);
				mainLayout.setLayoutParams(params);
			}
			filterGraph = extras.getString(Constants.filterKey);
			folderPath = extras.getString(Constants.fileNameKey);
			// index % 9 wraps the position into the first nine entries of cardColors.
			gifView.setBackgroundColor(Constants.cardColors[index % 9]);
			runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					 ((DrawableTypeRequest) Glide.with(Piceditor.this).load(new File(folderPath+"f.gif")).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).asGif().toBytes().into(new SimpleTarget<byte[]>(720,1280) {
								@Override
								public void onResourceReady(
										byte[] resource,
										com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
									try {
										GifDrawable gif = new GifDrawable(resource);
										gifView.setImageDrawable(gif);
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
	 * Runs the render on a new thread kept in workerThread. The old f.gif is deleted first because
	 * the commands pass no -y to overwrite it. Frames are read as folderPath%d.png at the input
	 * rate stored under gifDurationKey, which defaults to 1.
	 */
	public void renderGif(final int param, final RenderCallback callback) {
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (processing) {
					try {

						File f = new File(folderPath + "f.gif");
						if (f.exists()) {
							f.delete();
						}
						FileOutputStream out = new FileOutputStream(appDir+"/overlay.png");
						// The canvas text is written to overlay.png as the third ffmpeg input; PNG
						// is lossless, so the quality value 100 has no effect.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						String packageName = getApplicationContext().getPackageName();
						String samplePath = StorageDirs.hi5gifDir.getAbsolutePath()+"/sample.png";
						String overlayPath =appDir+"/overlay.png";
						// filterGraph is spliced in as a filter on the frames.
						String filter="[0:v]"+filterGraph+"[color];[1:v]scale=130:-1[wat];[color][wat]overlay=main_w-overlay_w:main_h-overlay_h";
						// With camPosKey present, a rotated watermark variant scaled to 50 px wide
						// goes at the top, offsetKey pixels from the left when the flag is true or
						// from the right when it is false, and the frames are then transposed.
						// Otherwise sample.png at 130 px wide sits in the bottom-right corner. In
						// scale, -1 keeps the aspect ratio.
						if(extras.containsKey(Constants.camPosKey)) {
							String watPath="";
							int side=extras.getInt(Constants.widthKey);
							if(extras.getBoolean(Constants.camPosKey)){
							watPath=StorageDirs.hi5gifDir.getAbsolutePath()+"/"+"sample_270.png";
							filter="[0:v]"+filterGraph+"[color];[1:v]scale=50:-1[wat];[color][wat]overlay="+extras.getInt(Constants.offsetKey)+":0,transpose=3";
						 }else{
								watPath=StorageDirs.hi5gifDir.getAbsolutePath()+"/"+"sample_90.png";
							filter="[0:v]"+filterGraph+"[color];[1:v]scale=50:-1[wat];[color][wat]overlay=main_w-overlay_w-"+extras.getInt(Constants.offsetKey)+":0,transpose=1";
						}
						String cropFilter="";
						// The crop to side x side, with side from widthKey, applies only when
						// resizeKey is true and only in this branch.
						if(extras.getBoolean(Constants.resizeKey)){
							   cropFilter=",crop="+side+":"+side;
						}
						// The text layer, input 2, goes on last at 0:0 after any transpose and
						// crop, so it lines up with the final frame.
						String[] commands = { "/data/data/" + packageName + "/ffmpeg", "-loop",
								"0", "-r", ""+ extras.getFloat(Constants.gifDurationKey,1f), "-f",
								"image2", "-vcodec", "mjpeg", "-i", folderPath + "%d.png", "-i", watPath, "-i",overlayPath, 	
								"-filter_complex", filter+cropFilter +"[tmp];[tmp]overlay=0:0", folderPath + "f.gif" };
						 AppUtils.runFfmpeg(commands); 	
						 }else{
							 String[] commands = { "/data/data/" + packageName + "/ffmpeg", "-loop",
									 "0", "-r", ""+ extras.getFloat(Constants.gifDurationKey,1f), "-f",
										"image2", "-i", folderPath + "%d.png", "-i",samplePath, "-i",overlayPath, 	
										"-filter_complex", filter +"[tmp];[tmp]overlay=0:0", folderPath + "f.gif" };
								 AppUtils.runFfmpeg(commands); 	 
						 }
						 // Reached only when runFfmpeg returns without throwing.
						 finishWithResult(callback);
					} catch (Exception e) {
					 e.printStackTrace();
						// The render failed: the editor comes back, to save again or leave.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								toolbar.setVisibility(View.VISIBLE);
								AppUtils.showToast(Piceditor.this, "GIF creation failed");
							}
						});
					}
				}
			}
		});
		workerThread.start();
	}

	/**
	 * Carries nothing; only whether an instance is passed matters.
	 */
	private class RenderCallback {
	}

	/**
	 * Clears processing. With a callback it then dismisses the dialog on the UI thread, returns
	 * folderPath with RESULT_OK and finishes; with null it only clears the flag.
	 */
	public void finishWithResult(final RenderCallback callback) {
		if (workerThread != null) {
			processing = false;
		}
		if (callback != null) {
			Piceditor.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					Intent intent = new Intent();
					intent.putExtra(Constants.fileNameKey, folderPath);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.savebtn:
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
			// While editing, the first press only commits the text; the next press renders
			if(mode==2){
				// Blank or whitespace-only text keeps mode 2 and shows an error. Any other text
				// sets mode to -1, so the next press takes the render path.
				canvasView.setText(editText.getText().toString());
				if (canvasView.getText().trim().equalsIgnoreCase("")) {
					mode=2;
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle("Error");
					alertDialog.setMessage("Please enter some text here");
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					alertDialog.show();
					break;
				}
				mode=-1;
			}else{
				if (canvasView.getText().trim().equalsIgnoreCase("")) {
					AlertDialog alertDialog = new AlertDialog.Builder(this).create();
					alertDialog.setTitle("Error");
					alertDialog.setMessage("Please enter some text here");
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					alertDialog.show();
				} else {
					// The toolbar hides and the non-cancelable dialog stays up until the worker
					// finishes or fails.
					toolbar.setVisibility(View.GONE);
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getResources().getString(R.string.Creating));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setCancelable(false);
					progressDialog.show();
					processing = true;
					// The bitmap is taken here on the UI thread before the worker starts, so the
					// render uses the canvas as it stood at this press.
					bitmap = canvasView.getBitmap();
					renderGif(0, new RenderCallback());
				}
			}
			break;
		case R.id.editbtn:
			// Each tool button rebuilds its panel only when another tool is active, so pressing
			// the current tool again keeps its state.
			if (mode != 2)
				showPanel(2);
			break;
		case R.id.fontbtn:
			if (mode != 3)
				showPanel(3);
			break;
		case R.id.resizebtn:
			if (mode != 1)
				showPanel(1);
			break;
		case R.id.colorbtn:
			if (mode != 0)
				showPanel(0);
			break;
		case R.id.deletebtn:
			// Clears only the text; the open panel and mode stay as they are.
			canvasView.setText("");
			break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On rotation the stored width swaps to the other screen dimension. Button sizes and the
		// current tool's panel are then rebuilt from it; once save has committed the text no tool
		// is chosen (mode -1) and the shown panel stays.
		screenSize = (screenSize == screen.getScreenWidth()) ? screen.getScreenHeight(): screen.getScreenWidth();
		itemSize = screenSize / 10;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize,
				itemSize);
		params.rightMargin = (int) ((itemSize * 4 / 6) * 0.5f);
		params.leftMargin = (int) ((itemSize * 4 / 6) * 0.5f);
		saveButton.setLayoutParams(params);
		fontButton.setLayoutParams(params);
		resizeButton.setLayoutParams(params);
		deleteButton.setLayoutParams(params);
		editButton.setLayoutParams(params);
		colorButton.setLayoutParams(params);
		if (mode != -1)
			showPanel(mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picimage_dialog);
		initViews();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.flip:
			// Rotation runs backwards from 180: progress 0 gives 180 and progress 180 gives 0.
			canvasView.setTextRotation((180-progress));
			break;
		case R.id.zoom:
			// Progress 0 is raised to 1, so the scale never drops below 0.5; progress 4 gives 2.0.
			if (progress == 0)
				progress = 1;
			canvasView.setScale((progress) * 0.5f);
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
