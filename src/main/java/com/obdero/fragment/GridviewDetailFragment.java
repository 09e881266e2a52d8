/*
 * Shows a slice of the hosting MainActivity's image list in a grid. The slice bounds come from the
 * "prevoius" and "forward" arguments. It starts with a LazyImageAdapter whose images are disabled;
 * loadAdapter swaps in one with images enabled, and loadDefaultAdapter swaps in an
 * ImageGridAdapter over the same slice. Both must be called only after onViewCreated has set the
 * grid and the items.
 */
package com.obdero.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.example.gifdemo.MainActivity;
import com.example.gifgrid.ImageGridAdapter;
import com.example.gifgrid.LazyImageAdapter;
import com.obdero.model.ImageInfo;
import com.jaldetia.Hi5GIF.R;

import java.util.List;

public class GridviewDetailFragment extends Fragment  {

	GridView gridView;
	LazyImageAdapter adapter;
	View rootView = null;
	int startIndex;
	int endIndex;
	List<ImageInfo> items;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

		rootView =  inflater.inflate(R.layout.activity_main, container, false);
		return rootView;

	}
	
	 @Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
		 super.onViewCreated(view, savedInstanceState);
		 
		 // Arguments are required here; a missing bundle ends in a NullPointerException on the
		 // first getInt.
		 Bundle bundle = this.getArguments();
			
			startIndex=bundle.getInt("prevoius");
			endIndex=bundle.getInt("forward");
			// The host must be MainActivity, or the cast throws.
			items = ((MainActivity)getActivity()).imageList.getImages();
			// subList keeps start and drops end. For example, 20 and 40 give the 20 images at
			// indices 20 to 39, as a view backed by the activity's list.
			items = items.subList(startIndex, endIndex);
		 
		 gridView=(GridView) rootView.findViewById(R.id.gridviewer);
		 // startIndex is passed so the adapter can relate slice positions to the full list.
		 adapter=new LazyImageAdapter(items,getActivity(),startIndex);
		 adapter.setImagesEnabled(false);
		 gridView.setAdapter(adapter);
		 
		 
		 
	 }
	public void loadDefaultAdapter() {

	 ImageGridAdapter adapter = new ImageGridAdapter(items, getActivity(),startIndex);
		gridView.setAdapter(adapter);
		
	}
	
	public void loadAdapter() {
		
		adapter=new LazyImageAdapter(items,getActivity(),startIndex);
		adapter.setImagesEnabled(true);
		gridView.setAdapter(adapter);
		
	}
}
