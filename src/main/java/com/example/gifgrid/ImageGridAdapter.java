/*
 * Backs a grid of image cells, one per ImageInfo. Each cell is half the screen height tall and is
 * tinted by its position from Constants.cardColors. Tapping a cell opens ImageChild, passing the
 * absolute position (startPosition plus the cell's position) and the imageList of the hosting
 * MainActivity. Cell child views are kept in a holder stored as the view tag, and no image is
 * loaded here.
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
import com.obdero.model.ImageInfo;
import com.obdero.utils.Constants;
import com.obdero.utils.ScreenSize;
import com.jaldetia.Hi5GIF.R;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ImageGridAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	List<ImageInfo> items;
	int halfWidth;
	int halfHeight;
	ScreenSize metrics;
	int startPosition;
	LinearLayout.LayoutParams itemLayoutParams;
	private Context context;

	public ImageGridAdapter(List<ImageInfo> items, Context context, int startPosition) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;

		this.items = items;
		this.metrics = new ScreenSize(context);
		this.halfWidth = this.metrics.getScreenWidth() / 2;
		this.halfHeight = this.metrics.getScreenHeight() / 2;
		this.startPosition = startPosition;
		// Every cell's main layout gets this height, so a screen 1920 tall gives cells 960 tall,
		// whatever the item count.
		itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, halfHeight);

	}

	public View createItemView() {
		return inflater.inflate(R.layout.custom_imageview, null);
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageGridViewHolder holder;

		if (convertView == null) {
			convertView = createItemView();
			holder = new ImageGridViewHolder();

			holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.mainlayout);
			holder.image = (GifImageView) convertView.findViewById(R.id.image1);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar1);
			// The progress bar is hidden once, when the cell is created, and rebinding never shows
			// it again.
			holder.progressBar.setVisibility(View.GONE);
			holder.mainLayout.setLayoutParams(this.itemLayoutParams);
			convertView.setTag(holder);
		} else {
			holder = (ImageGridViewHolder) convertView.getTag();
		}

		// cardColors is indexed by the raw position, so it needs at least as many entries as
		// items, or binding throws ArrayIndexOutOfBoundsException.
		holder.image.setBackgroundColor(Constants.cardColors[position]);
		holder.image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The context has to be a MainActivity, or the tap throws ClassCastException.
				// "postion" carries the absolute index, so startPosition 8 with cell 2 sends 10.
				context.startActivity(new Intent(context, ImageChild.class).putExtra("postion", startPosition + position).putExtra("ImageList", ((MainActivity) context).imageList));
			}
		});
		return convertView;
	}

	/**
	 * Caches a cell's child views for reuse across rebinds.
	 */
	public static class ImageGridViewHolder {

		RelativeLayout mainLayout;
		GifImageView image;
		ProgressBar progressBar;
	}
}
