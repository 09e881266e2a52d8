/*
 * Full-screen pager that shows the images of a serialized ImageListResponse, starting at the index
 * passed in the launching intent, with a toolbar whose save, share, paint, filter and speed
 * actions are handed to the ImageviewDetailFragment of the current page. onCreate sets the layout
 * and then calls initViews, which finds the views, builds the pager, loads a banner and an
 * interstitial, and starts billing setup. The page-change callback keeps currentPosition, the page
 * label, the favorite toggle and an ad counter in step. A remove-ads purchase stores a preference
 * flag, and onResume reads it to stop loading interstitials and hide the banner.
 */
package com.example.gifdemo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.tornerio.ndk.AWS;
import com.example.gifgrid.ImagePagerAdapter;
import com.example.gifgrid.LazyImageAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dalnobex.Group;
import com.dalnobex.IabHelper;
import com.dalnobex.IabResult;
import com.dalnobex.Registry;
import com.obdero.dialog.FavoriteToastDialog;
import com.obdero.dialog.SharePickerDialog;
import com.obdero.fragment.ImageviewDetailFragment;
import com.obdero.model.ImageInfo;
import com.obdero.model.ImageListResponse;
import com.obdero.utils.AppUtils;
import com.obdero.utils.Constants;
import com.obdero.utils.DatabaseHelper;
import com.obdero.utils.RoundBoradImageView;
import com.obdero.utils.ScreenSize;
import com.jaldetia.Hi5GIF.MyApplication;
import com.jaldetia.Hi5GIF.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageChild extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnIabSetupFinishedListener, LazyImageAdapter.ExecutorProvider,
		SharePickerDialog.ShareListener {
	/**
	 * Toolbar buttons are screen width divided by this: a 1080 px width gives 90 px squares.
	 */
	private static int thumbSizeDivisor = 12;
	/**
	 * Used in the side-margin formula: with a 90 px button, 3*90/9 = 30, halved to 15 px on each
	 * side.
	 */
	private static int marginDivisor = 9;
	/**
	 * Sent as the developer payload when a purchase is launched, and compared with the payload
	 * that comes back in verifyPurchase.
	 */
	private static final String PURCHASE_PAYLOAD = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
	int pageCount;
	ViewPager viewPager;
	ImagePagerAdapter pagerAdapter;
	/**
	 * Index of the page shown; -1 only until initViews reads it from the intent extras.
	 */
	int currentPosition = -1;
	/**
	 * Page shown before the last selection that loaded an image; onPageSelected skips reloading
	 * when it returns to this page.
	 */
	private int lastPosition = -1;
	/**
	 * Signed count of page turns in the current direction, where forward is positive; an
	 * interstitial is due when it reaches plus or minus 5.
	 */
	private int scrollCount = -1;
	public ImageButton upBackButton, upForwardButton, forwardButton,
			shareButton, saveButton, backButton, paintButton,speedButton,filterButton;
	ImageButton closeButton;
	public boolean hasBytes;
	boolean isActive;
	private RelativeLayout secondRow;
	private IabHelper billingHelper;
	private boolean adsRemoved;
	private boolean isPurchasing = false;
	private ExecutorService executor;
	private boolean scrollingForward;
	ToggleButton favButton;
	DatabaseHelper favStore;
	FavoriteToastDialog favDialog;
	private AdView adView;
	private InterstitialAd interstitialAd;
	public int screenSize;
	private TextView pageNumberText;
	private LayoutInflater inflater;
	private RelativeLayout toolContainer;
	public ResponseHeaderOverrides headerOverrides;
	public AmazonS3Client s3Client;
	/**
	 * Index into Constants.colorRatios of the applied filter, or -1 when none has been picked.
	 */
	int selectedFilter = -1;
	private SeekBar speedBar;
	private Fragment currentFragment;
	public ImageListResponse imageList;
	ScreenSize screenHelper;
	
	/**
	 * Replaces whatever panel is in toolContainer with the filter strip (id 0) or the speed slider
	 * (id 1).
	 */
	private void showTool(int id){
		toolContainer.removeAllViews();
		View view=null;
		switch (id) {
		case 0:
			view=this.inflater.inflate(R.layout.custom_filter_gallery, null);
			LinearLayout filterRow=(LinearLayout)view.findViewById(R.id.linearLayout1);
			ImageButton imageButton=(ImageButton)view.findViewById(R.id.closebtn);
			imageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toolContainer.removeAllViews();
					
				}
			});
			filterRow.removeAllViews();
			// Each filter thumbnail is a seventh of screenSize, so 154 px squares on a 1080 px
			// screen.
			LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(this.screenSize/7, this.screenSize/7);
			layout.rightMargin=10;
			layout.topMargin=5;
			layout.bottomMargin=5;
			final ArrayList<RoundBoradImageView> filterViews= new ArrayList<RoundBoradImageView>();
			for (int i = 0; i < Constants.colorRatios.length; i++) {
				final RoundBoradImageView filterView= new RoundBoradImageView(this, Constants.filterIcons[i]);
				filterView.setLayoutParams(layout);
				// The tag holds the filter index, which the click handler reads back to find its
				// ratio and its view.
				filterView.setTag(i);
				filterView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int filterIndex=Integer.parseInt(v.getTag().toString());
						// Tapping the filter already applied does nothing, so the image is not
						// reprocessed.
						if(selectedFilter!=filterIndex){
							currentFragment=pagerAdapter.fragments[currentPosition];
							// Each colorRatios entry holds three colon-separated parts, which
							// become the red, green and blue gamma values of the eq filter string
							// below.
							String[] split = Constants.colorRatios[filterIndex].split(":");
							String filterGraph= new StringBuilder().append("eq=contrast=1:brightness=0:saturation=1:gamma=1:gamma_r=").append(split[0]).append(":gamma_g=").append(split[1]).append(":gamma_b=").append(split[2]).append(":gamma_weight=1").toString();
							
							((ImageviewDetailFragment) currentFragment).setFilter(filterGraph);
							 ((ImageviewDetailFragment) currentFragment).openImage(false, false, false, true);
							// The new choice gets a red border and the previous one goes back to
							// white, so one thumbnail at most is marked.
							filterViews.get(filterIndex).setPaint(Color.RED);
							if(selectedFilter!=-1){
								filterViews.get(selectedFilter).setPaint(Color.WHITE);
							}
							selectedFilter=filterIndex;
						}
						
					}
				});
				filterViews.add(filterView);
				filterRow.addView(filterView);
			}
			
			break;
		case 1:
			view=this.inflater.inflate(R.layout.custom_speed, null);
			speedBar=(SeekBar)view.findViewById(R.id.speed);
			// Only the release of the thumb is acted on, in onStopTrackingTouch.
			speedBar.setOnSeekBarChangeListener(this);
			break;
		}
		this.toolContainer.addView(view);
	}
	/**
	 * A fresh InterstitialAd is built on each call, because onPageSelected calls this right after
	 * showing the previous ad.
	 */
	private void loadInterstitial() {
		this.interstitialAd = new InterstitialAd(this);
		this.interstitialAd.setAdUnitId(AppUtils.getAdUnitTwo());
		AdRequest adRequest =new AdRequest.Builder().build();
		this.interstitialAd.loadAd(adRequest);
	}
	/**
	 * Must run after setContentView, since every view below is looked up by id from the inflated
	 * layout.
	 */
	private void initViews() {
		this.adView = new AdView(this);
		this.adView.setAdSize(AdSize.BANNER);
		this.adView.setAdUnitId(AppUtils.getAdUnitOne());
		AdRequest bannerRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		this.adView.loadAd(bannerRequest);
		LinearLayout adsLayout=(LinearLayout)findViewById(R.id.ads);
		adsLayout.addView(this.adView);
		this.billingHelper = new IabHelper(this, Constants.licenseKey);
		this.billingHelper.enableDebugLogging(true);
		this.billingHelper.startSetup(this);
		this.inflater=LayoutInflater.from(this);
		Bundle extras = getIntent().getExtras();
		// Only the presence of the "bytes" key matters; its value is not read.
		if (extras.containsKey("bytes"))
			this.hasBytes = true;
		this.imageList = (ImageListResponse) extras.getSerializable("ImageList");
		this.screenHelper=new ScreenSize(this);
		screenSize=this.screenHelper.getScreenWidth();
		int size = this.screenHelper.getScreenWidth() / this.thumbSizeDivisor;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
		
		// Same margin on both sides, truncated to int after halving: 3*90/9 = 30, times 0.5 = 15.
		layoutParams.rightMargin = (int) (( 3* size / this.marginDivisor) * 0.5);
		layoutParams.leftMargin = (int) (( 3* size / this.marginDivisor) * 0.5);
		this.currentPosition = extras.getInt("postion");
		this.favStore = new DatabaseHelper(this);
		// The second toolbar row stays visible only when the launching intent carries
		// "IsFromDaily".
		if (!extras.containsKey("IsFromDaily")) {
			this.secondRow = (RelativeLayout) findViewById(R.id.secondrl);
			this.secondRow.setVisibility(View.GONE);
		}
		this.upBackButton = (ImageButton) findViewById(R.id.upbckbtn);
		RelativeLayout.LayoutParams rlayoutParams = new RelativeLayout.LayoutParams(size,size);
		rlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		this.upBackButton.setLayoutParams(rlayoutParams);
		this.upBackButton.setOnClickListener(this);
		this.upForwardButton = (ImageButton) findViewById(R.id.upfwdbtn);
		rlayoutParams = new RelativeLayout.LayoutParams(size,size);
		rlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		this.upForwardButton.setLayoutParams(rlayoutParams);
		this.upForwardButton.setOnClickListener(this);
		this.pageNumberText = (TextView) findViewById(R.id.pagenumber);
		this.toolContainer=(RelativeLayout) findViewById(R.id.custom_view);
		this.favButton = (ToggleButton) findViewById(R.id.fav);
		layoutParams.gravity=Gravity.CENTER;
		this.favButton.setLayoutParams(layoutParams);
		this.favButton.setOnClickListener(this);
		this.filterButton=(ImageButton) findViewById(R.id.filterbtn);
		this.filterButton.setLayoutParams(layoutParams);
		this.filterButton.setOnClickListener(this);
		
		this.speedButton=(ImageButton) findViewById(R.id.speedbtn);
		this.speedButton.setLayoutParams(layoutParams);
		this.speedButton.setOnClickListener(this);
		
		this.closeButton = (ImageButton) findViewById(R.id.closebtn);
		this.closeButton.setLayoutParams(layoutParams);
		this.closeButton.setOnClickListener(this);
		this.paintButton = (ImageButton) findViewById(R.id.paintbtn);
		this.paintButton.setLayoutParams(layoutParams);
		this.paintButton.setOnClickListener(this);
		this.shareButton = (ImageButton) findViewById(R.id.sharebtn);
		this.shareButton.setLayoutParams(layoutParams);
		this.shareButton.setOnClickListener(this);
		this.saveButton = (ImageButton) findViewById(R.id.savebtn);
		this.saveButton.setLayoutParams(layoutParams);
		this.saveButton.setOnClickListener(this);
		this.forwardButton = (ImageButton) findViewById(R.id.fwdbtn);
		this.forwardButton.setLayoutParams(layoutParams);
		this.forwardButton.setOnClickListener(this);
		this.backButton = (ImageButton) findViewById(R.id.bckbtn);
		this.backButton.setLayoutParams(layoutParams);
		this.backButton.setOnClickListener(this);
		this.viewPager = (ViewPager) findViewById(R.id.myviewpager);
		this.viewPager.setOnPageChangeListener(this);
		// The adapter must exist before pageCount is read and before the page label is written.
		this.pagerAdapter = new ImagePagerAdapter(this, getSupportFragmentManager(), this.imageList.getImages());
		this.viewPager.setAdapter(this.pagerAdapter);
		this.viewPager.setCurrentItem(this.currentPosition);
		this.pageCount = this.pagerAdapter.getCount();
		// The label is one-based: position 0 of 20 images shows "1/20".
		this.pageNumberText.setText(String.valueOf((this.currentPosition + 1) + "/" + this.pageCount + "\t"));
		loadInterstitial();
		ImageInfo imageInfo = this.imageList.getImages().get(this.currentPosition);
		
		// The toggle shows whether the opening image's id is already stored as a favorite.
		this.favButton.setChecked(this.favStore.isFavorite(imageInfo.getImageId()));
		// The S3 client gets its credentials from the native AWS class; headerOverrides asks for
		// responses typed as image/jpeg.
		s3Client= new AmazonS3Client(new BasicAWSCredentials(AWS.GetMYACCESSKEYID(), AWS.GetMYSECRETKEY()));
		headerOverrides= new ResponseHeaderOverrides();
		headerOverrides.setContentType("image/jpeg");
	}
	@Override
	public ExecutorService getExecutor() {
		shutdownExecutor();
		if (this.executor == null || this.executor.isShutdown()) {
			this.executor = Executors.newFixedThreadPool(1);
		}
		return this.executor;
	}
	@Override
	public void onPageSelected(int position) {
		Fragment fragment=this.pagerAdapter.fragments[position];
		// Loads the page's image only when the selected page is neither the current one nor the
		// one left before, and only if the adapter has created its fragment.
		if (this.currentPosition != position && this.lastPosition != position) {
			if (fragment != null)
			 ((ImageviewDetailFragment) fragment).loadImage();
			this.lastPosition = this.currentPosition;
		}
		this.pageNumberText.setText(String.valueOf(new StringBuilder().append(position + 1).append("/").append(this.pageCount).append("\t").toString()));
		boolean forward;
		// An unchanged position counts as a forward turn.
		if (this.currentPosition > position) {
			--this.scrollCount;
			forward = false;
		} else {
			++this.scrollCount;
			forward = true;
		}
		// A change of direction restarts the count at plus or minus 1 for this turn: after three
		// forward turns (3), one back turn gives -1, and four more back turns reach -5.
		if (this.scrollingForward != forward) {
			if (forward) {
				this.scrollCount = 1;
			} else {
				this.scrollCount = -1;
			}
			this.scrollingForward = forward;
		}
		// Show an interstitial after five page turns in the same direction
		if (!this.adsRemoved && Math.abs(this.scrollCount) == 5) {
			// The counter resets whether or not an ad is ready, so a turn with no loaded ad waits
			// for five more turns.
			this.scrollCount = 0;
			if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
				this.interstitialAd.show();
				loadInterstitial();
			}
		}
		// Updated last, because the direction test and the loadImage check above compare against
		// the previous position.
		this.currentPosition = position;
		ImageInfo imageInfo = this.imageList.getImages().get(position);
		this.favButton.setChecked(this.favStore.isFavorite(imageInfo.getImageId()));
	}
	@Override
	public void onPageScrollStateChanged(int state) {}
	@Override
	public void submitTask(Runnable operation) {
		this.executor.submit(operation);
	}
	public void shutdownExecutor() {
		if (this.executor != null && !this.executor.isShutdown())
			this.executor.shutdownNow();
	}
	/**
	 * Accepts a purchase only when its developer payload equals PURCHASE_PAYLOAD; null is
	 * rejected.
	 */
	boolean verifyPurchase(Group purchase) {
		if (purchase == null) {
			return false;
		}
		return PURCHASE_PAYLOAD.equals(purchase.getDeveloperPayload());
	}
	@Override
	public void onRemoveAds() {
		// isPurchasing blocks a second purchase flow until a billing callback clears it.
		if(!this.isPurchasing){
			this.isPurchasing = true;
			this.billingHelper.launchPurchaseFlow(this, Constants.noAdsProductId, 5, this, PURCHASE_PAYLOAD);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK the result also goes to the current page's fragment; on any other result
		// the method returns early once billing has been disposed.
		if(resultCode==RESULT_OK){
			super.onActivityResult(requestCode, resultCode, data);
			Fragment fragment=this.pagerAdapter.fragments[this.currentPosition];
			if (fragment != null)
				 ((ImageviewDetailFragment) fragment).onActivityResult(requestCode, resultCode, data);
		}else{
			if(this.billingHelper==null)
				return;
		}
		// Results the billing helper does not claim fall through to the default handling.
		if (!this.billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d("imagechild", "onActivityResult handled by IABUtil.");
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.closebtn:
				// This id also matches the close button inside the filter panel, but that button
				// gets its own listener in showTool.
				finish();
				break;
			case R.id.savebtn:
				this.toolContainer.removeAllViews();
				currentFragment=this.pagerAdapter.fragments[this.currentPosition];
				((ImageviewDetailFragment) currentFragment).openImage(false, true,false,true);
				break;
			case R.id.sharebtn:
				try{
					this.toolContainer.removeAllViews();
					ImageInfo imageInfo = this.imageList.getImages().get(this.currentPosition);
					String imageId=imageInfo.getImageId();
					// The analytics hit is wrapped so that a failure there still lets the share
					// below go ahead.
					MyApplication.getInstance().sendScreenView("A Image "+ imageId+" shared");
				}catch (Exception e) {
					e.printStackTrace();
				}
				currentFragment=this.pagerAdapter.fragments[this.currentPosition];
				((ImageviewDetailFragment) currentFragment).openImage(true, true,false,false);
				break;
			case R.id.speedbtn:
				showTool(1);
				break;
			case R.id.filterbtn:
				showTool(0);
				break;
			case R.id.paintbtn:
				currentFragment=this.pagerAdapter.fragments[this.currentPosition];
				((ImageviewDetailFragment) currentFragment).openImage(false, false,true,true);
				break;
			case R.id.fav:
				// The toggle has already flipped when onClick runs, so its new state picks between
				// storing and deleting the favorite, and the dialog is built with that state.
				this.favDialog = new FavoriteToastDialog(this, ((ToggleButton) v).isChecked());
				if (!this.favDialog.isShowing()) {
					ImageInfo imageInfo = this.imageList.getImages().get(this.currentPosition);
					if (((ToggleButton) v).isChecked()) {
						this.favStore.addFavorite(imageInfo.getImageId());
					} else {
						this.favStore.removeFavorite(imageInfo.getImageId());
					}
					this.favDialog.show();
				}
				break;
			case R.id.bckbtn:
			case R.id.upbckbtn:
				this.toolContainer.removeAllViews();
				// Nothing happens on the first page.
				if (this.currentPosition > 0) {
					this.viewPager.setCurrentItem(this.currentPosition - 1);
				}
				break;
			case R.id.fwdbtn:
			case R.id.upfwdbtn:
				this.toolContainer.removeAllViews();
				if (this.currentPosition < this.pageCount) {
					this.viewPager.setCurrentItem(this.currentPosition + 1);
				}
				break;
			default:
				break;
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Swaps screenSize between the screen width and height reported by ScreenSize, so each
		// rotation makes the other side the base for button sizes.
		this.screenSize=(this.screenSize==this.screenHelper.getScreenWidth()?this.screenHelper.getScreenHeight():this.screenHelper.getScreenWidth());
		// Rebuilds the button layout params with the same size and margin formulas that initViews
		// uses.
		int size = this.screenSize/ this.thumbSizeDivisor;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
		layoutParams.rightMargin = (int) (( 3* size / this.marginDivisor) * 0.5);
		layoutParams.leftMargin = (int) (( 3* size / this.marginDivisor) * 0.5);
		layoutParams.gravity=Gravity.CENTER;
		this.favButton.setLayoutParams(layoutParams);
		this.closeButton.setLayoutParams(layoutParams);
		this.paintButton.setLayoutParams(layoutParams);
		this.shareButton.setLayoutParams(layoutParams);
		RelativeLayout.LayoutParams rlayoutParams = new RelativeLayout.LayoutParams(size,size);
		rlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		this.upBackButton.setLayoutParams(rlayoutParams);
		rlayoutParams = new RelativeLayout.LayoutParams(size,size);
		rlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		this.upForwardButton.setLayoutParams(rlayoutParams);
		this.saveButton.setLayoutParams(layoutParams);
		this.forwardButton.setLayoutParams(layoutParams);
		this.backButton.setLayoutParams(layoutParams);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews reads views from this layout, so the content view has to be set first.
		this.setContentView(R.layout.imageview_dialog);
		initViews();
	}
	@Override
	public void onDestroy() {
		// The billing helper is nulled after dispose, and the billing callbacks check for null so
		// they do nothing after this point.
		this.isActive = false;
		if (this.billingHelper != null) {
			this.billingHelper.dispose();
			this.billingHelper = null;
		}
		super.onDestroy();
	}
	@Override
	public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
	
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		this.currentFragment=this.pagerAdapter.fragments[this.currentPosition];
		// Progress 0 becomes a speed of 0.5, and any other value is used as it is: progress 3
		// gives 3.0.
		float speed=(float)(seekBar.getProgress()==0?0.5:seekBar.getProgress());
		((ImageviewDetailFragment) currentFragment).setSpeed(speed);
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The remove-ads flag is read again on every resume, so a purchase finished while the
		// activity was running takes effect when onResume is called after it.
		this.adsRemoved = AppUtils.getPreferenceFlag(this);
		if (!this.adsRemoved) {
			// While ads are on, each resume starts loading a fresh interstitial.
			loadInterstitial();
		} else if (this.adView.getVisibility() == View.VISIBLE) {
			this.adView.setVisibility(View.GONE);
		}
	}
	@Override
	public void onIabPurchaseFinished(IabResult result, Group purchase) {
		if (this.billingHelper != null) {
			// Response code 7 is handled like a verified purchase: the flag is stored and onResume
			// hides the ads.
			if (result.getResponse() == 7) {
				AppUtils.setPreferenceFlag(this);
				onResume();
				isPurchasing = false;
			}else {
				// Failed or unverified purchases only clear isPurchasing so that the user can try
				// again.
				if (result.isFailure()) {
					isPurchasing = false;
					return;
				} else if (!verifyPurchase(purchase)) {
					this.isPurchasing = false;
					return;
				} else if (purchase.getSku().equals(Constants.noAdsProductId)) {
					AppUtils.setPreferenceFlag(this);
					onResume();
					isPurchasing = false;
					return;
				}
			}
		}
	}
	@Override
	public void onIabSetupFinished(IabResult result) {
		// Inventory is queried only after setup succeeds, and only while the helper has not yet
		// been disposed.
		if (result.isSuccess()) {
			if(this.billingHelper!=null){
				Log.d("imagechild", "Setup successful. Querying inventory.");
				this.billingHelper.queryInventoryAsync(true, Constants.purchasedProductIds, this.inventoryListener);
				this.isPurchasing = false;
			}
		}
	}
	/**
	 * Receives the inventory queried after setup, looks up the no-ads purchase, checks its payload
	 * with verifyPurchase, and clears isPurchasing.
	 */
	IabHelper.QueryInventoryFinishedListener inventoryListener =new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Registry inventory) {
			Log.d("imagechild", "Query inventory finished.");
			// Stops early when the activity has been destroyed or the query failed.
			if (billingHelper == null || result.isFailure()) {
				return;
			}
			Log.d("imagechild", "Query inventory was successful.");
			Group noAdsPurchase = inventory.getGroup(Constants.noAdsProductId);
			inventory.getItem(Constants.noAdsProductId);
			boolean verified = noAdsPurchase != null && verifyPurchase(noAdsPurchase);
			isPurchasing = false;
		}
	};
}
