/*
 * Backs a grid of image cells that load lazily. While images are enabled, the first time a
 * position is bound its GIF is loaded by a GifLoaderTask, which is submitted to an
 * ExecutorProvider that must be the context itself. Positions already submitted are kept in
 * loadedPositions, so scrolling back or rebinding does not submit them again. Taps open ImageChild
 * with the absolute position, a "bytes" flag and MainActivity's imageList.
 */
package com.example.gifgrid;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.example.gifdemo.ImageChild;
import com.example.gifdemo.MainActivity;
import com.obdero.model.GifLoaderTask;
import com.obdero.model.ImageInfo;
import com.obdero.utils.Constants;
import com.obdero.utils.ScreenSize;
import com.jaldetia.Hi5GIF.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import pl.droidsonroids.gif.GifImageView;

public class LazyImageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	List<ImageInfo> items;
	ScreenSize metrics;
	int itemHeight;
	int startPosition;
	LinearLayout.LayoutParams itemLayoutParams;
	ExecutorProvider provider;
	boolean imagesEnabled;
	private List<Integer> loadedPositions;

	public LazyImageAdapter(List<ImageInfo> items, Context context, int startPosition) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.items = items;
		// The cast fails at construction with ClassCastException if the context does not implement
		// ExecutorProvider.
		this.provider = (ExecutorProvider) context;
		this.metrics = new ScreenSize(context);
		int itemWidth = this.metrics.getScreenWidth() / MainActivity.gridDivisor;

		// The height is 40% of the screen height left after one and a half item widths. For
		// example, a width of 1080 with gridDivisor 3 gives itemWidth 360, and a height of 1920
		// then gives (1920 - 540) * 0.4 = 552. gridDivisor must not be zero.
		this.itemHeight = (int) ((this.metrics.getScreenHeight() - itemWidth * 1.5f) * 0.4);
		this.startPosition = startPosition;
		itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
		this.loadedPositions = new ArrayList<Integer>();

	}

	public View createItemView() {
		return inflater.inflate(R.layout.custom_imageview, null);
	}

	/**
	 * Positions bound while images are disabled are not recorded, so they still load once this is
	 * set to true and they are bound again.
	 */
	public void setImagesEnabled(boolean value) {
		imagesEnabled = value;
		if (imagesEnabled) {
			provider.getExecutor();
		}
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Implemented by the hosting context. getView queues image loads through submitTask.
	 */
	public interface ExecutorProvider {
		public void submitTask(Runnable r);

		public ExecutorService getExecutor();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LazyImageViewHolder holder;

		if (convertView == null) {
			convertView = createItemView();
			holder = new LazyImageViewHolder();

			holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.mainlayout);
			holder.image = (GifImageView) convertView.findViewById(R.id.image1);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar1);
			holder.mainLayout.setLayoutParams(this.itemLayoutParams);
			convertView.setTag(holder);
		} else {
			holder = (LazyImageViewHolder) convertView.getTag();
		}

		// The raw position indexes cardColors, so the array needs an entry for every item.
		holder.image.setBackgroundColor(Constants.cardColors[position]);

		// each position is loaded only once
		if (imagesEnabled && !this.loadedPositions.contains(position)) {
			// The position is recorded before the task runs, so a load that fails is not submitted
			// again for that position.
			this.loadedPositions.add(position);
			this.provider.submitTask(new GifLoaderTask(this.items.get(position).getImageId(), holder.image, holder.progressBar, context, null));
		}

		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ImageChild.class);
				intent.putExtra("postion", startPosition + position);
				// "bytes" is set here, while ImageGridAdapter opens the same screen without it.
				intent.putExtra("bytes", true);
				// The tap throws ClassCastException unless the context is a MainActivity.
				intent.putExtra("ImageList", ((MainActivity) context).imageList);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Caches a cell's child views for reuse across rebinds.
	 */
	public static class LazyImageViewHolder {

		RelativeLayout mainLayout;
		GifImageView image;
		ProgressBar progressBar;
	}
}
