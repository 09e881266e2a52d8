/*
 * Shows a circular progress bar in a title-less, transparent dialog and updates it through
 * ProgressListener, drawing the number as gray text of size 30.
 */
package com.obdero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;

import com.obdero.model.ProgressListener;
import com.jaldetia.Hi5GIF.R;
import com.jaldetia.progressviews.CircleProgressBar;

public class SegmentProgressDialog extends Dialog implements ProgressListener{
    Context context;
    CircleProgressBar progressBar;

    public SegmentProgressDialog(Context context){
        super(context);
        this.context = context;
    }

    @Override
    public void onProgress(int progress) {
        // progressBar is assigned only in onCreate, so onProgress must not run before the dialog
        // has been created.
        progressBar.setProgress(progress);
        progressBar.setText("" + progress,30, Color.GRAY);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        progressBar = (CircleProgressBar)findViewById(R.id.segment_bar);
        progressBar.setCircleViewPadding(2);
        progressBar.setRoundEdgeProgress(true);
        // Starts at 1 rather than 0, with matching text, until the first onProgress call.
        progressBar.setProgress(1.0f);
        progressBar.setText("1",30, Color.GRAY);

    }
}
