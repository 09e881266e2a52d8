/*
 * Shows a short-lived dialog with a transparent background and the status bar hidden, saying an
 * item was added to or removed from favorites, with the matching icon. It closes itself about two
 * seconds after being created. onCreate sets up the window and content and then calls
 * initAndAutoDismiss, which fills the views and starts the timer, so the views exist before it
 * runs.
 */
package com.obdero.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.R;
import com.obdero.utils.ScreenSize;

import java.util.Timer;
import java.util.TimerTask;

public class FavoriteToastDialog extends Dialog{
    Context context;
    boolean isFavorite;
    TextView titleView;
    ImageButton favIcon;
    ScreenSize screenHelper;
    Timer timer;
    public FavoriteToastDialog(Context context,boolean isFavorite){
        super(context);
        this.context = context;
        this.isFavorite = isFavorite;
       
    }

    public void initAndAutoDismiss(){
        titleView = (TextView)findViewById(R.id.text1);
        titleView.setText(isFavorite? "Added to favorite    ":"Removed from favorite ");
        screenHelper = new ScreenSize(context);
        // The icon is a square one tenth of the screen width, e.g. 108 px on a 1080 px screen.
        int size = screenHelper.getScreenWidth()/10;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size,size);
        favIcon = (ImageButton)findViewById(com.jaldetia.Hi5GIF.R.id.image1);
        favIcon.setLayoutParams(params);
        favIcon.setBackgroundResource(isFavorite?com.jaldetia.Hi5GIF.R.drawable.fav:com.jaldetia.Hi5GIF.R.drawable.un_fav);
        if(timer == null){
            timer = new Timer();
        }
        // The task first runs after 2000 ms and posts to the UI thread because dismiss touches
        // views; the posted code cancels the timer so the 10 ms repeats stop. The context must be
        // an Activity for that cast.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timer.cancel();
                        dismiss();
                    }
                });
            }
        }, 2000L, 10L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = this.getWindow();
        window.getAttributes().windowAnimations = com.jaldetia.Hi5GIF.R.style.DialogAnimation;
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(com.jaldetia.Hi5GIF.R.layout.fav_dialog);
        initAndAutoDismiss();
    }
}
