/*
 * Shows a category picker activity that ends by returning its choice to the caller through
 * setResult and finish, with extras under Constants.isFromCatKey and Constants.resultKey.
 * Quick-action buttons return a fixed code, a tap on the background or close button returns -1,
 * and a category tile returns its id. Tiles with id 1000, 2000 or 3000 keep the picker open
 * instead: they start a sub-category request through ImageService, and its JSON comes back to the
 * tile's CategoryDetailFragment, which swaps the grid to a CategoryListAdapter of server items.
 * The inner adapters read the activity's screenWidth and titleView, so they must be created
 * through a CategoryDialog instance.
 */
package com.obdero.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.gifdemo.MainActivity;
import com.obdero.api.HttpPostTask;
import com.obdero.api.ImageService;
import com.obdero.api.ServiceTypes;
import com.obdero.model.CategoryItem;
import com.obdero.model.SearchResponse;
import com.obdero.utils.AppUtils;
import com.obdero.utils.AutoResizeTextView;
import com.obdero.utils.Constants;
import com.obdero.utils.ScreenSize;
import com.jaldetia.Hi5GIF.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class CategoryDialog extends FragmentActivity implements View.OnClickListener {

    private Button popularButton, cameraEditorButton, feedButton, dailyButton;
    RelativeLayout mainLayout, masterLayout;
    LinearLayout topLayout;
    TextView titleView;
    ImageButton closeButton;
    private Button inviteButton;
    CirclePageIndicator circleIndicator;
    ScreenSize screenHelper;
    /**
     * Width used to size buttons and grid cells; onConfigurationChanged may replace it with the
     * screen height.
     */
    int screenWidth;
    CategoryPagerAdapter pagerAdapter;
    ViewPager viewPager;
    ToggleButton favButton, categoryButton;

    public void initViews() {
        viewPager = (ViewPager) findViewById(R.id.myviewpager);
        masterLayout = (RelativeLayout) findViewById(R.id.masterll);
        masterLayout.setOnClickListener(this);
        mainLayout = (RelativeLayout) findViewById(R.id.main_rl);
        titleView = (TextView) findViewById(R.id.title);
        topLayout = (LinearLayout) findViewById(R.id.simple_top);
        screenHelper = new ScreenSize(this);
        screenWidth = screenHelper.getScreenWidth();
        circleIndicator = (CirclePageIndicator) findViewById(R.id.circle_indicator
        );
        // Button side is a fraction of the width: with a width of 1080 and a gridDivisor of 5,
        // buttonSize is 216, and quick buttons get 1.2 times that, 259 px.
        int buttonSize = screenWidth / MainActivity.gridDivisor;

        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        categoryParams.gravity = Gravity.CENTER;
        // Integer division happens before the 0.5 factor: with buttonSize 216 and a marginDivisor
        // of 10, 648 / 10 gives 64, then 32 px on each side.
        categoryParams.rightMargin = (int) (buttonSize * 3 / MainActivity.marginDivisor * 0.5f);
        categoryParams.leftMargin = (int) (buttonSize * 3 / MainActivity.marginDivisor * 0.5f);

        LinearLayout.LayoutParams quickParams = new LinearLayout.LayoutParams((int) (buttonSize*1.2), (int) (buttonSize*1.2));
        quickParams.gravity = Gravity.CENTER;
        quickParams.rightMargin = (int) (buttonSize * 3 / MainActivity.marginDivisor * 0.5f);
        quickParams.leftMargin = (int) (buttonSize * 3 / MainActivity.marginDivisor * 0.5f);

        dailyButton = (Button) findViewById(R.id.daliy);
        dailyButton.setOnClickListener(this);
        dailyButton.setLayoutParams(quickParams);
        popularButton = (Button) findViewById(R.id.popular);
        popularButton.setLayoutParams(quickParams);
        popularButton.setOnClickListener(this);
        feedButton = (Button) findViewById(R.id.feedbtn);
        feedButton.setLayoutParams(categoryParams);
        feedButton.setOnClickListener(this);
        inviteButton = (Button) findViewById(R.id.invite);
        inviteButton.setLayoutParams(categoryParams);
        inviteButton.setOnClickListener(this);
        cameraEditorButton = (Button) findViewById(R.id.cameraeditor);
        cameraEditorButton.setLayoutParams(categoryParams);
        cameraEditorButton.setOnClickListener(this);
        favButton = (ToggleButton) findViewById(R.id.fav);
        favButton.setLayoutParams(categoryParams);
        favButton.setOnClickListener(this);
        categoryButton = (ToggleButton) findViewById(R.id.categorybtn);
        categoryButton.setOnClickListener(this);
        categoryButton.setLayoutParams(categoryParams);
        // The adapter must be on the pager before setViewPager, since the indicator reads its
        // pages from it.
        pagerAdapter = new CategoryPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        circleIndicator.setViewPager(viewPager);
        closeButton = (ImageButton) findViewById(R.id.closebtn);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        Intent result = new Intent();
        // Every handled view sets both extras and finishes; the default branch leaves the activity
        // open without a result.
        switch (view.getId()) {

            // Close and background taps share one branch and report isFromCatKey true with a
            // result of -1.
            case R.id.closebtn:
            case R.id.masterll:
                result.putExtra(Constants.isFromCatKey, true);
                result.putExtra(Constants.resultKey, -1);
                setResult(RESULT_OK, result);
                finish();
                break;

            // Quick actions report isFromCatKey false, so the caller reads resultKey as one of the
            // Constants action codes rather than as a category id.
            case R.id.feedbtn:
                result.putExtra(Constants.isFromCatKey, false);
                result.putExtra(Constants.resultKey, Constants.feedbackResult);
                setResult(RESULT_OK, result);
                finish();
                break;

            case R.id.daliy:
                result.putExtra(Constants.isFromCatKey, false);
                result.putExtra(Constants.resultKey, Constants.dailyResult);
                setResult(RESULT_OK, result);
                finish();
                break;

            case R.id.fav:
                result.putExtra(Constants.isFromCatKey, false);
                result.putExtra(Constants.resultKey, Constants.favoriteResult);
                setResult(RESULT_OK, result);
                finish();
                break;

            case R.id.cameraeditor:
                result.putExtra(Constants.isFromCatKey, false);
                result.putExtra(Constants.resultKey, Constants.cameraResult);
                setResult(RESULT_OK, result);
                finish();
                break;

            case R.id.popular:
                result.putExtra(Constants.isFromCatKey, false);
                result.putExtra(Constants.resultKey, Constants.popularResult);
                setResult(RESULT_OK, result);
                finish();
                break;

            case R.id.invite:
                result.putExtra(Constants.isFromCatKey, false);
                result.putExtra(Constants.resultKey, Constants.inviteResult);
                setResult(RESULT_OK, result);
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Swaps between the two screen dimensions: if the stored width still equals the reported
        // width, the height is taken, so a stored 1080 on a reported 1080 by 1920 screen becomes
        // 1920; otherwise the reported width is taken.
        if (screenWidth == screenHelper.getScreenWidth()) {
            screenWidth = screenHelper.getScreenHeight();
        } else {
            screenWidth = screenHelper.getScreenWidth();
        }
        viewPager.setAdapter(pagerAdapter);
        int size = screenWidth / MainActivity.gridDivisor;
        // RelativeLayout params are used, so topLayout is expected to sit in a RelativeLayout; its
        // side is 1.2 times the grid unit, e.g. 1920 / 5 = 384 gives 460 with a gridDivisor of 5.
        RelativeLayout.LayoutParams quickParams = new RelativeLayout.LayoutParams((int) (size * 1.2), (int) (size * 1.2));
        topLayout.setLayoutParams(quickParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose findViewById calls would otherwise return
        // null.
        setContentView(R.layout.category_dialog);
        initViews();
    }

    /**
     * Splits Constants.categoryIcons into pages of itemsPerPage tiles and builds one
     * CategoryDetailFragment per page, caching each in fragments.
     */
    public class CategoryPagerAdapter extends FragmentPagerAdapter {
        public Fragment fragments[];
        private int itemsPerPage = 16;
        int pageCount;
        CategoryDetailFragment currentFragment;
        public CategoryPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            // Rounds itemsPerPage down to a multiple of 4; 16 stays 16, while 18 would become 16.
            itemsPerPage = itemsPerPage - itemsPerPage % 4;
            // Page count is the ceiling of icons over itemsPerPage: 35 icons give 35 / 16 = 2,
            // plus 1 for the remainder, so 3 pages, while 32 icons give exactly 2.
            pageCount = (Constants.categoryIcons.length / itemsPerPage);
            pageCount = pageCount + (Constants.categoryIcons.length % itemsPerPage == 0 ? 0 : 1);
            fragments = new Fragment[pageCount];
        }

        // Page fragment for the given position, created once and cached
        @Override
        public Fragment getItem(int pos) {
            Fragment fragment = null;
            Bundle bundle = new Bundle();
            if (fragments[pos] == null) {
                int pageNumber = pos + 1;
                // The bundle keys, including the spelling "prevoius", must match what
                // CategoryDetailFragment reads in onViewCreated.
                bundle.putInt("prevoius", itemsPerPage * pos);
                // Each page gets a half-open range: with 35 icons, index 1 gets 16 to 32, and the
                // last page, index 2, gets 32 to 35 rather than 48.
                bundle.putInt("forward", pageNumber == pageCount ? (Constants.categoryIcons.length) : pageNumber * itemsPerPage);
                currentFragment = new CategoryDetailFragment();
                currentFragment.setArguments(bundle);
                fragment = currentFragment;
                fragments[pos] = fragment;
            } else {
                fragment = fragments[pos];
            }
            return fragment;
        }

        // Number of pages
        @Override
        public int getCount() {
            // The pager requests only positions below this count, so with 1 getItem is called for
            // position 0 alone.
            return 1;
        }
    }


    /**
     * Hosts one page's grid and also receives sub-category responses, since it is passed as the
     * HttpPostTask sender when a tile is tapped.
     */
    public static class CategoryDetailFragment extends Fragment implements HttpPostTask.ResponseCallback {
        int forwardIndex, previousIndex;
        GridView gridView;

        View rootView = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // attachToRoot is false because the pager adds the returned view to its container
            // itself.
            rootView = inflater.inflate(
                    R.layout.gridview_category, container, false);
            return rootView;
        }

        public void setupGrid() {
            gridView = (GridView) rootView.findViewById(R.id.gridviewer);
            // The grid adapter is an inner class of CategoryDialog, so the host activity must be a
            // CategoryDialog or the cast throws; this fragment is passed in so that tile taps
            // route responses back here.
            CategoryGridAdapter gridAdapter = ((CategoryDialog) getActivity()).new CategoryGridAdapter(previousIndex, forwardIndex, Constants.categoryNames, Constants.categoryIcons, gridView, this);
            gridView.setAdapter(gridAdapter);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Arguments are set by CategoryPagerAdapter.getItem; the range is read before
            // setupGrid so it is in place when the adapter is built.
            Bundle bundle = getArguments();
            previousIndex = bundle.getInt("prevoius");
            forwardIndex = bundle.getInt("forward");
            setupGrid();
        }

        @Override
        public void onResult(String jsonResult, int reqId) {
            try {
                // reqId is the category id that ImageService.loadSubCategories used as request
                // code; any parse or adapter failure is caught and printed, leaving the grid as it
                // was.
                SearchResponse response = AppUtils.getObjectMapper().readValue(jsonResult, SearchResponse.class);
                CategoryListAdapter adapter = null;
                // Category 2000 results are sorted by number and all others by date before the
                // grid switches to the list adapter.
                if (reqId == 2000) {
                    adapter = ((CategoryDialog) getActivity()).new CategoryListAdapter(AppUtils.sortByNumber(response.getItems()), reqId);
                } else {
                    adapter = ((CategoryDialog) getActivity()).new CategoryListAdapter(AppUtils.sortByDate(response.getItems()), reqId);
                }
                gridView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds category tiles from parallel arrays: each names entry is an "id,caption" string, and
     * icons holds the drawable id for the same position.
     */
    public class CategoryGridAdapter extends BaseAdapter {
        GridView gridView;
        int count, startIndex;
        private LayoutInflater inflater;
        List<String> names;
        int imageResIds[];
        Fragment fragment;
        LinearLayout.LayoutParams layoutParams;

        public CategoryGridAdapter(int sIndex, int fIndex, String[] captions, int[] icons, GridView gv, Fragment frag) {
            startIndex = sIndex;
            count = fIndex - sIndex;
            inflater = LayoutInflater.from(CategoryDialog.this);
            names = new ArrayList<String>(Arrays.asList(captions));
            gridView = gv;
            this.imageResIds = icons;
            fragment = frag;
            // Cell side is screenWidth / 5.4, so a width of 1080 px gives 200 px.
            layoutParams = new LinearLayout.LayoutParams((int) (screenWidth / 5.4f), (int) (screenWidth / 5.4f));
        }

        public View inflateItemView() {
            return inflater.inflate(R.layout.custom_categoryview, null);
        }


        @Override
        public int getCount() {
            // Every name becomes a cell, and position indexes names and imageResIds directly, so
            // imageResIds needs at least as many entries as names.
            return names.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        class GridViewHolder {
            LinearLayout layout;
            pl.droidsonroids.gif.GifImageView image;
            AutoResizeTextView label;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GridViewHolder holder = null;
            // Child views are looked up once per inflated cell and kept in the tag, so recycled
            // cells skip findViewById.
            if (convertView == null) {
                convertView = inflateItemView();
                holder = new GridViewHolder();
                holder.layout = (LinearLayout) convertView.findViewById(R.id.mainlayout);
                holder.image = (pl.droidsonroids.gif.GifImageView) convertView.findViewById(R.id.image1);
                holder.label = (AutoResizeTextView) convertView.findViewById(R.id.txt);
                holder.layout.setLayoutParams(layoutParams);
                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }
            holder.image.setBackgroundResource(imageResIds[position]);
            // The caption is the second comma-separated field, e.g. "5,Sample" shows Sample; the
            // first three positions are wrapped in bold tags before Html.fromHtml renders them.
            String name = position > 2 ? names.get(position).split(",")[1] : "<b>" + names.get(position).split(",")[1] + "<b>";
            holder.label.setText(Html.fromHtml(name));
            // The listener is set on every bind, so a recycled cell always acts on its current
            // position.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int catId = Integer.parseInt(names.get(position).split(",")[0]);
                    // Ids 1000, 2000 and 3000 keep the picker open and load their sub-categories,
                    // with id 1000 getting a fixed title and the others their caption; parseInt
                    // throws if the first field is not a number.
                    if (catId == 1000 || catId == 2000 || catId == 3000) {
                        titleView.setText(catId == 1000 ? "Upcoming Events" : names.get(position).split(",")[1]);
                        ImageService service = new ImageService();
                        // fragment is the sender, so the JSON reaches that page's
                        // CategoryDetailFragment.onResult with catId as reqId.
                        service.loadSubCategories(CategoryDialog.this, fragment, ServiceTypes.RequestType.GetHoliday.getCode(), catId);
                    } else {
                        // Any other id ends the picker and hands the id back as a category choice.
                        Intent result = new Intent();
                        result.putExtra(Constants.isFromCatKey, true);
                        result.putExtra(Constants.resultKey, catId);
                        setResult(RESULT_OK, result);
                        finish();
                    }

                }
            });
            return convertView;
        }

    }

    /**
     * Shows server-returned sub-categories after a special tile is tapped; type is the parent
     * category id and decides the label format.
     */
    class CategoryListAdapter extends BaseAdapter {
        List<CategoryItem> items;
        private LayoutInflater inflater;
        private int type;
        private android.widget.LinearLayout.LayoutParams layoutParams;

        public CategoryListAdapter(List<CategoryItem> categoryItems, int reqid) {
            inflater = LayoutInflater.from(CategoryDialog.this);
            this.items = categoryItems;
            this.type = reqid;
            layoutParams = new LinearLayout.LayoutParams((int) (screenWidth / 5.4f), (int) (screenWidth / 5.4f));
        }

        public View inflateItemView() {
            return inflater.inflate(R.layout.custom_categoryview, null);
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        class ListViewHolder {
            LinearLayout layout;
            pl.droidsonroids.gif.GifImageView image;
            TextView label;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ListViewHolder holder = null;
            if (view == null) {
                view = inflateItemView();
                holder = new ListViewHolder();
                holder.layout = (LinearLayout) view.findViewById(R.id.mainlayout);
                holder.image = (pl.droidsonroids.gif.GifImageView) view.findViewById(R.id.image1);
                holder.label = (TextView) view.findViewById(R.id.txt);
                holder.layout.setLayoutParams(layoutParams);
                view.setTag(holder);
            } else {
                holder = (ListViewHolder) view.getTag();
            }

            // Each tile image is fetched with Ion from the category image base URL plus the item
            // id and ".png", bypassing Ion's cache on every bind.
            com.koushikdutta.ion.Ion.with(CategoryDialog.this).load(Constants.categoryImageUrl + items.get(i).getId() + ".png").noCache().intoImageView(holder.image);
            // Items under category 1000 show their description in italics on a second line; all
            // others show the name only.
            String name = type == 1000 ? items.get(i).getName() + "<br><i>" + items.get(i).getDescription() + "</i>" : items.get(i).getName();
            holder.label.setText(Html.fromHtml(name));
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item id arrives as a string and is parsed to int, which throws if it is
                    // not numeric, then returned like a top-level category choice.
                    int catId = Integer.parseInt(items.get(i).getId());
                    Intent result = new Intent();
                    result.putExtra(Constants.isFromCatKey, true);
                    result.putExtra(Constants.resultKey, catId);
                    setResult(RESULT_OK, result);
                    finish();
                }
            });


            return view;
        }


    }
}
