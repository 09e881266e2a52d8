/*
 * Supplies one ImageviewDetailFragment per ImageInfo to a view pager. Each page is created on its
 * first request and then cached in fragments. Each page's arguments carry its position under
 * "postion", and only the first page ever requested also gets "IsFirsttime".
 */
package com.example.gifgrid;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obdero.fragment.ImageviewDetailFragment;
import com.obdero.model.ImageInfo;

import java.util.List;

public class ImagePagerAdapter extends FragmentPagerAdapter {

	public Fragment[] fragments;
	private boolean firstTime = true;
	int count;
	ImageviewDetailFragment currentFragment;

	public ImagePagerAdapter(Context context, FragmentManager fm, List<ImageInfo> items) {

		super(fm);

		this.count = items.size();
		// The page count and cache are sized once from the list, so later changes to items do not
		// change the number of pages.
		this.fragments = new Fragment[this.count];
	}

	@Override
	public Fragment getItem(int pos) {

		Bundle args = new Bundle();
		// only the first requested page is flagged as the first one
		if (firstTime) {
			args.putBoolean("IsFirsttime", firstTime);
			firstTime = false;
		}

		args.putInt("postion", pos);

		// A cached fragment is returned as it is, and the arguments built for a repeat request are
		// dropped.
		if (fragments[pos] == null) {
			currentFragment = new ImageviewDetailFragment();
			currentFragment.setArguments(args);
			fragments[pos] = currentFragment;
		}

		return fragments[pos];
	}

	@Override
	public int getCount() {
		return this.count;
	}
}
