/*
 * Feeds a view pager in one of three modes. GIFFYTHEME pages split totalThemeCount themes into
 * groups of four, and GIFFYDETAILPAGER pages each show the theme at selectedIndex. Any other mode
 * pages through items four at a time as GridviewDetailFragment pages, which needs the LISTFRAGMENT
 * setup from the constructor. Each page gets the range of indices it covers as "prevoius"
 * (inclusive) to "forward" (exclusive). Only LISTFRAGMENT sets pageCount in the constructor, so
 * the theme modes need setTotalThemeCount and setThemes to be called before the pager asks for
 * pages.
 */
package com.example.gifgrid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.obdero.fragment.GiffyThemeFragment;
import com.obdero.fragment.GiffyThemeViewpagerFragment;
import com.obdero.fragment.GridviewDetailFragment;
import com.obdero.model.GifItemList;
import com.obdero.model.ImageInfo;
import com.obdero.utils.Constants.Mode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemePagerAdapter extends FragmentPagerAdapter {

	/** Collection of fragments */
	public Fragment[] fragments;
	public Mode mode;
	private static int gridPageSize = 4;
	private FragmentManager fragmentManager;
	private static int gridAlignment = 2;
	private static int themePageSize = 4;
	private Map<Integer, String> titles;
	List<ImageInfo> items;

	int pageCount;
	GifItemList themes;
	int giftCount;
	int selectedIndex;

	public int totalThemeCount;

	public ThemePagerAdapter(Context context, FragmentManager fm, Mode mode, List<ImageInfo> items) {
		super(fm);
		this.mode = mode;

		fragmentManager = fm;
		switch (mode) {
		case LISTFRAGMENT:
			this.items = items;
			this.titles = new HashMap<Integer, String>();
			// round the page size down to a multiple of the grid alignment
			gridPageSize = gridPageSize - (gridPageSize % gridAlignment);
			// Ceiling division: 10 items at 4 per page give 2 + 1 = 3 pages.
			this.pageCount = (this.items.size() / gridPageSize) + ((this.items.size() % gridPageSize) == 0 ? 0 : 1);
			this.fragments = new Fragment[this.pageCount];
			break;
		default:
			break;

		}
	}

	@Override
	public Fragment getItem(int pos) {

		Bundle args = new Bundle();
		Fragment f;
		switch (mode) {
		case GIFFYTHEME:
			f = new GiffyThemeFragment();
			final int currentIndex = pos + 1;
			args.putInt("prevoius", themePageSize * pos);
			// The last page ends at totalThemeCount instead of a full group, so with 10 themes
			// page index 2 covers 8 to 10.
			args.putInt("forward", (currentIndex == pageCount) ? totalThemeCount : currentIndex * themePageSize);
			args.putSerializable("giftsArr", themes);
			f.setArguments(args);
			break;

		case GIFFYDETAILPAGER:
			f = new GiffyThemeViewpagerFragment();
			args.putSerializable("giftsArr", themes.getItems().get(selectedIndex));
			f.setArguments(args);
			break;

		default:
			// Grid pages are cached per position, while pages in the two theme modes are built new
			// on every call.
			if (fragments[pos] == null) {
				final int pageNumber = pos + 1;
				args.putInt("prevoius", gridPageSize * pos);
				args.putInt("forward", pageNumber == pageCount ? this.items.size() : pageNumber * gridPageSize);
				f = new GridviewDetailFragment();

				// A fragment that has not been added yet has no tag, so the title stored here is
				// null.
				String title = f.getTag();
				titles.put(pos, title);
				f.setArguments(args);
				fragments[pos] = f;

			}
			f = fragments[pos];
			break;
		}

		return f;
	}

	// Removed, not detached: a later adapter on the same pager finds no stale page by its tag.
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// executePendingTransactions carries out the removal at once, and commitAllowingStateLoss
		// lets it run even after the host's state has been saved.
		fragmentManager.beginTransaction().remove((Fragment) object).commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
	}

	public void setThemes(GifItemList themes) {
		giftCount = themes.getItems().size();
		this.themes = themes;
	}

	@Override
	public int getCount() {
		return this.pageCount;
	}

	public void setTotalThemeCount(int totalThemeCount) {
		this.totalThemeCount = totalThemeCount;
		int remainder = (this.totalThemeCount % themePageSize);
		// Ceiling division again: 9 themes at 4 per page give 2 + 1 = 3 pages.
		pageCount = (this.totalThemeCount / themePageSize) + ((remainder == 0) ? 0 : 1);

	}

}
