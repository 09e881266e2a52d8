/*
 * Shows a grid of GIF items passed in the fragment arguments and hands each click up to the
 * hosting activity. onViewCreated reads a GifItemList plus a start index and total count from the
 * arguments and builds a GifListAdapter with this fragment as its click listener. onItemClick then
 * forwards the whole list, the clicked item and its position through ItemActionListener.
 */
package com.obdero.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.gifgrid.GifListAdapter;
import com.obdero.dialog.SegmentProgressDialog;
import com.obdero.model.GifItem;
import com.obdero.model.GifItemList;
import com.obdero.model.ItemActionListener;
import com.obdero.model.ItemClickListener;
import com.obdero.model.ProgressListener;
import com.obdero.utils.AppUtils;
import com.jaldetia.Hi5GIF.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class GiffyThemeFragment extends Fragment implements ItemClickListener {

	GridViewWithHeaderAndFooter gridView;
	GifListAdapter adapter;
	ImageView topImage;
	SegmentProgressDialog loadingDialog;
	ProgressListener loader;
	ItemActionListener callback;
	int selectedPosition;
	
	View rootView = null;
	int itemCount=0;
	
	GifItemList gifts;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView =  inflater.inflate(R.layout.main_theam, container, false);
		return rootView;
	
	}
	
	 @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		 super.onViewCreated(view, savedInstanceState);

		// Uses the view kept from onCreateView, so it depends on that method having inflated
		// main_theam.
		gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gridView);
		// The host activity must implement ItemActionListener, or the cast throws.
		callback = (ItemActionListener)getActivity();
		
		int height = (int)AppUtils.dpToPx(getActivity(), 290);
		new RelativeLayout.LayoutParams(
				 RelativeLayout.LayoutParams.MATCH_PARENT, height);
		
		Bundle bundle = this.getArguments();
		// Without arguments no adapter is set, so the grid stays empty and gifts stays null.
		if(bundle!=null){
			
			int endIndex = bundle.getInt("forward", 0);
			int startIndex=bundle.getInt("prevoius", 0);
			gifts = (GifItemList) bundle.getSerializable("giftsArr");
			// Counts the items actually passed, which may differ from the "forward" total given to
			// the adapter.
			itemCount = gifts.getItems().size();
			adapter=new GifListAdapter(getActivity(),this,startIndex,gifts.getItems());
			adapter.setTotalCount(endIndex);
			gridView.setAdapter(adapter);
			
			}
		
		topImage = (ImageView) rootView.findViewById(R.id.theam_top);
		// loader points at the same dialog object, seen as a ProgressListener.
		loadingDialog = new SegmentProgressDialog(getActivity());
		loadingDialog.setCanceledOnTouchOutside(false);
		loader = loadingDialog;
		
	}


	/**
	 * The chosen position is stored before the callback, so it is already set when the activity
	 * reacts.
	 */
	@Override
	public void onItemClick(GifItem gift, int position) {
		selectedPosition = position;
		callback.onItemAction(gifts,gift,position);
		
	}
}
