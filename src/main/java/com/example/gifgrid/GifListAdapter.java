/*
 * Backs a list view with a window of GIF items that starts at a fixed offset. Each row shows the
 * item's title and loads its thumbnail through GifImageLoader. Tapping the thumbnail goes to an
 * ItemClickListener, and tapping the download button fires an ACTION_VIEW intent on the item's
 * URL. The row count is the value given to setTotalCount minus the offset, so setTotalCount has to
 * run before the list asks for its count, and that total must not go past the size of items. Rows
 * are reused through a holder stored as the view tag.
 */
package com.example.gifgrid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdero.model.GifImageLoader;
import com.obdero.model.GifItem;
import com.obdero.model.ItemClickListener;
import com.obdero.utils.AppUtils;
import com.obdero.utils.ScreenSize;
import com.jaldetia.Hi5GIF.R;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class GifListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	Handler handler;
	List<GifItem> items;
	LinearLayout.LayoutParams thumbLayoutParams;
	LinearLayout.LayoutParams topBarLayoutParams;
	GifImageLoader imageLoader;
	ItemClickListener listener;
	int totalCount;
	Context context;
	int firstPosition;

	public GifListAdapter(Context context, Fragment fragment, int firstPosition, List<GifItem> items) {
		this.inflater = LayoutInflater.from(context);

		ScreenSize metrics = new ScreenSize(context);

		int thumbHeight = (int) (metrics.getScreenWidth() * 0.35f);
		int topBarHeight = (int) (metrics.getScreenWidth() * 0.25f);

		thumbLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, thumbHeight);
		// The top bar's height is half of the screen height left after this offset. For example, a
		// screen height of 1920 with an offset of 480 gives (1920 - 480) * 0.5 = 720.
		int topOffset = (int) (AppUtils.dpToPx(context, 50) + AppUtils.dpToPx(context, 110));
		topBarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((metrics.getScreenHeight() - topOffset) * 0.5f));
		this.handler = new Handler();
		imageLoader = new GifImageLoader(context);

		this.items = items;
		// the click listener is the fragment if one is given, else the context
		if (fragment != null) {
			// The cast throws ClassCastException if the fragment does not implement
			// ItemClickListener, or, when fragment is null, if the context does not.
			listener = (ItemClickListener) fragment;
		} else

			listener = (ItemClickListener) context;

		this.context = context;
		this.firstPosition = firstPosition;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	@Override
	public int getCount() {
		// Rows run from firstPosition up to totalCount, so a totalCount of 20 with firstPosition 5
		// gives 15 rows. Before setTotalCount is called, totalCount is 0.
		return this.totalCount - this.firstPosition;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Adds the offset to turn a row position into an index into items. getView picks its item
		// this way, so row 0 shows items[firstPosition].
		return firstPosition + position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GifListViewHolder holder;

		if (convertView == null) {
			holder = new GifListViewHolder();

			convertView = inflater.inflate(R.layout.custom_gif_background, null);

			holder.favButton = (Button) convertView.findViewById(R.id.fav_icon);
			holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
			holder.thumbnail = (GifImageView) convertView.findViewById(R.id.imageview);
			holder.topBar = (RelativeLayout) convertView.findViewById(R.id.top_bar);
			holder.downloadButton = (Button) convertView.findViewById(R.id.download_btn);
			// Only new rows get the top bar sizing here, and recycled rows already carry it.
			holder.topBar.setLayoutParams(this.topBarLayoutParams);
			convertView.setTag(holder);
		}

		else {

			holder = (GifListViewHolder) convertView.getTag();

		}
		// The listeners below capture index, so each rebind replaces them with listeners bound to
		// the row's current item rather than the one it showed before.
		int index = (int) getItemId(position);
		holder.itemName.setText(items.get(index).getTitle());
		imageLoader.load(this.items.get(index).getId(), holder.thumbnail, null, GifImageLoader.ImageType.THUMBNAIL);
		holder.thumbnail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onItemClick(items.get(index), index);
			}
		});
		holder.favButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		holder.downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// startActivity throws ActivityNotFoundException if no activity handles
				// ACTION_VIEW for this URL.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(index).getUrl()));
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Holds a row's child views so that rebinding a recycled row skips findViewById.
	 */
	class GifListViewHolder {

		GifImageView thumbnail;
		Button downloadButton;
		Button favButton;
		TextView itemName;
		RelativeLayout topBar;
	}
}
