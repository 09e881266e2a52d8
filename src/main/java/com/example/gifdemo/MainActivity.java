/*
 * Runs the main browsing screen: a pager of image grid pages filled from network replies, a
 * category panel of icon grids, and buttons for favourites, daily, popular, invite, feedback and
 * the camera. Every load goes through ImageService with this activity or a category fragment as
 * the ResponseCallback. onResult turns a reply into imageList, keeps a deep copy in fullImageList
 * and calls setupAdapter, which installs a ThemePagerAdapter and selects page 0. onPageSelected
 * tells the shown GridviewDetailFragment to load its adapter and the previous one to revert,
 * counts page turns for interstitials, and updates the page label. onActivityResult replays the
 * button actions for choices returned from another screen.
 */
package com.example.gifdemo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.gifgrid.LazyImageAdapter.ExecutorProvider;
import com.example.gifgrid.ThemePagerAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.obdero.api.HttpPostTask.ResponseCallback;
import com.obdero.api.ImageService;
import com.obdero.api.ServiceTypes.RequestType;
import com.obdero.fragment.GridviewDetailFragment;
import com.obdero.model.CategoryItem;
import com.obdero.model.ImageInfo;
import com.obdero.model.ImageListResponse;
import com.obdero.model.SearchResponse;
import com.obdero.utils.AppUtils;
import com.obdero.utils.AutoResizeTextView;
import com.obdero.utils.Constants;
import com.obdero.utils.DatabaseHelper;
import com.obdero.utils.ScreenSize;
import com.obdero.utils.StorageDirs;
import com.jaldetia.Hi5GIF.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, OnClickListener, AnimationListener, ExecutorProvider, ResponseCallback {

	/**
	 * Page count of the adapter now in imagePager. setupAdapter sets it after selecting the first
	 * page, and it is used for the page label and the forward-button bound.
	 */
	int pageCount;
	/**
	 * Direction of the last page turn, true for forward or same page. It starts false, so the very
	 * first forward turn resets scrollCount to 1.
	 */
	private boolean lastDirection;
	/**
	 * Index last passed to onPageSelected. It is -1 until a list is shown and again after each
	 * setupAdapter, so the first selection counts as forward and no previous page is reverted.
	 */
	int currentPosition = -1;
	private int previousPosition = -1;
	/**
	 * Read from preferences on each onResume. When true, no interstitial is loaded or shown and
	 * the banner is hidden.
	 */
	private boolean adsRemoved;
	public static HashMap<String, byte[]> imageCache = new HashMap<String, byte[]>();
	ViewPager categoryPager;
	ViewPager imagePager;
	private boolean animating;
	private Button feedbackButton;
	ImageButton previousButton;
	ImageButton nextButton;
	private Button dailyButton;
	private Button cameraEditorButton;
	private Button inviteButton;
	private Button popularButton;
	private ScreenSize screenHelper;
	private int screenWidth;
	private int screenHeight;
	private LinearLayout transparentLayout;
	private LinearLayout categoryLayout;
	private LinearLayout gridLayout;
	private LinearLayout cameraLayout;
	private ImageButton backButton;
	private TextView titleText;
	private TextView videoText;
	private TextView photoText;
	private CategoryPagerAdapter categoryPagerAdapter;
	ThemePagerAdapter allImagesAdapter;
	ThemePagerAdapter favoritesAdapter;
	private int selectedCategory;
	/**
	 * Buttons are a tenth of the screen width, so a 1080 px wide screen gives 108 px square
	 * buttons.
	 */
	public static int gridDivisor = 10;
	/**
	 * Side margins are half of three sevenths of a button width in integer arithmetic: 108 * 3 / 7
	 * = 46, halved to 23 px.
	 */
	public static int marginDivisor = 7;
	Animation slideUpAnimation;
	Animation slideDownAnimation;
	ToggleButton categoryToggle;
	ToggleButton favoriteToggle;
	TextView pageNumberText;
	/**
	 * Signed count of consecutive page turns in one direction. Reaching 7 or -7 triggers an
	 * interstitial and resets it to 0.
	 */
	private int scrollCount = 0;
	ImageService imageFetcher;
	DatabaseHelper favoritesManager;
	/**
	 * The list the image pager shows now: either a server list or the favourites read from the
	 * database.
	 */
	public ImageListResponse imageList;
	/**
	 * Deep copy of the last server list, so turning favourites off can restore it without a
	 * reload. It is null until a load succeeds.
	 */
	private ImageListResponse fullImageList;
	private AdView adView;
	private InterstitialAd interstitialAd;

	/**
	 * Builds a fresh adapter over imageList and shows its first page. The pager tag (0 for the
	 * main list, 1 for favourites) tells later code which adapter's fragment array to index, so
	 * the tag must be set before onPageSelected(0) runs.
	 */
	private void setupAdapter(boolean isFromMainList) {
		// Both branches build over imageList and differ only in the adapter field that keeps the
		// result and in the tag. currentPosition is reset first so the page-0 selection counts as
		// a forward turn.
		if (isFromMainList) {
			currentPosition = -1;
			allImagesAdapter = new ThemePagerAdapter(this, this.getSupportFragmentManager(),
					Constants.Mode.LISTFRAGMENT, imageList.getImages());
			imagePager.setAdapter(allImagesAdapter);
			imagePager.setTag(0);
			onPageSelected(0);
			// pageCount is read only after the adapter is installed, so onPageSelected(0) wrote
			// the label with the old count. The next line rewrites it; with 40 pages it reads
			// 1/40.
			pageCount = allImagesAdapter.getCount();
			pageNumberText.setText("1/" + pageCount + "\t");

		} else {
			currentPosition = -1;
			favoritesAdapter = new ThemePagerAdapter(this, this.getSupportFragmentManager(),
					Constants.Mode.LISTFRAGMENT, imageList.getImages());
			imagePager.setAdapter(favoritesAdapter);
			imagePager.setTag(1);
			onPageSelected(0);
			pageCount = favoritesAdapter.getCount();
			pageNumberText.setText("1/" + pageCount + "\t");
		}
	}

	/**
	 * One page of the category panel. Its grid first shows the static category icons. As a
	 * ResponseCallback, it replaces them with subcategories when a subcategory request returns.
	 */
	public static class CategoryDetailFragment extends Fragment implements
			ResponseCallback {
		GridView gridView;
		int previousOffset;
		int forwardBound;
		View rootView = null;
		Button gifCardButton;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.gridview_category, container,
					false);

			return rootView;
		}

		/**
		 * Needs rootView from onCreateView and a MainActivity host. StaticCategoryAdapter is an
		 * inner class, so it is built through that activity instance.
		 */
		public void setupGridView() {
			gifCardButton = (Button) rootView.findViewById(R.id.gif_card);
			gifCardButton.setOnClickListener((MainActivity) getActivity());
			gifCardButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), Gif3DThemeActivity.class));
				}
			});
			gridView = (GridView) rootView.findViewById(R.id.gridviewer);
			StaticCategoryAdapter staticAdapter = ((MainActivity) getActivity()).new StaticCategoryAdapter(
					previousOffset, forwardBound, Constants.categoryNames,
					Constants.categoryIcons, gridView, this);
			gridView.setAdapter(staticAdapter);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			// Arguments come from CategoryPagerAdapter.getItem. The grid is built only after they
			// are read, so the adapter gets the page's bounds.
			super.onViewCreated(view, savedInstanceState);
			Bundle bundle = getArguments();
			// The key is spelled "prevoius". It must match the spelling in CategoryPagerAdapter.getItem.
			previousOffset = bundle.getInt("prevoius");
			forwardBound = bundle.getInt("forward");
			setupGridView();
		}

		@Override
		public void onResult(String result, int requestCode) {
			try {
				SearchResponse response = AppUtils.getObjectMapper()
						.readValue(result, SearchResponse.class);
				BaseAdapter adapter = requestCode == 2000 ? ((MainActivity) getActivity()).new CategoryAdapter(
						AppUtils.sortByNumber(response.getItems()),
						requestCode) : ((MainActivity) getActivity()).new CategoryAdapter(
						AppUtils.sortByDate(response.getItems()),
						requestCode);
				gridView.setAdapter(adapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Grid adapter for the fixed category icons. backgroundIds is indexed by the same position as
	 * labels, so it must be at least as long as labels.
	 */
	class StaticCategoryAdapter extends BaseAdapter {

		public StaticCategoryAdapter(int previous, int forward, String[] entries,
				int[] backgrounds, GridView grid,
				Fragment parentFragment) {
			offset = previous;
			count = forward - previous;
			inflater = LayoutInflater.from(MainActivity.this);
			labels = new ArrayList<String>(Arrays.asList(entries));
			gridView = grid;
			backgroundIds = backgrounds;
			fragment = parentFragment;
			// Each cell is screenWidth / 5.4 px square, which is 200 px on a 1080 px wide screen.
			itemParams = new LinearLayout.LayoutParams(
					(int) (screenWidth / 5.4f), (int) (screenWidth / 5.4f));

		}

		/**
		 * Holder for the list items.
		 */
		class StaticItemHolder {
			LinearLayout layout;
			GifImageView image;
			AutoResizeTextView label;
		}

		/**
		 * The offset in the icons' list.
		 */
		int offset;

		/**
		 * The number of icons in the list.
		 */
		int count;

		/**
		 * The inflater used to load the item layout.
		 */
		private LayoutInflater inflater;

		/**
		 * The category entries, each as "id,label".
		 */
		List<String> labels;

		/**
		 * The category icon resources.
		 */
		int[] backgroundIds;

		/**
		 * The layout for the base category items.
		 */
		LinearLayout.LayoutParams itemParams;

		GridView gridView;

		Fragment fragment;

		public View createItemView() {

			return inflater.inflate(R.layout.custom_categoryview,
					null);
		}

		@Override
		public int getCount() {
			return labels.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			StaticItemHolder holder = null;
			// A recycled view already carries its holder in its tag. A new view is inflated, sized
			// to itemParams and tagged once.
			if (convertView == null) {
				v = createItemView();

				holder = new StaticItemHolder();
				holder.layout = (LinearLayout) v.findViewById(R.id.mainlayout);
				holder.image = (GifImageView) v.findViewById(R.id.image1);
				holder.label = (AutoResizeTextView) v.findViewById(R.id.txt);
				holder.layout.setLayoutParams(itemParams);
				v.setTag(holder);
			}
			else {
        holder = (StaticItemHolder) v.getTag();
      }

			holder.image.setBackgroundResource(backgroundIds[position]);
			// The text after the comma is the shown label. Positions 0 to 2 get bold markup around
			// it.
			String htmlText = position > 2 ? labels.get(position).split(",")[1]
					: "<b>" + labels.get(position).split(",")[1] + "<b>";
			holder.label.setText(Html.fromHtml(htmlText));

			// A new listener is bound on every getView call, so a recycled cell always acts on its
			// current position.
			holder.image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Ids 1000, 2000 and 3000 open a subcategory list in this grid's fragment
					// instead of loading images. 1000 is titled "Upcoming Events" and the others
					// use their own label. Any other id goes to loadCategory. A non-numeric id
					// makes parseInt throw.
					int categoryId = Integer.parseInt(labels.get(
							position).split(",")[0]);
					if ((categoryId == 1000) || (categoryId == 2000) || categoryId == 3000) {
						titleText
								.setText(categoryId == 1000 ? "Upcoming Events"
										: labels.get(position).split(",")[1]);

						ImageService subCatSearch = new ImageService();
						subCatSearch
								.loadSubCategories(
										MainActivity.this,
										fragment,
										RequestType.GetHoliday
												.getCode(), categoryId);

					} else {
						loadCategory(categoryId);
					}
				}
			});

			return v;
		}

	}

	/**
	 * Pager over the category pages. getCount() reports a single page, so only fragment 0 is ever
	 * requested, even when pageCount is larger.
	 */
	public class CategoryPagerAdapter extends FragmentPagerAdapter {

		private int itemsPerPage = 16;
		int pageCount;
		public Fragment[] fragments;
		CategoryDetailFragment currentFragment;

		public CategoryPagerAdapter(Context ctx, FragmentManager fm) {
			super(fm);
			// Rounds itemsPerPage down to a multiple of 4, so 16 stays 16. pageCount is the
			// ceiling of icons over items per page: 37 icons give 2 full pages plus 1, so 3.
			itemsPerPage = (itemsPerPage - (itemsPerPage % 4));
			int remainder = Constants.categoryIcons.length % itemsPerPage;
			pageCount = (Constants.categoryIcons.length / itemsPerPage)
					+ (remainder == 0 ? 0 : 1);
			fragments = new Fragment[pageCount];
		}

		@Override
		public Fragment getItem(int position) {
			// Each fragment is created once per position and cached in fragments. Page p covers p
			// * itemsPerPage up to (p + 1) * itemsPerPage, and the last page ends at the icon
			// count: with 37 icons, page 2 gets 32 and 37.
			Bundle data = new Bundle();

			if (fragments[position] == null) {
				int pageNumber = (position + 1);
				data.putInt("prevoius", position * itemsPerPage);
				data.putInt("forward",
						pageNumber == pageCount ? Constants.categoryIcons.length
								: (pageNumber) * itemsPerPage);
				currentFragment = new CategoryDetailFragment();
				currentFragment.setArguments(data);
				fragments[position] = currentFragment;
			}

			return fragments[position];

		}

		@Override
		public int getCount() {
			return 1;
		}

	}

	/**
	 * Grid adapter for subcategory results. mode is the request code passed from
	 * CategoryDetailFragment.onResult. Code 1000 adds each item's description in italics under its
	 * name.
	 */
	class CategoryAdapter extends BaseAdapter {

		private int mode;
		List<CategoryItem> items;
		private android.widget.LinearLayout.LayoutParams itemParams;

		class CategoryItemHolder {
			LinearLayout layout;
			GifImageView image;
			TextView label;

		}

		private LayoutInflater inflater = LayoutInflater
				.from(MainActivity.this);

		public View createItemView() {
			return inflater.inflate(R.layout.custom_categoryview,
					null);
		}

		public CategoryAdapter(List<CategoryItem> categoryItems, int type) {
			items = categoryItems;
			mode = type;
			itemParams = new LinearLayout.LayoutParams(
					(int) (screenWidth / 5.4f), (int) (screenWidth / 5.4f));

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			CategoryItemHolder holder = null;
			if (convertView == null) {
				v = createItemView();

				holder = new CategoryItemHolder();
				holder.layout = (LinearLayout) v.findViewById(R.id.mainlayout);
				holder.image = (GifImageView) v.findViewById(R.id.image1);
				holder.label = (TextView) v.findViewById(R.id.txt);
				holder.layout.setLayoutParams(itemParams);

				v.setTag(holder);
			}
			else {
        holder = (CategoryItemHolder) v.getTag();
      }

			// Ion fetches categoryImageUrl + id + ".png" with noCache. Each getView call requests
			// it again into the possibly recycled image view.
			com.koushikdutta.ion.Ion.with(MainActivity.this).load(
					Constants.categoryImageUrl + items.get(position).getId()
							+ ".png")
					.noCache().intoImageView(holder.image);
			String text = mode == 1000 ? items.get(position).getName()
					+ "<br><i>" + items.get(position).getDescription()
					+ "</i>" : items.get(position).getName();

			holder.label.setText(Html.fromHtml(text));

			holder.image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// A tap loads that subcategory's images through the activity. The id must
					// parse as an int.
					int categoryId = Integer
							.parseInt(items.get(position).getId());

					loadCategory(categoryId);

				}
			});

			return v;
		}
	}

	/**
	 * The tag records what the popular button does next. 0 shows the popular icon, and a press
	 * loads popular GIFs. 1 shows the all-images icon, and a press reloads all images. onClick and
	 * onActivityResult read the tag with parseInt.
	 */
	private void updatePopularButton(int mode) {
		if (mode == 0) {
			popularButton.setBackgroundResource(R.drawable.popular);
		} else {
			popularButton.setBackgroundResource(R.drawable.all_button);
		}
		popularButton.setTag(mode);
	}

	/**
	 * Replaces the interstitial with a fresh one and starts loading it. onPageSelected shows it
	 * only once isLoaded is true, and calls this again afterwards so the next one is ready.
	 */
	private void loadInterstitialAd() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(AppUtils.getAdUnitTwo());
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

	}

	/**
	 * Must run after setContentView, since every view is looked up here. favoritesManager and
	 * imageFetcher are created last; onResume relies on both.
	 */
	private void initViews() {

		AppUtils.initStorageDirs(this);
		adView = new AdView(this);
		adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
		adView.setAdUnitId(AppUtils.getAdUnitOne());

		// The banner request marks the emulator as a test device. The interstitial request in
		// loadInterstitialAd adds none.
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
				.addTestDevice(com.google.android.gms.ads.AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.ads);
		adLayout.addView(adView);

		titleText = (TextView) findViewById(R.id.title);
		photoText = (TextView) findViewById(R.id.photo);
		photoText.setOnClickListener(this);
		videoText = (TextView) findViewById(R.id.video);
		videoText.setOnClickListener(this);
		cameraLayout = (LinearLayout) findViewById(R.id.cam_ll);
		categoryLayout = (LinearLayout) findViewById(R.id.cat_ll);
		categoryPager = (ViewPager) findViewById(R.id.cat_viewpager);
		categoryPagerAdapter = new CategoryPagerAdapter(this, getSupportFragmentManager());
		categoryPager.setAdapter(categoryPagerAdapter);
		screenHelper = new ScreenSize(this);
		screenWidth = screenHelper.getScreenWidth();
		imagePager = (ViewPager) findViewById(R.id.myviewpager);
		gridLayout = (LinearLayout) findViewById(R.id.grid_rl);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				screenWidth / gridDivisor, screenWidth / gridDivisor);
		linearParams.gravity = Gravity.CENTER;
		linearParams.rightMargin = (int) ((linearParams.width * 3 / marginDivisor) * 0.5f);
		linearParams.leftMargin = (int) ((linearParams.width * 3 / marginDivisor) * 0.5f);
		screenHeight = screenHelper.getScreenHeight();
		// Pager height is 80% of the screen height left after one and a half button heights: (1920
		// - 108 * 1.5) * 0.8 = 1406 px on a 1080 x 1920 screen.
		LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) ((screenHeight - linearParams.height * 1.5f) * 0.8));
		imagePager.setLayoutParams(pagerParams);
		imagePager.setOnPageChangeListener(this);
		categoryToggle = (ToggleButton) findViewById(R.id.categorybtn);
		categoryToggle.setOnClickListener(this);
		categoryToggle.setLayoutParams(linearParams);
		RelativeLayout.LayoutParams mainBackParams = new RelativeLayout.LayoutParams(
				screenWidth / gridDivisor, screenWidth / gridDivisor);
		backButton = (ImageButton) findViewById(R.id.back_btn);
		backButton.setOnClickListener(this);
		backButton.setLayoutParams(mainBackParams);
		// The daily and popular buttons are 1.25 times as wide and 1.21 times as tall as the
		// others: 135 x 130 px for a 108 px button.
		LinearLayout.LayoutParams dailyParams = new LinearLayout.LayoutParams(
				(int) (linearParams.width * 1.25f),
				(int) (linearParams.height * 1.21f));
		dailyParams.gravity = Gravity.CENTER;
		dailyParams.rightMargin = (int) ((linearParams.width * 3 / marginDivisor) * 0.5f);
		dailyParams.leftMargin = (int) ((linearParams.width * 3 / marginDivisor) * 0.5f);
		dailyButton = (Button) findViewById(R.id.daliy);
		dailyButton.setOnClickListener(this);
		dailyButton.setLayoutParams(dailyParams);
		feedbackButton = (Button) findViewById(R.id.feedbtn);
		feedbackButton.setLayoutParams(linearParams);
		feedbackButton.setOnClickListener(this);
		inviteButton = (Button) findViewById(R.id.invite);
		inviteButton.setLayoutParams(linearParams);
		inviteButton.setOnClickListener(this);
		popularButton = (Button) findViewById(R.id.popular);
		popularButton.setLayoutParams(dailyParams);
		popularButton.setOnClickListener(this);
		cameraEditorButton = (Button) findViewById(R.id.cameraeditor);
		cameraEditorButton.setLayoutParams(linearParams);
		cameraEditorButton.setOnClickListener(this);
		favoriteToggle = (ToggleButton) findViewById(R.id.fav);
		favoriteToggle.setLayoutParams(linearParams);
		favoriteToggle.setOnClickListener(this);
		previousButton = (ImageButton) findViewById(R.id.bckbtn);
		// The previous and next buttons are pinned to the left and right edges. A second params
		// instance is made so the two alignment rules don't land on one object.
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(screenWidth / gridDivisor,
				screenWidth / gridDivisor);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		previousButton.setLayoutParams(relativeParams);
		pageNumberText = (TextView) findViewById(R.id.pagenumber);
		nextButton = (ImageButton) findViewById(R.id.fwdbtn);
		relativeParams = new RelativeLayout.LayoutParams(screenWidth / gridDivisor,
				screenWidth / gridDivisor);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		nextButton.setLayoutParams(relativeParams);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		transparentLayout = (LinearLayout) findViewById(R.id.tranprl);
		slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slid_up);
		slideUpAnimation.setAnimationListener(this);
		slideDownAnimation = AnimationUtils
				.loadAnimation(this, R.anim.slid_down);
		slideDownAnimation.setAnimationListener(this);
		favoritesManager = new DatabaseHelper(this);
		imageFetcher = new ImageService();

	}

	private ExecutorService executor;

	/**
	 * Each call shuts down the current pool, interrupting its running tasks, and returns a new
	 * two-thread pool. Only the pool returned last accepts work.
	 */
	@Override
	public ExecutorService getExecutor() {
		shutdownExecutor();
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(2);
		}
		return executor;

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void submitTask(Runnable runnable) {
		// Submits to the pool from the last getExecutor call. executor is null until that has run.
		executor.submit(runnable);

	}

	@Override
	public void onResult(String result, int requestCode) {
		if (requestCode == RequestType.GetallImage.getCode()) {

			try {
				JSONObject jsonObject = new JSONObject(result);
				// The all-images reply carries only a count, as a string in "message". One
				// ImageInfo is made per index with the index as its id, so "3" yields ids "0", "1"
				// and "2" before the shuffle.
				int itemCount = Integer.parseInt(jsonObject
						.getString("message"));
				List<ImageInfo> dummyList = new ArrayList<ImageInfo>();
				for (int i = 0; i < itemCount; i++) {
					ImageInfo item = new ImageInfo();
					item.setImageId("" + i);
					dummyList.add(item);
				}
				imageList = new ImageListResponse();
				imageList.setImages(dummyList);
				long seed = System.nanoTime();
				Collections.shuffle(imageList.getImages(), new Random(seed));
				fullImageList = (ImageListResponse) AppUtils
						.deepCopy(imageList);
				setupAdapter(true);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (requestCode == RequestType.GetDailyImage.getCode()) {
			try {
				// The daily list is shuffled, deep-copied and handed to ImageChild to open at
				// position 0, under the keys as spelled. imageList is not replaced, so
				// setupAdapter rebuilds the pager over the current list.
				ImageListResponse dailyResponse = AppUtils.getObjectMapper()
						.readValue(result, ImageListResponse.class);
				long seed = System.nanoTime();
				Collections.shuffle(dailyResponse.getImages(), new Random(
						seed));
				ImageListResponse dailyCopy = (ImageListResponse) AppUtils
						.deepCopy(dailyResponse);
				startActivity(new Intent(MainActivity.this, ImageChild.class)
						.putExtra("IsFromDaily", true)
						.putExtra("postion", 0)
						.putExtra("ImageList", dailyCopy));
				setupAdapter(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (requestCode == RequestType.GetCategoryImage.getCode() || requestCode == RequestType.GetPopularGIF.getCode()) {
			try {
			    JSONObject jsonObject = new JSONObject(result);
				// An empty ImageList array shows an error dialog and keeps the current list. Only
				// a non-empty reply is mapped to ImageListResponse.
				JSONArray array = jsonObject.getJSONArray("ImageList");
				if (array.length() > 0) {
					imageList = AppUtils.getObjectMapper().readValue(result,
							ImageListResponse.class);
					// categories 17 and 13 keep the server's order
					boolean shouldShuffle = requestCode == RequestType.GetCategoryImage.getCode() ? selectedCategory != 17 && selectedCategory != 13 : true;
					if (shouldShuffle) {
						long seed = System.nanoTime();
						Collections.shuffle(imageList.getImages(), new Random(
								seed));
					}
					fullImageList = (ImageListResponse) AppUtils
							.deepCopy(imageList);
					setupAdapter(true);
				} else {
					AppUtils.showErrorDialog(MainActivity.this, "Data not found!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Hides the category panel and loads one category. -1 does nothing and 0 means all images.
	 * Like onActivityResult, this records selectedCategory for the category 13 and 17 rule.
	 */
	public void loadCategory(int categoryId) {
		// selectedCategory is set even for -1, so the shuffle rule in onResult always sees the
		// last id passed here.
		selectedCategory = categoryId;
		categoryLayout.setVisibility(View.GONE);
		categoryToggle.setChecked(false);
		if (categoryId != -1) {
			updatePopularButton(0);
			if (categoryId != 0) {
				imageFetcher
						.loadCategoryImages(this, null, categoryId);
			} else {
				imageFetcher.loadImagesPage(this, null,
						RequestType.GetallImage.getCode());
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
	  Fragment fragment;
		  // The tag set by setupAdapter picks which adapter's cached fragments to read. A page
		  // whose fragment has not been created is null and skipped.
		  if (Integer.parseInt(imagePager.getTag().toString()) == 0) {
			  fragment = allImagesAdapter.fragments[position];
		  } else {
			  fragment = favoritesAdapter.fragments[position];
		  }
		  if (fragment != null) {
			  ((GridviewDetailFragment) fragment).loadAdapter();
		  }

		previousPosition = currentPosition;
		// A move to a higher or equal index counts as forward. Turning the other way restarts the
		// count at 1 or -1, so only unbroken runs reach 7: six forward turns then one back leave
		// -1, not 5.
		boolean direction = currentPosition > position ? false : true;
        int everySeventh = 7;
		if (direction) {
			scrollCount++;
		} else {
			scrollCount--;
		}

		if (lastDirection != direction) {
			scrollCount = direction ? 1 : -1;
			lastDirection = direction;
		}

		if (!adsRemoved) {
			// At a run of 7 the count resets whether or not an ad is ready. A shown ad is followed
			// at once by loading the next one.
			if (Math.abs(scrollCount) == everySeventh) {
				scrollCount = 0;
				if (interstitialAd != null) {
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
						loadInterstitialAd();
					}
				}
			}
		}
		currentPosition = position;
		// The page shown before goes back to its default adapter. After setupAdapter,
		// previousPosition is -1 and nothing is reverted.
		if (previousPosition >= 0) {
		    Fragment previousFragment;
			if (Integer.parseInt((imagePager.getTag().toString())) == 0) {
				previousFragment = allImagesAdapter.fragments[previousPosition];
			} else {
				previousFragment = favoritesAdapter.fragments[previousPosition];
			}
			if (previousFragment != null) {
				((GridviewDetailFragment) previousFragment)
						.loadDefaultAdapter();
			}
		}
		pageNumberText.setText((position + 1) + "/" + pageCount + "\t");
		// System.gc() only requests a collection, made after the grids have swapped adapters.
		System.gc();

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * shutdownNow interrupts running tasks and drops queued ones. An absent or already shut down
	 * pool is left alone.
	 */
	public void shutdownExecutor() {
		if (executor != null && !executor.isShutdown()) {
      executor.shutdownNow();
    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data.getBooleanExtra(Constants.isFromCatKey, false)) {
				int categoryId = data.getIntExtra(Constants.resultKey, -1);
				selectedCategory = categoryId;
				categoryToggle.setChecked(false);
				if (categoryId != -1) {
					updatePopularButton(0);
					if (categoryId != 0) {
						imageFetcher.loadCategoryImages(MainActivity.this,
								null, categoryId);
					} else {
						imageFetcher
								.loadImagesPage(MainActivity.this, null,
										RequestType.GetallImage.getCode());
					}
				}
			} else {

				int selection = data.getIntExtra(Constants.resultKey, -1);
				switch (selection) {

				case Constants.favoriteResult:
					updatePopularButton(0);
					if (favoriteToggle.isChecked()) {
						List<ImageInfo> favoriteList = favoritesManager
								.getImages();

						if (favoriteList != null) {
							imageList = new ImageListResponse();
							imageList.setImages(favoriteList);
							setupAdapter(false);
						} else {
							AppUtils.showToast(MainActivity.this,
									"No favourite image available.");
							favoriteToggle.setChecked(false);
						}

					} else if (fullImageList != null) {
							imageList = fullImageList;
							setupAdapter(true);
					}
					break;

				case Constants.inviteResult:
					AppUtils.shareGifChooser(MainActivity.this, null,
							getResources().getString(R.string.invite_body));
					break;

				case Constants.feedbackResult:
					AppUtils.shareEmailToPackage(MainActivity.this, null,
							"com.google.android.gm", getResources().getString(
									R.string.feedback_to), getResources()
									.getString(
											R.string.feedback_subject_name), "");
					break;

				case Constants.cameraResult:

					startActivity(new Intent(MainActivity.this, CameraBrust.class));

					break;

				case Constants.popularResult:

					// The popular button's tag must already have been set by updatePopularButton,
					// since parseInt reads it here.
					if (Integer.parseInt(popularButton.getTag().toString()) == 0) {

						imageFetcher.loadPopularGifs(this, null,
								RequestType.GetPopularGIF.getCode());

						updatePopularButton(1);
					} else {

						imageFetcher.loadImagesPage(this, null,
								RequestType.GetallImage.getCode());

						updatePopularButton(0);
					}

					break;

				case Constants.dailyResult:
					updatePopularButton(0);
					imageFetcher.loadImagesPage(this, null,
							RequestType.GetDailyImage.getCode());

					break;

				}

			}
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		animating = false;
		if (animation == slideUpAnimation) {
			transparentLayout.setVisibility(View.GONE);
		} else {
			transparentLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		animating = true;
	}

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedbtn:
			categoryLayout.setVisibility(View.GONE);
			AppUtils.shareEmailToPackage(MainActivity.this, null,
					"com.google.android.gm", getResources().getString(
							R.string.feedback_to), getResources().getString(
							R.string.feedback_subject_name), "");
			break;
		case R.id.daliy:
			categoryLayout.setVisibility(View.GONE);
			updatePopularButton(0);
			imageFetcher.loadImagesPage(this, null,
					RequestType.GetDailyImage.getCode());

			break;
		case R.id.categorybtn:
			// Opening the panel builds a new CategoryPagerAdapter, so its fragments and grids are
			// rebuilt from the static icons each time. The camera panel is closed either way.
			if (categoryLayout.getVisibility() == View.GONE) {
				categoryPagerAdapter = new CategoryPagerAdapter(this, this.getSupportFragmentManager());
				categoryPager.setAdapter(categoryPagerAdapter);
				categoryLayout.setVisibility(View.VISIBLE);
			} else {
				categoryLayout.setVisibility(View.GONE);
			}
			if (cameraLayout.getVisibility() == View.VISIBLE) {
				cameraLayout.setVisibility(View.GONE);
			}
			break;

		case R.id.fav:
			categoryLayout.setVisibility(View.GONE);
			updatePopularButton(0);
			// A ToggleButton flips its state before the click listener runs. When checked, the
			// database list replaces imageList and goes to the favourites pager; a null list shows
			// a toast and unchecks the toggle. When unchecked, fullImageList returns without a
			// reload.
			if (favoriteToggle.isChecked()) {
				List<ImageInfo> favoriteList = favoritesManager.getImages();

				if (favoriteList != null) {
					imageList = new ImageListResponse();
					imageList.setImages(favoriteList);
					setupAdapter(false);
				} else {
					AppUtils.showToast(this, "No favourite image available.");
					favoriteToggle.setChecked(false);
				}
			} else if (fullImageList != null) {
				imageList = fullImageList;
				setupAdapter(true);
			}
			// With no full list yet, the load still on its way shows it when it comes back.
			break;

		case R.id.cameraeditor:
			categoryLayout.setVisibility(View.GONE);

			if (cameraLayout.getVisibility() == View.GONE) {
				cameraLayout.setVisibility(View.VISIBLE);
			}
			if (categoryLayout.getVisibility() == View.VISIBLE) {
				categoryLayout.setVisibility(View.GONE);
			}

			break;

		case R.id.popular:
			categoryLayout.setVisibility(View.GONE);

			// Tag 0 loads popular GIFs and flips the tag to 1. Tag 1 reloads all images and flips
			// it back to 0. The flip happens before the reply arrives.
			if (Integer.parseInt(popularButton.getTag().toString()) == 0) {

				imageFetcher.loadPopularGifs(this, null,
						RequestType.GetPopularGIF.getCode());

				updatePopularButton(1);

			} else {
				imageFetcher.loadImagesPage(this, null,
						RequestType.GetallImage.getCode());
				updatePopularButton(0);
			}
			break;

		case R.id.invite:
			categoryLayout.setVisibility(View.GONE);
			AppUtils.shareGifChooser(MainActivity.this, null, getResources()
					.getString(R.string.invite_body));

			break;

		// photo and video both fall through to open CameraBrust.
		case R.id.photo:

		case R.id.video:
			startActivity(new Intent(MainActivity.this, CameraBrust.class));
			break;

		case R.id.back_btn:
			cameraLayout.setVisibility(View.GONE);
			break;

		case R.id.bckbtn:
			// The arrows move one page from currentPosition, and the previous button stops at page
			// 0.
			if (currentPosition > 0) {
				imagePager.setCurrentItem(currentPosition - 1);
			}
			break;
		case R.id.fwdbtn:
			if (currentPosition < pageCount) {
				imagePager.setCurrentItem(currentPosition + 1);
			}
			break;

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Swaps the stored width and height. Each becomes the helper's height when it equals the
		// helper's width, and the helper's width otherwise. If the helper gives 1080 and 1920, a
		// stored 1080 x 1920 turns into 1920 x 1080, and the sizes below repeat initViews'
		// arithmetic on it.
		screenWidth = screenWidth == screenHelper.getScreenWidth() ? screenHelper
				.getScreenHeight() : screenHelper.getScreenWidth();
		screenHeight = screenHeight == screenHelper.getScreenWidth() ? screenHelper
				.getScreenHeight() : screenHelper.getScreenWidth();
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				screenWidth / gridDivisor, screenWidth / gridDivisor);
		linearParams.gravity = Gravity.CENTER;
		linearParams.rightMargin = (int) ((linearParams.width * 3 / marginDivisor) * 0.5f);
		linearParams.leftMargin = (int) ((linearParams.width * 3 / marginDivisor) * 0.5f);
		LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				(int) ((screenHeight - linearParams.height * 1.5f) * 0.8));
		imagePager.setLayoutParams(pagerParams);
		feedbackButton.setLayoutParams(linearParams);
		categoryToggle.setLayoutParams(linearParams);
		LinearLayout.LayoutParams dailyParams = new LinearLayout.LayoutParams(
				(int) (linearParams.width * 1.25f),
				(int) (linearParams.height * 1.21f));
		dailyParams.gravity = Gravity.CENTER;
		dailyParams.rightMargin = (int) ((linearParams.width * 3 / marginDivisor) * 0.5f);
		dailyParams.leftMargin = (int) ((linearParams.width * 3 / marginDivisor) * 0.5f);
		dailyButton.setLayoutParams(dailyParams);
		inviteButton.setLayoutParams(linearParams);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(screenWidth / gridDivisor,
				screenWidth / gridDivisor);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		previousButton.setLayoutParams(relativeParams);
		relativeParams = new RelativeLayout.LayoutParams(screenWidth / gridDivisor,
				screenWidth / gridDivisor);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		nextButton.setLayoutParams(relativeParams);
		cameraEditorButton.setLayoutParams(linearParams);
		RelativeLayout.LayoutParams mainBackParams = new RelativeLayout.LayoutParams(
				screenWidth / gridDivisor, screenWidth / gridDivisor);
		backButton.setOnClickListener(this);
		backButton.setLayoutParams(mainBackParams);
		favoriteToggle.setLayoutParams(linearParams);
		popularButton.setLayoutParams(dailyParams);
		Fragment fragment;
		// currentPosition stays -1, and the pager has no tag, until a list has loaded and its
		// first page is selected; before that there is no grid to reload.
		if (currentPosition >= 0) {
			if (Integer.parseInt(imagePager.getTag().toString()) == 0) {
				fragment = allImagesAdapter.fragments[currentPosition];
			} else {
				fragment = favoritesAdapter.fragments[currentPosition];
			}
			if (fragment != null) {
				((GridviewDetailFragment) fragment).loadAdapter();
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews needs the inflated layout, so setContentView comes first. The first image load
		// starts in onResume, which finds imageList null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager_main);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the image pool, then empties lazyListDir in an AsyncTask so the file deletions run
		// off the main thread.
		shutdownExecutor();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Only the directory's direct entries are deleted; the directory itself stays.
				if (StorageDirs.lazyListDir.isDirectory()) {
					String[] children = StorageDirs.lazyListDir.list();
					for (int i = 0; i < children.length; i++) {
						new File(StorageDirs.lazyListDir, children[i])
								.delete();
					}
				}
				return null;
			}
		}.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// adsRemoved is read again on each resume, so a change to the preference takes effect on
		// return. With ads on, a new interstitial is requested every time.
		adsRemoved = AppUtils.getPreferenceFlag(this);

		if (!adsRemoved) {
			loadInterstitialAd();
		} else {
			if (adView.getVisibility() == View.VISIBLE) {
				adView.setVisibility(View.GONE);
			}
		}
		// With favourites showing, the list is rebuilt only when the database count differs from
		// the shown count and is above zero. A changed count shows on return; an emptied database
		// keeps the old list.
		if (favoriteToggle.isChecked()) {
			List<ImageInfo> favoriteList = favoritesManager.getImages();
			if (favoriteList != null) {
				if (!(imageList.getImages().size() == favoriteList.size())) {

					if (favoriteList.size() > 0) {
						imageList = new ImageListResponse();
						imageList.setImages(favoriteList);
						setupAdapter(false);
					}
				}
			}
		} else {
			// Without favourites, a load starts only while no list exists, which on first launch
			// fetches all images.
			if (imageList == null) {
				imageFetcher.loadImagesPage(this, null,
						RequestType.GetallImage.getCode());
			}
		}
	}

}
