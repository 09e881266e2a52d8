/*
 * Shows a borderless, fullscreen, transparent dialog with the save_image message and an invisible
 * image button, then closes itself after two seconds. A java.util.Timer fires on its own thread,
 * and the dismissal is posted back to the UI thread through the Activity. The context must
 * therefore be an Activity.
 */
package com.obdero.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.R;

import java.util.Timer;
import java.util.TimerTask;

public class TimedMessageDialog extends Dialog {

	TextView messageView;
	ImageButton hiddenButton;
	Context context;
	Timer timer;

	public TimedMessageDialog(Context context) {
		super(context);
		this.context=context;		
	}

	/**
	 * Called from onCreate after setContentView, because the lookups need the fav_dialog views.
	 */
	public void initViews(){

		messageView=(TextView)findViewById(R.id.text1);
		messageView.setPadding(5, 5, 5, 5);
		messageView.setText(context.getResources().getString(com.jaldetia.Hi5GIF.R.string.save_image));

		hiddenButton=(ImageButton)findViewById(com.jaldetia.Hi5GIF.R.id.image1);
		hiddenButton.setVisibility(View.INVISIBLE);

		// Closes the dialog on the UI thread once the two second delay has passed
		if(timer == null)
			timer = new Timer();
		// The first run comes after 2000 ms and repeats every 10 ms; the cancel inside the posted
		// runnable stops the repetition.
		timer.scheduleAtFixedRate(new TimerTask() {  
			public void run() {  
				// A context that is not an Activity fails this cast on the timer thread.
				Activity activity = (Activity)context;
				activity.runOnUiThread(new Runnable() { 
					public void run() {  

						timer.cancel();
						dismiss();  

					}  

				}); 
			}  
		}, 2000, 10 );
	}


	/**
	 * The window animation is set on the window's attributes before the content is set, and the
	 * views are initialised last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = this.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.windowAnimations =com.jaldetia.Hi5GIF.R.style.DialogAnimation;

		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(com.jaldetia.Hi5GIF.R.layout.fav_dialog);
		initViews();
		
	}
}
