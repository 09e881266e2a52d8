/*
 * Browses themed GIFs from a web service in a paged ViewPager, with toggles for daily, popular,
 * test, favourites from a local database, and a live search field. GiphyClient requests come back
 * in onResponse, where Gson parses each reply into a GifItemList that is kept in its own field and
 * handed to showGifList. showGifList shuffles the list, builds a fresh ThemePagerAdapter and
 * resets paging. The adapter first exposes at most batchSize items and grows as the user reaches
 * its last page. totalGifs, pageCount and currentPage are shared by showGifList, the favourites
 * paths, onPageSelected and the prev/next buttons; an interstitial ad interrupts after several
 * page changes. Tapping a GIF opens GiffyDetailActivity.
 */
package com.example.gifdemo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.example.gifgrid.ThemePagerAdapter;
import com.giphy.GiphyClient;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.obdero.dialog.SegmentProgressDialog;
import com.obdero.model.GifItem;
import com.obdero.model.GifItemList;
import com.obdero.model.ItemActionListener;
import com.obdero.model.ProgressListener;
import com.obdero.utils.AppUtils;
import com.obdero.utils.ConnectivityReceiver;
import com.obdero.utils.Constants;
import com.obdero.utils.DatabaseHelper;
import com.obdero.utils.ExtraKeys;
import com.obdero.utils.ScreenSize;
import com.jaldetia.Hi5GIF.MyApplication;
import com.jaldetia.Hi5GIF.R;

import io.fabric.sdk.android.Fabric;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Gif3DThemeActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, TextWatcher, View.OnClickListener, GiphyClient.GiphyCallback, ItemActionListener,
		ConnectivityReceiver.ConnectivityListener {

	public static int pageSize = 12;
	private int pageCount, currentPage;
	/**
	 * Number of extra items the pager adapter exposes each time the user reaches its last page.
	 */
	static int batchSize = 20;
	private InterstitialAd interstitialAd;
	String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	int totalGifs = 0;
	GifItemList popularList, dailyList, favoriteList, searchList,
			giffyCountList, testList;
	LinearLayout topBar, topBarLayout, noGifLayout;
	Button searchButton, okButton, backButton, prevPageButton, nextPageButton,
	feedButton,shareButton;
	ToggleButton dailyToggle, testToggle, favoriteToggle, popularToggle;

	EditText searchEditText;
	RelativeLayout searchLayout;
	GiphyClient apiClient;
	ProgressListener progressListener;
	SegmentProgressDialog progressDialog;
	ImageView themeTopImage;
	ThemePagerAdapter pagerAdapter;
	TextView pageNumberText, favoriteEmptyText;
	DatabaseHelper favoriteStore;
	ScreenSize screenSize;

	/**
	 * Replaces the pager content with the given list and resets to page one. The list is shuffled
	 * in place, so a cached list shows in a new order each time.
	 */
	private void showGifList(GifItemList list) {
		Collections.shuffle(list.getItems());
		totalGifs = list.getItems().size();
		pagerAdapter = new ThemePagerAdapter(this, getSupportFragmentManager(),
				Constants.Mode.GIFFYTHEME, null);
		pagerAdapter.setThemes(list);
        // The adapter starts with at most batchSize items: a 50-item list starts at 20, a 7-item
        // list at 7.
        pagerAdapter.setTotalThemeCount(list.getItems().size() >= batchSize ? batchSize : list.getItems().size());
		viewPager.setAdapter(pagerAdapter);
		currentPage = 0;
		// Four gifs are shown per page
		pageCount = totalGifs / 4 + (totalGifs % 4 == 0 ? 0 : 1);
		pageNumberText.setText("1" + "/" + pageCount + "\t");
	}

	ViewPager viewPager;

	/**
	 * Creates and starts loading a new interstitial; onPageSelected calls it again after each
	 * display, because a shown interstitial is not shown again.
	 */
	private void loadInterstitialAd() {
		interstitialAd = new InterstitialAd(Gif3DThemeActivity.this);
		interstitialAd.setAdUnitId(AppUtils.getAdUnitTwo());
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Page selections since the last interstitial; reset to 0 when one is shown.
	 */
	int pageChangeCount = 0;

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Opens the detail screen with the whole list, the tapped item and its position, but only
	 * while a connection is reported; otherwise it shows a toast.
	 */
	@Override
	public void onItemAction(GifItemList list, GifItem item, int pos) {
		if (ConnectivityReceiver.isConnected()) {
			startActivity(new Intent(Gif3DThemeActivity.this,
					GiffyDetailActivity.class)
					.putExtra(ExtraKeys.GIF_MODEL_KEY, list)
					.putExtra(ExtraKeys.GIF_FS_KEY, item)
					.putExtra(ExtraKeys.POS_KEY, pos));
		} else {
			AppUtils.showToast(this, "No internet found in your device");
		}
	}

	/**
	 * Receives every GiphyClient reply. A null response leaves the current pager untouched;
	 * otherwise the parsed list is cached in the field for its type and shown.
	 */
	@Override
	public void onResponse(String url, JSONObject response, com.net.callback.RequestStatus status,
			GiphyClient.GiphyType type) {
		Gson gson = new Gson();
		switch (type) {
		case DAILY:
			if (response != null) {
				dailyList = gson.fromJson(response.toString(), GifItemList.class);
				showGifList(dailyList);
			}
			break;
		case GIFFYCOUNT:
			if (response != null) {
				giffyCountList = gson.fromJson(response.toString(), GifItemList.class);
				showGifList(giffyCountList);
			}

			break;
		case POPULAR:
			if (response != null) {
				popularList = gson.fromJson(response.toString(), GifItemList.class);
				showGifList(popularList);
			}
			break;
		case TEST:
			if (response != null) {
				testList = gson.fromJson(response.toString(), GifItemList.class);
				showGifList(testList);
			}
			break;
		case SEARCH:
			if (response != null) {
				searchList = gson.fromJson(response.toString(), GifItemList.class);
				// A search reply without items hides the pager and shows the no-gif layout; a
				// later search with items restores the pager.
				if (searchList.getItems() != null) {
					showGifList(searchList);
					if (viewPager.getVisibility() == View.GONE) {
						viewPager.setVisibility(View.VISIBLE);
						noGifLayout.setVisibility(View.GONE);
					}
				} else {
					viewPager.setVisibility(View.GONE);
					noGifLayout.setVisibility(View.VISIBLE);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Tracks the current page, grows the adapter when its last page is reached, updates the page
	 * label and may show an interstitial.
	 */
	@Override
	public void onPageSelected(int position) {
		if (pagerAdapter != null) {
			currentPage = position;
			// On the last page, load the next batch of gifs into the adapter
			if (pagerAdapter.getCount() - 1 == position) {
				int currentCount = pagerAdapter.totalThemeCount;
				// Grows by a full batch while more than one batch remains, else by the remainder.
				// With 45 gifs: 20 becomes 40 (45 - 60 < 0 fails the first test but 45 - 40 > 0 is
				// not reached yet since 45 - 40 = 5 > 0 passes), and at 40 the remainder 5 brings
				// it to 45, after which it stops.
				if (totalGifs- (currentCount + batchSize) > 0) {
					pagerAdapter.setTotalThemeCount(currentCount + batchSize);
				} else if (totalGifs - currentCount > 0) {
					pagerAdapter.setTotalThemeCount(currentCount + (totalGifs - currentCount));
				}
				pagerAdapter.notifyDataSetChanged();
			}
			pageNumberText.setText(position+1 + "/" + pageCount + "\t");
			// The counter climbs by one per selection, so the ad appears on the seventh selection
			// if loaded; if it is not loaded yet, the counter keeps rising and the ad shows on the
			// first selection after loading finishes.
			if (pageChangeCount > 5 && interstitialAd != null && interstitialAd.isLoaded()) {
				pageChangeCount = 0;
				interstitialAd.show();
				loadInterstitialAd();
			} else {
				pageChangeCount++;
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onConnectivityChanged(boolean isConnected) {
		// Only losing the connection is reported; regaining it shows nothing.
		if(!isConnected){
			AppUtils.showToast(this, "No internet found in your device");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	// Back and OK after a search: the default list, fetched again when none has come yet.
	private void showOrFetchDefaultList() {
		// A request here is answered in onResponse under GIFFYCOUNT, which caches and shows the
		// list.
		if (giffyCountList == null
				|| giffyCountList.getItems().size() <= 0) {
			apiClient.request("http://gifservice.example/WebService/GIFCreater/a3DGifts.php",
					GiphyClient.GiphyType.GIFFYCOUNT);
		} else {
			showGifList(giffyCountList);
		}
	}

	/**
	 * Handles the category toggles, search open/close, share, feedback and page buttons. For the
	 * daily, popular and favourite toggles, checked shows that category (cached or fetched),
	 * unchecked falls back to the default list.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.daliy:
			// The list is fetched only when none is cached or it is empty; otherwise the cached
			// copy is shown again.
			if (dailyToggle.isChecked()) {
				if (dailyList == null || dailyList.getItems().size() <= 0) {
					apiClient.request("http://gifservice.example/WebService/GIFCreater/a3DDailyGifts.php", GiphyClient.GiphyType.DAILY);
				} else {
					showGifList(dailyList);
				}

			} else if (giffyCountList == null
					|| giffyCountList.getItems().size() <= 0) {
				apiClient.request("http://gifservice.example/WebService/GIFCreater/a3DGifts.php",
						GiphyClient.GiphyType.GIFFYCOUNT);
			} else {
				showGifList(giffyCountList);
			}
			break;
		case R.id.popular:
			if (popularToggle.isChecked()) {
				if (popularList == null || popularList.getItems().size() <= 0) {
					apiClient.request("http://gifservice.example/WebService/GIFCreater/a3DPopularGifts.php",
							GiphyClient.GiphyType.POPULAR);
				} else {
					showGifList(popularList);
				}

			} else if (giffyCountList == null
					|| giffyCountList.getItems().size() <= 0) {
				apiClient.request("http://gifservice.example/WebService/GIFCreater/a3DGifts.php",
						GiphyClient.GiphyType.GIFFYCOUNT);
			} else {
				showGifList(giffyCountList);
			}
			break;
		case R.id.test:
			// The test category is requested fresh on every click, with no cached copy consulted.
			apiClient.request("http://gifservice.example/WebService/GIFCreater/a3DTestGifts.php", GiphyClient.GiphyType.TEST);
			break;
		case R.id.fav_icon:
			// Favourites come straight from the local database, not the web service, and are paged
			// like the other lists.
			if (favoriteToggle.isChecked()) {
				List<GifItem> favoriteArray = favoriteStore.getFavorites();
				if (favoriteArray.size() == 0) {
					AppUtils.showToast(this, "No favorite Gifts added.");
					// With no favourites stored, the toggle is unchecked again so its state
					// matches what is shown.
					favoriteToggle.setChecked(false);
				} else {
					totalGifs = favoriteArray.size();
					favoriteList = new GifItemList();
					favoriteList.setItems(favoriteArray);
					pagerAdapter = new ThemePagerAdapter(this,
							getSupportFragmentManager(),
							Constants.Mode.GIFFYTHEME, null);
					pagerAdapter.setThemes(favoriteList);
					pagerAdapter.setTotalThemeCount(favoriteList.getItems().size() >= batchSize ? batchSize : favoriteList.getItems().size());
					viewPager.setAdapter(pagerAdapter);
					currentPage = 0;
					// Same four-per-page count as showGifList, but the favourites list is not
					// shuffled.
					pageCount = totalGifs / 4 + (totalGifs % 4 == 0 ? 0 : 1);
					pageNumberText.setText("1" + "/" + pageCount + "\t");
					if (totalGifs == 0) {
						favoriteEmptyText.setVisibility(View.VISIBLE);
					}
				}
			} else {
				favoriteEmptyText.setVisibility(View.GONE);
				if (giffyCountList == null
						|| giffyCountList.getItems().size() <= 0) {
					apiClient.request("http://gifservice.example/WebService/GIFCreater/a3DGifts.php",
							GiphyClient.GiphyType.GIFFYCOUNT);
				} else {
					showGifList(giffyCountList);
				}
			}
			break;

		case R.id.search:
			// Swaps the top bar for the search bar.
			topBarLayout.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			searchEditText.setFocusable(true);
			break;
		case R.id.share:
			AppUtils.shareGifChooser(Gif3DThemeActivity.this,
					null,
					getResources().getString(R.string.invite_body));
			break;
		case R.id.feed:
			AppUtils.shareEmailToPackage(Gif3DThemeActivity.this, null,
					"com.google.android.gm", getResources().getString(R.string.email_feedback),
					getResources().getString(R.string.feedback_email_subject),
					getResources().getString(R.string.feedback_email_txt));
			break;
		case R.id.back_btn:
			// The pager is hidden only after an empty search, so it is then restored and refilled
			// with the default list before the search bar closes.
			if (viewPager.getVisibility() == View.GONE) {
				viewPager.setVisibility(View.VISIBLE);
				showOrFetchDefaultList();
				noGifLayout.setVisibility(View.GONE);
			}
			topBarLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			break;

		case R.id.ok_gif:
			if (viewPager.getVisibility() == View.GONE) {
				viewPager.setVisibility(View.VISIBLE);
				showOrFetchDefaultList();
				noGifLayout.setVisibility(View.GONE);
			}
			topBarLayout.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			// Unlike back, OK also hides the keyboard.
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			break;
		case R.id.bckbtn:
			// setCurrentItem fires onPageSelected, which updates currentPage and the label.
			if (currentPage > 0) {
				viewPager.setCurrentItem(currentPage - 1);
			}
			break;
		case R.id.fwdbtn:
			// Moves one page forward; onPageSelected then updates currentPage.
			if (currentPage < pageCount) {
				viewPager.setCurrentItem(currentPage + 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets up crash reporting, inflates the layout, binds and wires every button and toggle to
	 * this activity, adds a banner ad, and preloads the first interstitial. The API client and
	 * first request are left to onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.giffy_layout);
		searchButton = (Button) findViewById(R.id.search);
		topBarLayout = (LinearLayout) findViewById(R.id.top_bar_ll);
		searchEditText = (EditText) findViewById(R.id.emoji_search_ea);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Pressing done on the keyboard hides it and sends the current text as a search;
				// the reply arrives in onResponse under SEARCH.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					JSONObject params = new JSONObject();
					try {
						params.put("search_term", "" + searchEditText.getText().toString());
						// Search requests run without the progress display.
						apiClient.setShowProgress(false);
						apiClient.request("http://gifservice.example/WebService/GIFCreater/a3DGIFSearch.php", null,
								params, GiphyClient.GiphyType.SEARCH);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Returning true consumes the done action; other actions go on to default
					// handling.
					return true;
				}
				return false;
			}
		});
		searchEditText.addTextChangedListener(this);
		okButton = (Button) findViewById(R.id.ok_gif);
		backButton = (Button) findViewById(R.id.back_btn);
		searchLayout = (RelativeLayout) findViewById(R.id.emoji_search);
		searchButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		favoriteStore = new DatabaseHelper(this);
		topBar = (LinearLayout) findViewById(R.id.top_bar);
		noGifLayout = (LinearLayout) findViewById(R.id.no_gif);
		// The smart banner is added to the top bar before it starts loading.
		AdView adView = new AdView(this);
		screenSize = new ScreenSize(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(AppUtils.getAdUnitOne());
		AdRequest adRequest = new AdRequest.Builder().build();
		topBar.addView(adView);
		adView.loadAd(adRequest);
		themeTopImage = (ImageView) findViewById(R.id.theam_top);
		dailyToggle = (ToggleButton) findViewById(R.id.daliy);
		testToggle = (ToggleButton) findViewById(R.id.test);
		favoriteToggle = (ToggleButton) findViewById(R.id.fav_icon);
		feedButton = (Button) findViewById(R.id.feed);
		popularToggle = (ToggleButton) findViewById(R.id.popular);
		shareButton = (Button) findViewById(R.id.share);
		prevPageButton = (Button) findViewById(R.id.bckbtn);
		nextPageButton = (Button) findViewById(R.id.fwdbtn);
		favoriteEmptyText = (TextView) findViewById(R.id.fav_text);
		pageNumberText = (TextView) findViewById(R.id.pagenumber_txt);
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setOnPageChangeListener(this);
		popularToggle.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		feedButton.setOnClickListener(this);
		favoriteToggle.setOnClickListener(this);
		dailyToggle.setOnClickListener(this);
		testToggle.setOnClickListener(this);
		prevPageButton.setOnClickListener(this);
		nextPageButton.setOnClickListener(this);
		// The segment progress dialog is kept as the progress listener and cannot be dismissed by
		// touching outside.
		progressDialog = new SegmentProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressListener = progressDialog;
		// Preloads an interstitial so one can be ready by the time onPageSelected wants to show
		// it.
		loadInterstitialAd();
		if (!ConnectivityReceiver.isConnected()) {
			AppUtils.showToast(this, "No internet found in your device");
		}
	}

	/**
	 * Runs after onCreate and on every return to the screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.initStorageDirs(this);
		// The client is created and the default list requested only on the first resume; later
		// resumes keep the pages already shown.
		if (apiClient == null) {
			apiClient = new GiphyClient(this, null);
			apiClient.request("http://gifservice.example/WebService/GIFCreater/a3DGifts.php",
					GiphyClient.GiphyType.GIFFYCOUNT);
		}
		// Registers for connectivity changes each time the screen resumes.
		MyApplication.getApplicationInstance().setConnectivityListener(this);
		// With favourites selected, the store is read again so the pager matches its current
		// content; with none left, only a toast is shown and the old pager stays.
		if (favoriteToggle.isChecked()) {
			List<GifItem> favoriteArray = favoriteStore.getFavorites();
			totalGifs = favoriteArray.size();
			if (totalGifs == 0) {
				AppUtils.showToast(this, "No favorite Gifts added.");
			} else {
				favoriteList = new GifItemList();
				favoriteList.setItems(favoriteArray);
				pagerAdapter = new ThemePagerAdapter(this,
						getSupportFragmentManager(), Constants.Mode.GIFFYTHEME,
						null);
				pagerAdapter.setThemes(favoriteList);
	            pagerAdapter.setTotalThemeCount(favoriteList.getItems().size() >= batchSize ? batchSize : favoriteList.getItems().size());
				viewPager.setAdapter(pagerAdapter);
				currentPage = 0;
				pageCount = totalGifs / 4 + (totalGifs % 4 == 0 ? 0 : 1);
				pageNumberText.setText("1" + "/" + pageCount + "\t");
			}

		}

	}

	/**
	 * Sends a search for the full current text on every change, so results follow each keystroke;
	 * each reply replaces the pager in onResponse.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		JSONObject params = new JSONObject();
		try {
			params.put("search_term", "" + s.toString());
			apiClient.setShowProgress(false);
			apiClient.request("http://gifservice.example/WebService/GIFCreater/a3DGIFSearch.php", null, params,
					GiphyClient.GiphyType.SEARCH);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
