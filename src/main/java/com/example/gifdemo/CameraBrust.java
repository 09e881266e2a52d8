/*
 * Turns a short burst of camera preview frames into an animated GIF and lets the user restyle,
 * edit, share or save it, with an in-app purchase that hides the banner ad. onResume opens a
 * camera into a fresh preview surface. The video or camera button starts preview callbacks, and
 * onFrame writes one numbered frame file every 500 ms until its limit, then sets fps and runs
 * GifEncodeTask, which calls a bundled ffmpeg and shows the result. Filter changes re-encode
 * through startEncoding and startEncodeThread, which read the shared frameIndex, fps, speedFactor,
 * filterString, hasEditedGif, toggle states and preview size.
 */
package com.example.gifdemo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalnobex.Group;
import com.dalnobex.IabHelper;
import com.dalnobex.IabResult;
import com.dalnobex.Registry;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.obdero.dialog.SharePickerDialog;
import com.obdero.dialog.TimedMessageDialog;
import com.obdero.model.ViewConfig;
import com.obdero.utils.AppUtils;
import com.obdero.utils.Constants;
import com.obdero.utils.MySurfaceView;
import com.obdero.utils.PunchholeCustomImageView;
import com.obdero.utils.RoundBoradImageView;
import com.obdero.utils.ScreenSize;
import com.obdero.utils.StorageDirs;
import com.jaldetia.Hi5GIF.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The activity is its own listener for clicks, the seek bar, billing setup and purchase results,
 * the share dialog and preview events.
 */
public class CameraBrust extends FragmentActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnIabSetupFinishedListener, SharePickerDialog.ShareListener, MySurfaceView.PreviewListener {

    /**
     * Toggles are assigned in initViews. The flip and resize checked states steer the watermark,
     * rotation, overlay offset and crop in both encoders, and flash drives torch mode.
     */
    private static ToggleButton flashButton;
    private static ToggleButton resizeButton;
    private static ToggleButton flipButton;
    private static ToggleButton videoButton;
    /**
     * Divisors of the screen width for icon sizes and their side margins. With a 1080 px width,
     * 1080 / 9 = 120 px icons and (3 * 120 / 6) * 0.5 = 30 px on each side.
     */
    private static int iconDivisor = 9;
    private static int marginDivisor = 6;
    private static int smallIconDivisor = 9;
    private static int spacingDivisor = 5;
    /**
     * Frame images and f.gif live here. It is read once when the class loads, and it is the same
     * directory that deleteFramesFrom scans.
     */
    private static String outputDir = StorageDirs.lazyListDir.getAbsolutePath();
    /**
     * Frame mode keeps frames 1 to 5; burst mode stops before frame 26 or after 5 seconds,
     * whichever comes first.
     */
    private static int frameLimit = 5;
    private static int maxFrameCount = 26;
    private AdView adView;
    private RelativeLayout customViewContainer;
    private LayoutInflater inflater;
    private SeekBar speedBar;
    private String packageName;
    private ImageButton closeButton;
    private ImageButton camCloseButton;
    private ImageButton shareButton;
    private ImageButton saveButton;
    private ImageButton paintButton;
    private ImageButton speedButton;
    private ImageButton filterButton;
    private ImageButton camButton;
    /**
     * Index of the highlighted color swatch. It starts at 0, so tapping the first swatch before
     * any other does nothing.
     */
    private int selectedFilterIndex;
    /**
     * Frame count of the decoded GIF. It stays 0 until the first encode finishes, and onClick
     * refuses the filter and speed panels while it is 0.
     */
    private int gifFrameCount;
    private GifImageView gifView;
    private IabHelper billingHelper;
    private boolean adsRemoved;
    private TextView counterText;
    private LinearLayout regularBar;
    private LinearLayout cameraBar;
    /**
     * Preview size reported by onPreviewSizeSet. onFrame wraps the NV21 buffer with these
     * dimensions, and the encoders derive frame size and crop from them.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Set once the editor returns OK. From then on startEncodeThread adds overlay.png as a third
     * ffmpeg input.
     */
    private boolean hasEditedGif;
    private PunchholeCustomImageView punchLayer;
    /**
     * True for the camera button's 5-frame mode, false for the time-boxed burst started by the
     * video button.
     */
    private boolean frameCaptureMode;
    private int screenWidth;
    MySurfaceView surfaceView;
    FrameLayout previewContainer;
    ScreenSize screenHelper;
    RelativeLayout mainLayout;
    Thread worker;
    ProgressDialog progressDialog;
    ProgressDialog loadingDialog = null;
    /**
     * Next frame number to write. It starts at 1, so files are 1.png, 2.png, ... for the %d.png
     * input pattern; after capture it is one past the last frame.
     */
    private int frameIndex = 1;
    /**
     * Playback multiplier: it multiplies fps into the ffmpeg -r value and sets the GifDrawable
     * speed.
     */
    private float speedFactor = 1.0F;
    /**
     * Neutral eq filter with every gamma at 1. A color swatch replaces only the three channel
     * gammas.
     */
    private String filterString = "eq=contrast=1:brightness=0:saturation=1:gamma=1:gamma_r=1:gamma_g=1:gamma_b=1:gamma_weight=1";
    private GifDrawable gifDrawable = null;
    public boolean purchaseBusy = false;
    /**
     * Toggled between 0 and 1 by switchCamera; onResume reopens whichever id is current.
     */
    private int cameraId = 0;
    private int cameraCount = 0;
    /**
     * startTime is set by the video button and bounds the 5 s burst. lastFrameTime throttles
     * onFrame to one handled frame per 500 ms.
     */
    private long startTime = 0L;
    private long lastFrameTime = 0L;
    /**
     * Capture rate, computed in onFrame as frameIndex / 5 in integer math; multiplied by
     * speedFactor it becomes the ffmpeg input rate.
     */
    private int fps = 0;

    /**
     * All view lookups, billing setup and ad loading happen in initViews before onResume adds the
     * camera surface, which needs previewContainer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_layout);

        this.initViews();
    }

    /**
     * Replaces the content of customViewContainer with the color filter gallery (0) or the speed
     * slider (1).
     */
    private void showPanel(int panelType) {
        View view = null;
        customViewContainer.removeAllViews();

        View panel;
        switch (panelType) {
            case 0:
                panel = inflater.inflate(R.layout.custom_filter_gallery, null);

                final LinearLayout colorContainer = (LinearLayout) panel.findViewById(R.id.linearLayout1);
                ImageButton closeView = (ImageButton) panel.findViewById(R.id.closebtn);
                closeView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        customViewContainer.removeAllViews();
                    }
                });

                colorContainer.removeAllViews();
                // Each swatch is a square one seventh of the screen wide, e.g. 1080 / 7 = 154 px,
                // with small right and vertical margins.
                LayoutParams colorLayoutParams = new LayoutParams(screenWidth / 7, screenWidth / 7);
                colorLayoutParams.rightMargin = 10;
                colorLayoutParams.topMargin = 5;
                colorLayoutParams.bottomMargin = 5;

                // Holds the swatches by index so a click can recolor both the new and the previous
                // selection. It is rebuilt each time the panel opens.
                final ArrayList<RoundBoradImageView> colorViews = new ArrayList<>();
                for (int i = 0; i < Constants.colorRatios.length; ++i) {
                    RoundBoradImageView colorIcon = new RoundBoradImageView(CameraBrust.this, Constants.filterIcons[i]);
                    colorIcon.setLayoutParams(colorLayoutParams);
                    // The tag carries the swatch index, which the click handler reads back.
                    colorIcon.setTag(i);
                    colorIcon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View clickedIcon) {
                            int colorIndex = Integer.parseInt(clickedIcon.getTag().toString());
                            if (selectedFilterIndex != colorIndex) {
                                // Each entry splits on ':' into red, green and blue gammas. An
                                // entry such as 1.2:1:0.8 would give gamma_r=1.2, gamma_g=1 and
                                // gamma_b=0.8, with every other eq setting neutral.
                                String colorRatio = Constants.colorRatios[colorIndex];
                                String[] ratioValues = colorRatio.split(":");
                                filterString = "eq=contrast=1:brightness=0:saturation=1:gamma=1:gamma_r=" + ratioValues[0] + ":gamma_g=" + ratioValues[1] + ":gamma_b=" + ratioValues[2] + ":gamma_weight=1";
                                colorViews.get(colorIndex).setPaint(Color.RED);
                                // Re-encodes the captured frames with the new filterString on a
                                // worker thread. The highlight swap below runs without waiting for
                                // it.
                                startEncoding(false, false, false);
                                if (selectedFilterIndex != -1) {
                                    colorViews.get(selectedFilterIndex).setPaint(Color.WHITE);
                                }

                                selectedFilterIndex = colorIndex;
                            }

                        }
                    });
                    colorViews.add(colorIcon);
                    colorContainer.addView(colorIcon);
                }

                view = panel;
                break;
            case 1:
                panel = inflater.inflate(R.layout.custom_speed, null);
                // The seek bar reports back through onStopTrackingTouch, so the speed changes only
                // when the user lets go.
                speedBar = (SeekBar) panel.findViewById(R.id.speed);
                speedBar.setOnSeekBarChangeListener(this);
                view = panel;
                break;
            default:
                break;
        }

        customViewContainer.addView(view);
    }

    /**
     * Shows either the capture controls or the editing controls, never both.
     */
    private void setCameraBarVisible(boolean visible) {
        if (visible) {
            cameraBar.setVisibility(View.VISIBLE);
            regularBar.setVisibility(View.GONE);
        } else {
            cameraBar.setVisibility(View.GONE);
            regularBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Removes frame files numbered lastIndex, lastIndex + 1, ... until the first missing number,
     * so frames left by an earlier, longer capture do not join the %d.png sequence. Example: a
     * previous run left 1 to 12 and this run wrote 1 to 6, so frameIndex is 7 and 7.png to 12.png
     * are deleted.
     */
    private void deleteFramesFrom(int lastIndex) {
        if (StorageDirs.lazyListDir.isDirectory()) {
            while (new File(StorageDirs.lazyListDir + "/" + lastIndex + ".png").exists()) {
                new File(StorageDirs.lazyListDir, lastIndex + ".png").delete();
                ++lastIndex;
            }

        }
    }

    /**
     * Sets the punch-hole layer's ratio to 1.333 when flipped is true and to 1.0 otherwise;
     * onClick passes the inverse of the resize toggle.
     */
    private void applyPunchholeRatio(boolean flipped) {
        float ratio = flipped ? 1.333F : 1.0F;
        punchLayer.setHoleRatio(ratio, screenWidth);
    }

    /**
     * Needs at least two cameras; otherwise only a toast appears. The current camera is stopped
     * and released before the other id is opened, and the same surface view is reinitialized and
     * re-added.
     */
    private void switchCamera() {

        if (cameraCount < 2) {
            AppUtils.showToast(this, "Rear camera not found!!");
        } else {

            surfaceView.camera.stopPreview();
            surfaceView.camera.release();
            previewContainer.removeAllViews();
            if (cameraId == 0) {
                cameraId = 1;
            } else {
                cameraId = 0;
            }
            // Camera.open throws RuntimeException when the camera cannot be opened. The exception
            // is swallowed, and null reaches initialize.
            Camera cam = null;
            try {
                cam = Camera.open(cameraId);
            } catch (RuntimeException ex) {
            }
            surfaceView.initialize(this, cam);
            previewContainer.addView(surfaceView);

        }
    }

    /**
     * Applies at once to a GIF already on screen. The stored value also feeds the next encode's
     * frame rate and the share and editor settings.
     */
    public void setSpeedFactor(float speedFactor) {
        this.speedFactor = speedFactor;
        if (gifDrawable != null) {
            gifDrawable.setSpeed(speedFactor);
        }
    }

    @Override
    public void onPreviewSizeSet(int w, int h) {
        previewHeight = h;
        previewWidth = w;
    }

    /**
     * Runs when billing setup ends. On success it starts an asynchronous inventory query answered
     * by inventoryListener and clears purchaseBusy.
     */
    @Override
    public void onIabSetupFinished(final IabResult result) {
        if (result.isSuccess() && billingHelper != null) {
            Log.d("CameraDemo", "Setup successful. Querying inventory.");
            billingHelper.queryInventoryAsync(true, Constants.purchasedProductIds, inventoryListener);
            purchaseBusy = false;
        }
    }

    /**
     * Response 7 and a successful no-ads purchase both store the flag and call onResume, which
     * re-reads the flag and hides the banner. Failures and rejected purchases only clear
     * purchaseBusy. A null billingHelper, set by onDestroy, means the result is ignored.
     */
    @Override
    public void onIabPurchaseFinished(final IabResult result, final Group info) {

        if (billingHelper == null) {
            return;
        }

        // 7: item already owned
        if (result.getResponse() == 7) {
            AppUtils.setPreferenceFlag(this);
            onResume();
            purchaseBusy = false;
        } else if (result.isFailure()) {
            purchaseBusy = false;
        } else if (!acceptPurchase(info)) {
            purchaseBusy = false;
        } else if (info.getSku().equals(Constants.noAdsProductId)) {
            AppUtils.setPreferenceFlag(this);
            onResume();
            purchaseBusy = false;
        }
    }

    /**
     * Shows the blocking progress dialog and starts the worker thread. The dialog is closed by
     * showGifPreview or by the worker's failure path.
     */
    public void startEncoding(Boolean save, boolean share, boolean paint) {
        progressDialog.show();
        CameraBrust.this.startEncodeThread();
    }

    /**
     * Handles preview frames, at most one per 500 ms. While capture is allowed, it writes the
     * frame and advances frameIndex. On the first handled tick where capture is not allowed, it
     * stops the preview, turns the flash off, switches to the editing bar and starts
     * GifEncodeTask. Burst example: frames land about every 500 ms, so after 5 s frameIndex is
     * near 11 and fps = 11 / 5 = 2.
     */
    @Override
    public void onFrame(byte[] buffer, Camera camera) {

        long elapsedTime = SystemClock.elapsedRealtime() - startTime;
        boolean capture = false;
        if (frameCaptureMode) {
            // Frame mode allows frames 1 to frameLimit, that is 1 to 5.
            capture = frameIndex < frameLimit + 1;
        } else {
            // Burst mode stops at 5 s or once frame 25 is written, whichever comes first.
            if ((elapsedTime < 5000L) && (frameIndex < maxFrameCount)) {
                capture = true;
            }
        }

        // Frames arriving within 500 ms of the last handled one are dropped entirely, including
        // the stop check in the else branch.
        if (SystemClock.elapsedRealtime() - lastFrameTime >= 500L) {

            lastFrameTime = SystemClock.elapsedRealtime();

            if (capture) {

                if (frameCaptureMode) {
                    // Frame mode forces speed 4, so with fps = 6 / 5 = 1 the GIF plays at -r 4.0.
                    speedFactor = 4F;
                    counterText.setText("Frame: " + frameIndex);
                } else {
                    // Counts whole seconds from 1: 2300 ms elapsed shows Second :3.
                    counterText.setText(String.format("Second :%d", elapsedTime / 1000L + 1L));
                }

                Rect r = new Rect(0, 0, previewWidth, previewHeight);
                // The preview buffer is NV21. It is JPEG-compressed at quality 100 into a file
                // named N.png, which is why the encoders read it with the mjpeg codec.
                YuvImage newYuvImg = new YuvImage(buffer, ImageFormat.NV21, previewWidth, previewHeight, null);
                File frameFile = new File(outputDir, frameIndex + ".png");
                try {
                    OutputStream stream = new FileOutputStream(frameFile);
                    newYuvImg.compressToJpeg(r, 100, stream);
                    stream.flush();
                    stream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Advanced after each write attempt. Its final value is one past the last frame,
                // and it is used for fps and for stale-frame cleanup.
                ++frameIndex;
            } else {
                // Clearing the callback first stops further onFrame calls before the preview is
                // stopped and hidden.
                surfaceView.camera.setPreviewCallback(null);
                surfaceView.camera.stopPreview();
                surfaceView.setVisibility(View.GONE);

                if (flashButton.isChecked()) {
                    surfaceView.parameters.setFlashMode("off");
                    flashButton.setChecked(false);
                }

                flashButton.setEnabled(false);
                resizeButton.setVisibility(View.GONE);
                // Flash mode changes only take effect once the parameters are written back to the
                // camera.
                surfaceView.camera.setParameters(surfaceView.parameters);
                counterText.setVisibility(View.GONE);
                setCameraBarVisible(false);
                camButton.setEnabled(false);
                // Integer division gives frames per the nominal 5 s window, e.g. frameIndex 11
                // gives 2.
                fps = frameIndex / 5;

                // Runs ffmpeg off the UI thread. The empty array is not read by the task.
                new CameraBrust.GifEncodeTask().execute(new byte[0][]);
            }

            surfaceView.camera.addCallbackBuffer(buffer);
        }
    }

    /**
     * Shutter and raw callbacks only log.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            Log.d("CameraDemo", "onShutter'd");
        }
    };

    Camera.PictureCallback rawPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d("CameraDemo", "onPictureTaken - raw");
        }
    };

    /**
     * Stops the preview and hands the JPEG bytes to CaptureFinishTask. Its background step ignores
     * the bytes, and its completion switches the UI to editing.
     */
    Camera.PictureCallback jpegPictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            surfaceView.camera.stopPreview();
            new CameraBrust.CaptureFinishTask().execute(new byte[][]{data});
        }
    };

    /**
     * Looks up the no-ads product in the fetched inventory and, if it is there, consumes it
     * through acceptPurchase. purchaseBusy is cleared on any successful query while billingHelper
     * is still set.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Registry inventory) {
            Log.d("CameraDemo", "Query inventory finished.");
            if (billingHelper != null && !result.isFailure()) {
                Log.d("CameraDemo", "Query inventory was successful.");
                Group premiumPurchase = inventory.getGroup(Constants.noAdsProductId);
                inventory.hasGroup(Constants.noAdsProductId);
                boolean accepted = false;
                if (premiumPurchase != null) {
                    accepted = acceptPurchase(premiumPurchase);
                }

                if (accepted) {
                }

                purchaseBusy = false;
            }
        }
    };

    /**
     * Consumes the purchase and returns true regardless of its contents.
     */
    boolean acceptPurchase(Group info) {
        info.consume();
        return true;
    }

    public void initViews() {
        regularBar = (LinearLayout) this.findViewById(R.id.regular_bar);
        cameraBar = (LinearLayout) this.findViewById(R.id.camera_bar);
        setCameraBarVisible(true);
        // Billing setup is asynchronous; onIabSetupFinished receives its result.
        this.billingHelper = new IabHelper(this, Constants.licenseKey);
        this.billingHelper.enableDebugLogging(true);
        this.billingHelper.startSetup(this);
        // Shared non-cancelable dialog, shown by startEncoding while a re-encode runs.
        progressDialog = new ProgressDialog(CameraBrust.this);
        progressDialog.setMessage(this.getResources().getString(R.string.downloading));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        inflater = LayoutInflater.from(this);
        // The package name locates the bundled ffmpeg binary under the app's data directory.
        packageName = this.getApplicationContext().getPackageName();
        punchLayer = (PunchholeCustomImageView) this.findViewById(R.id.punch_layer);
        previewContainer = (FrameLayout) this.findViewById(R.id.preview);
        screenHelper = new ScreenSize(this);
        mainLayout = (RelativeLayout) this.findViewById(R.id.main_rl);
        customViewContainer = (RelativeLayout) this.findViewById(R.id.custom_view);
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AppUtils.getAdUnitOne());
        // Requests from the emulator are marked as test devices.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        this.adView.loadAd(adRequest);
        LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.ads);
        adContainer.addView(this.adView);
        counterText = (TextView) this.findViewById(R.id.text_couter);
        gifView = (GifImageView) this.findViewById(R.id.gif_image);
        screenWidth = screenHelper.getScreenWidth();
        // The main area is a 3:4 box as wide as the screen: 1080 px wide gives (int)(1080 *
        // 1.3333) = 1439 px tall. The same height caps MySurfaceView's picture and preview sizes.
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(screenWidth, (int) (screenWidth * 1.3333F));
        MySurfaceView.pictureLimit = MySurfaceView.previewLimit = (int) (screenWidth * 1.3333F);
        mainLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mainLayout.setLayoutParams(mainLayoutParams);
        punchLayer.setHoleRatio(1.333F, screenWidth);
        // The integer division happens before the 0.5 factor: 1080 / 9 = 120 px icons, and (3 *
        // 120 / 6) * 0.5 = 30 px per side.
        int width = this.screenWidth / iconDivisor;
        LayoutParams layoutParams = new LayoutParams(width, width);
        layoutParams.rightMargin = (int) ((3 * width / marginDivisor) * 0.5F);
        layoutParams.leftMargin = (int) ((3 * width / marginDivisor) * 0.5F);
        layoutParams.gravity = Gravity.CENTER;
        // Small icons use spacingDivisor, so 120 px icons get (3 * 120 / 5) * 0.5 = 36 px per
        // side. The camera button is 1080 / 6 = 180 px with 54 px per side.
        int smallIconWidth = this.screenWidth / smallIconDivisor;
        LayoutParams smallLayoutParams = new LayoutParams(smallIconWidth, smallIconWidth);
        smallLayoutParams.rightMargin = (int) ((3 * smallIconWidth / spacingDivisor) * 0.5F);
        smallLayoutParams.leftMargin = (int) ((3 * smallIconWidth / spacingDivisor) * 0.5F);
        smallLayoutParams.gravity = Gravity.CENTER;
        int cameraIconWidth = this.screenWidth / 6;
        LayoutParams cameraLayoutParams = new LayoutParams(cameraIconWidth, cameraIconWidth);
        cameraLayoutParams.rightMargin = (int) ((3 * cameraIconWidth / spacingDivisor) * 0.5F);
        cameraLayoutParams.leftMargin = (int) ((3 * cameraIconWidth / spacingDivisor) * 0.5F);
        cameraLayoutParams.gravity = Gravity.CENTER;
        videoButton = (ToggleButton) this.findViewById(R.id.video_button);
        videoButton.setLayoutParams(smallLayoutParams);
        videoButton.setOnClickListener(this);

        camButton = (ImageButton) this.findViewById(R.id.cam);
        camButton.setLayoutParams(cameraLayoutParams);
        camButton.setOnClickListener(this);

        flashButton = (ToggleButton) this.findViewById(R.id.flash);
        flashButton.setLayoutParams(smallLayoutParams);
        flashButton.setOnClickListener(this);

        flipButton = (ToggleButton) this.findViewById(R.id.flip_cam);
        flipButton.setLayoutParams(smallLayoutParams);
        flipButton.setOnClickListener(this);

        camCloseButton = (ImageButton) this.findViewById(R.id.cam_closebtn);
        camCloseButton.setLayoutParams(smallLayoutParams);
        camCloseButton.setOnClickListener(this);

        // The resize toggle sits in the top-right corner of its RelativeLayout at normal icon
        // size.
        RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(width, width);
        topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        resizeButton = (ToggleButton) this.findViewById(R.id.resize);
        resizeButton.setLayoutParams(topLayoutParams);
        resizeButton.setOnClickListener(this);

        filterButton = (ImageButton) this.findViewById(R.id.filterbtn);
        filterButton.setLayoutParams(layoutParams);
        filterButton.setOnClickListener(this);

        speedButton = (ImageButton) this.findViewById(R.id.speedbtn);
        speedButton.setLayoutParams(layoutParams);
        speedButton.setOnClickListener(this);

        closeButton = (ImageButton) this.findViewById(R.id.closebtn);
        closeButton.setLayoutParams(layoutParams);
        closeButton.setOnClickListener(this);

        paintButton = (ImageButton) this.findViewById(R.id.paintbtn);
        paintButton.setLayoutParams(layoutParams);
        paintButton.setOnClickListener(this);

        shareButton = (ImageButton) this.findViewById(R.id.sharebtn);
        shareButton.setLayoutParams(layoutParams);
        shareButton.setOnClickListener(this);

        saveButton = (ImageButton) this.findViewById(R.id.savebtn);
        saveButton.setLayoutParams(layoutParams);
        saveButton.setOnClickListener(this);
    }

    /**
     * Called from the worker thread, so the dialog and view changes are posted to the UI thread.
     * The GIF is read straight from f.gif, with no cache involved.
     */
    public void showGifPreview() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                try {
                    gifDrawable = new GifDrawable(new File(outputDir + "/f.gif"));
                    gifView.setImageDrawable(gifDrawable);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Rebuilds f.gif from the saved frames with the current color filter, speed, flip, resize and
     * any editor overlay. Unlike GifEncodeTask, it applies filterString first. Any exception,
     * including one from running ffmpeg, ends in a toast on the UI thread.
     */
    public void startEncodeThread() {

        worker = new Thread(new Runnable() {
            public void run() {

                try {
                    // Old outputs are deleted first. ffmpeg is not given -y, so an existing f.gif
                    // would not be replaced.
                    File fgif = new File(outputDir + "/f.gif");
                    if (fgif.exists()) {
                        fgif.delete();
                    }

                    File fmp4gif = new File(outputDir + "/f.mp4");
                    if (fmp4gif.exists()) {
                        fmp4gif.delete();
                    }

                    // The flip toggle picks the watermark file: sample_270 when flipped, sample_90
                    // otherwise.
                    String watermarkPath =
                            StorageDirs.hi5gifDir.getAbsolutePath() + "/" + (flipButton.isChecked() ? "sample_270.png" : "sample_90.png");
                    // frameSize is the smaller preview side when cropping to a square and the
                    // larger one otherwise; computeOffset turns it into the watermark's x
                    // distance.
                    int min = previewHeight > previewWidth ? previewWidth : previewHeight;
                    int frameSize = 0;
                    if (resizeButton.isChecked()) {
                        frameSize = min;
                    } else {
                        frameSize = previewHeight > previewWidth ? previewHeight : previewWidth;
                    }

                    // Input 0 (the frames) gets the eq filter as [color]. Input 1 (the watermark)
                    // is scaled to 50 px wide, keeping its aspect, as [wat] and laid at y 0, at
                    // the offset from the left when flipped or from the right otherwise. The frame
                    // is then turned 90 degrees clockwise, with an added vertical flip when
                    // flipped (transpose 3 versus 1), and cropped to a centered min x min square
                    // if resize is on.
                    String filterGraph = new StringBuilder().append(flipButton.isChecked() ? "[0:v]" + filterString +
                            " [color];[1:v]scale=50:-1[wat];[color][wat]overlay=" + punchLayer.computeOffset(frameSize) + ":0,transpose=3" :
                            "[0:v]" + filterString + "[color];[1:v]scale=50:-1[wat];[color][wat]overlay=main_w-overlay_w-" +
                                    punchLayer.computeOffset(frameSize) + ":0,transpose=1").
                            append(resizeButton.isChecked() ? ",crop=" + min + ":" + min : "").toString();
                    String[] frameCommand;
                    if (hasEditedGif) {
                        // With an edited GIF, overlay.png is a third input placed at 0:0 over the
                        // filtered result, and setpts=1*PTS leaves timestamps unchanged. -r is fps
                        // * speedFactor, e.g. 2 * 1.0 gives 2.0 frames per second.
                        frameCommand = new String[]{"/data/data/" + packageName + "/ffmpeg", "-loop", "0", "-r", "" + fps * speedFactor,
                                "-f", "image2", "-vcodec", "mjpeg", "-i", outputDir + "/%d.png", "-i", watermarkPath, "-i",
                                outputDir + "/overlay.png", "-filter_complex", filterGraph + "[tmp];[tmp]overlay=0:0,setpts=1*PTS",
                                outputDir + "/f.gif"};
                    } else {
                        frameCommand =
                                new String[]{"/data/data/" + packageName + "/ffmpeg", "-loop", "0", "-r", "" + fps * speedFactor,
                                        "-f", "image2", "-vcodec", "mjpeg", "-i", outputDir + "/%d.png", "-i", watermarkPath,
                                        "-filter_complex", filterGraph + ",setpts=1*PTS", outputDir + "/f.gif"};
                    }
                    // Blocks this worker thread until ffmpeg finishes; the preview is loaded only
                    // afterwards.
                    AppUtils.runFfmpeg(frameCommand);
                    showGifPreview();
                } catch (Exception e) {
                    // a toast needs the main thread's looper
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(CameraBrust.this, "Image loading failed", 5000).show();
                        }
                    });
                    e.printStackTrace();
                }

            }
        });
        worker.start();
    }

    /**
     * purchaseBusy prevents a second purchase flow while one is pending; the purchase, setup or
     * inventory callbacks clear it. The flow uses request code 5 and reports to
     * onIabPurchaseFinished.
     */
    @Override
    public void onRemoveAds() {
        if (!this.purchaseBusy) {
            this.purchaseBusy = true;
            this.billingHelper.launchPurchaseFlow(this, Constants.noAdsProductId, 5, this, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
        }

    }

    /**
     * An OK result from the editor marks the GIF as edited and reloads f.gif from the directory
     * the editor returned. The result is then offered to the billing helper.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.editorRequestCode && resultCode == RESULT_OK) {

            hasEditedGif = true;
            // Glide bypasses its disk and memory caches, so the rewritten f.gif, which keeps the
            // same name, is read fresh. It is decoded as raw bytes into a GifDrawable at the
            // current speed.
            runOnUiThread(new Runnable() {
                public void run() {

                    ((DrawableTypeRequest) Glide.with(CameraBrust.this)
                            .load(new File(data.getStringExtra(Constants.fileNameKey) + "f.gif"))
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                            .asGif().toBytes().into(new SimpleTarget<byte[]>(720, 1280) {
                        public void onResourceReady(byte[] bytes, GlideAnimation glideAnimation) {

                            try {
                                gifDrawable = new GifDrawable(bytes);
                                gifDrawable.setSpeed(speedFactor);
                                gifView.setImageDrawable(gifDrawable);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            });
        } else if (billingHelper == null) {
            return;
        }


        // The billing helper handles results from its purchase flow; results it does not handle go
        // to the superclass.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("imagechild", "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * min and max are computed up front because share and the editor both need the square size and
     * the offset base, derived exactly as in the encoders.
     */
    @Override
    public void onClick(View v) {

        int min = previewHeight > previewWidth ? previewWidth : previewHeight;
        int max = 0;
        if (resizeButton.isChecked()) {
            max = min;
        } else {
            max = previewHeight > previewWidth ? previewHeight : previewWidth;
        }
        switch (v.getId()) {
            case R.id.speedbtn:
                // gifFrameCount is set only after the first GIF loads, so the panels cannot open
                // before there are frames to re-encode.
                if (gifFrameCount > 0) {
                    showPanel(1);
                } else {
                    AppUtils.showToast(this, "first create gif");
                }
                break;

            case R.id.filterbtn:
                if (gifFrameCount > 0) {
                    showPanel(0);
                } else {
                    AppUtils.showToast(this, "first create gif");
                }
                break;
            case R.id.closebtn:
            case R.id.cam_closebtn:
                finish();
                break;
            case R.id.sharebtn:
                // Packs the same parameters the encoders use: rate fps * speedFactor, flip,
                // offset, crop size, edit state and filter.
                ViewConfig config = new ViewConfig();
                config.setFrameRate(fps * speedFactor);
                config.setFlipped(flipButton.isChecked());
                config.setOffset(punchLayer.computeOffset(max));
                config.setResized(resizeButton.isChecked());
                config.setImagePath(outputDir + "/");
                config.setScreenSize(min);
                config.setEdited(hasEditedGif);
                config.setFilter(filterString + ",");
                SharePickerDialog dialog = new SharePickerDialog(this, config);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;
            case R.id.savebtn:

                // Copies f.gif into the public folder and broadcasts a media scan for the copy so
                // the media store picks it up.
                AppUtils.copyFile(outputDir, "/f.gif", StorageDirs.hi5gifDir.getAbsolutePath());
                File src = new File(StorageDirs.hi5gifDir.getAbsolutePath() + "/f.gif");
                Uri contentUri = Uri.fromFile(src);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(contentUri);
                    this.sendBroadcast(mediaScanIntent);
                } else {
                    this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri));
                }

                TimedMessageDialog messageDialog = new TimedMessageDialog(this);
                messageDialog.show();
                break;
            case R.id.paintbtn:
                // Sends the editor the current encoding parameters and the frame directory. Its OK
                // result comes back to onActivityResult under editorRequestCode.
                Intent intent = new Intent(this, Piceditor.class)
                        .putExtra(Constants.filterKey, filterString)
                        .putExtra(Constants.widthKey, min)
                        .putExtra(Constants.resizeKey, resizeButton.isChecked())
                        .putExtra(Constants.camPosKey, flipButton.isChecked())
                        .putExtra(Constants.offsetKey, punchLayer.computeOffset(max))
                        .putExtra(Constants.gifDurationKey, fps * speedFactor)
                        .putExtra(Constants.fileNameKey, outputDir + "/")
                        .putExtra(Constants.positionKey, 0);
                startActivityForResult(intent, Constants.editorRequestCode);

                break;
            case R.id.resize:
                // Resize on gives ratio 1.0 and off gives 1.333, the same 3:4 proportion as the
                // main area.
                boolean isChecked = resizeButton.isChecked();
                applyPunchholeRatio(!isChecked);
                break;

            case R.id.cam:
                // Starts the 5-frame mode. The button is disabled so it cannot restart capture,
                // and from then on preview frames are handled in onFrame.
                camButton.setEnabled(false);
                frameCaptureMode = true;
                surfaceView.camera.setPreviewCallback(surfaceView);
                break;

            case R.id.flip_cam:
                switchCamera();
                break;

            case R.id.video_button:
                videoButton.setEnabled(false);
                // Burst mode: startTime anchors the 5 s window that onFrame checks.
                startTime = SystemClock.elapsedRealtime();
                surfaceView.camera.setPreviewCallback(surfaceView);
                break;
            case R.id.flash:
                // Only on devices with a flash: checked means a continuous torch and unchecked
                // means off, and the change is written back to the camera.
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    ToggleButton flashBtn = (ToggleButton) v;
                    if (flashBtn.isChecked()) {
                        surfaceView.parameters.setFlashMode("torch");
                    } else {
                        surfaceView.parameters.setFlashMode("off");
                    }
                    surfaceView.camera.setParameters(surfaceView.parameters);
                }
                break;
        }

    }

    /**
     * First encode after capture. onPreExecute shows a loading dialog, doInBackground runs ffmpeg
     * on the frames, and onPostExecute loads the result into the view.
     */
    class GifEncodeTask extends AsyncTask<byte[], String, String> {

        protected String buildGifInBackground(byte[]... output) {
            // Drops stale frames beyond this capture before ffmpeg reads the %d.png sequence.
            deleteFramesFrom(frameIndex);
            File fgif = new File(outputDir + "/f.gif");

            if (fgif.exists()) {
                fgif.delete();
            }

            File fmp4gif = new File(outputDir + "/f.mp4");
            if (fmp4gif.exists()) {
                fmp4gif.delete();
            }

            String watermarkPath =
                    StorageDirs.hi5gifDir.getAbsolutePath() + "/" + (flipButton.isChecked() ? "sample_270.png" : "sample_90.png");
            int min = previewHeight > previewWidth ? previewWidth : previewHeight;
            int frameSize = 0;
            if (resizeButton.isChecked()) {
                frameSize = min;
            } else {
                frameSize = previewHeight > previewWidth ? previewHeight : previewWidth;
            }

            // Same watermark, rotation and crop as the worker's graph, but without the color
            // filter or the editor overlay.
            String filterGraph = new StringBuilder().append(flipButton.isChecked() ? "[1:v]scale=50:-1[wat];[0:v][wat]overlay=" +
                    punchLayer.computeOffset(frameSize) + ":0,transpose=3,setpts=1*PTS" : "[1:v]scale=50:-1[wat];[0:v][wat]overlay=main_w-overlay_w-" +
                    punchLayer.computeOffset(frameSize) + ":0,transpose=1,setpts=1*PTS").
                    append(resizeButton.isChecked() ? ",crop=" + min + ":" + min : "").toString();
            String[] gifCommand = new String[]{"/data/data/" + packageName + "/ffmpeg", "-loop", "0", "-r", "" + fps * speedFactor,
                    "-f", "image2", "-vcodec", "mjpeg", "-i", outputDir + "/%d.png", "-i", watermarkPath, "-filter_complex",
                    filterGraph, outputDir + "/f.gif"};
            // Runs on the AsyncTask's background thread; the returned null is passed on to
            // onGifBuilt.
            AppUtils.runFfmpeg(gifCommand);

            return null;
        }

        /**
         * Already runs on the UI thread, so the posted runnable executes promptly. It loads f.gif
         * through Glide with caching off, releases the camera now that capture is over, and
         * records the frame count that unlocks the filter and speed panels.
         */
        protected void onGifBuilt(String result) {
            super.onPostExecute(result);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ((DrawableTypeRequest) Glide.with(CameraBrust.this).
                            load(new File(outputDir + "/f.gif")).
                            diskCacheStrategy(DiskCacheStrategy.NONE).
                            skipMemoryCache(true))
                            .asGif().toBytes().
                            into(new SimpleTarget<byte[]>(720, 1280) {
                        public void onResourceReady(byte[] bytes, GlideAnimation glideAnimation) {

                            if (surfaceView.camera != null) {
                                try {
                                    // stop previewing live video
                                    surfaceView.camera.setPreviewCallback(null);
                                    // Setting the field to null lets onPause skip a second
                                    // release.
                                    surfaceView.camera.release();
                                    surfaceView.camera = null;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            try {

                                gifDrawable = new GifDrawable(bytes);
                                gifFrameCount = gifDrawable.getNumberOfFrames();
                                gifView.setImageDrawable(gifDrawable);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }

                    });
                }
            });

        }

        protected String doInBackground(byte[]... params) {
            return buildGifInBackground(params);
        }

        protected void onPostExecute(String result) {
            onGifBuilt(result);
        }

        /**
         * Shows a non-cancelable loading dialog before the background encode starts; onGifBuilt
         * dismisses it.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new ProgressDialog(CameraBrust.this);
            loadingDialog.setMessage("Loading..");
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    /**
     * The background step does nothing. On completion the task turns the flash off and disables
     * it, disables the camera button, hides the counter and switches to the editing bar.
     */
    class CaptureFinishTask extends AsyncTask<byte[], String, String> {
        CaptureFinishTask() {
        }

        protected String prepareCapture(byte[]... input) {
            return null;
        }

        @SuppressLint({"NewApi"})
        protected void onCaptureFinished(String result) {
            super.onPostExecute(result);

            if (flashButton.isChecked()) {
                surfaceView.parameters.setFlashMode("off");
                flashButton.setChecked(false);
            }

            flashButton.setEnabled(false);
            surfaceView.camera.setParameters(surfaceView.parameters);
            counterText.setVisibility(View.GONE);
            setCameraBarVisible(false);
            camButton.setEnabled(false);
        }

        protected String doInBackground(byte[]... params) {
            return prepareCapture(params);
        }

        @SuppressLint({"NewApi"})
        protected void onPostExecute(String result) {
            onCaptureFinished(result);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Progress 0 maps to half speed, and any other value is used as the multiplier, e.g. 3 plays
     * three times as fast.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        setSpeedFactor((seekBar.getProgress() == 0) ? 0.5F : seekBar.getProgress());
    }

    /**
     * Stops and releases the camera and removes the surface view. onResume builds a new view and
     * reopens the camera, so the two must stay paired.
     */
    @Override
    public void onPause() {

        super.onPause();
        if (surfaceView.camera != null) {
            try {
                // stop previewing live video
                surfaceView.camera.stopPreview();

                // this line of code will release the camera service to other apps
                surfaceView.camera.setPreviewCallback(null);
                surfaceView.camera.release();
                surfaceView.camera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        previewContainer.removeView(surfaceView);
    }

    /**
     * Recomputes button sizes for the new orientation. If screenWidth equals the helper's width it
     * becomes the helper's height, otherwise the helper's width, so successive calls alternate.
     * The small icons are sized from the helper's width directly, not from screenWidth.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenWidth = (screenWidth == screenHelper.getScreenWidth()) ? screenHelper.getScreenHeight() : screenHelper.getScreenWidth();
        int width = this.screenWidth / iconDivisor;
        LayoutParams layoutParams = new LayoutParams(width, width);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.rightMargin = (int) ((3 * width / marginDivisor) * 0.5F);
        layoutParams.leftMargin = (int) ((3 * width / marginDivisor) * 0.5F);
        int cameraIconWidth = this.screenWidth / 6;
        LayoutParams cameraLayoutParams = new LayoutParams(cameraIconWidth, cameraIconWidth);
        cameraLayoutParams.rightMargin = (int) ((3 * cameraIconWidth / spacingDivisor) * 0.5F);
        cameraLayoutParams.leftMargin = (int) ((3 * cameraIconWidth / spacingDivisor) * 0.5F);
        cameraLayoutParams.gravity = Gravity.CENTER;
        camButton.setLayoutParams(cameraLayoutParams);
        filterButton.setLayoutParams(layoutParams);
        speedButton.setLayoutParams(layoutParams);
        closeButton.setLayoutParams(layoutParams);
        paintButton.setLayoutParams(layoutParams);
        shareButton.setLayoutParams(layoutParams);
        saveButton.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(width, width);
        topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        resizeButton.setLayoutParams(topLayoutParams);

        int smallIconWidth = this.screenHelper.getScreenWidth() / smallIconDivisor;
        LayoutParams smallLayoutParams = new LayoutParams(smallIconWidth, smallIconWidth);
        smallLayoutParams.rightMargin = (int) ((3 * smallIconWidth / spacingDivisor) * 0.5F);
        smallLayoutParams.leftMargin = (int) ((3 * smallIconWidth / spacingDivisor) * 0.5F);
        smallLayoutParams.gravity = Gravity.CENTER;
        videoButton.setLayoutParams(smallLayoutParams);
        flashButton.setLayoutParams(smallLayoutParams);
        flipButton.setLayoutParams(smallLayoutParams);
        camCloseButton.setLayoutParams(smallLayoutParams);
    }

    /**
     * Hides the banner when the no-ads flag is stored. It then opens the camera with the current
     * cameraId on a new surface view and reads cameraCount for switchCamera.
     */
    @Override
    public void onResume() {

        super.onResume();

        adsRemoved = AppUtils.getPreferenceFlag(this);
        if (adsRemoved) {
            if (adView.getVisibility() == View.VISIBLE) {
                adView.setVisibility(View.GONE);
            }

        }

        surfaceView = new MySurfaceView(this);
        Camera cam = null;
        try {
            // A failed open is swallowed, and initialize receives null.
            cam = Camera.open(cameraId);
        } catch (RuntimeException ex) {
        }
        cameraCount = Camera.getNumberOfCameras();
        surfaceView.initialize(this, cam);
        previewContainer.addView(surfaceView);
    }

    /**
     * Disposing and nulling billingHelper makes the later billing callbacks return early, since
     * they check it for null.
     */
    @Override
    public void onDestroy() {
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
        super.onDestroy();
    }
}
