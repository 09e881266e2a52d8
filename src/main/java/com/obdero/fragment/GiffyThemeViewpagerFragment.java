/*
 * One pager page that shows a theme's background image and downloads a theme GIF on click.
 * onViewCreated takes a GifItem from the arguments and has GifImageLoader load its image into the
 * top view while the progress bar is shown. A click starts DownloadTask, which shows the segment
 * dialog, streams the GIF into AppUtils.rootDir while reporting percentages to it, and dismisses
 * it when done. A GIF already present in rootDir is not downloaded again. loadingDialog and loader
 * are the same object, so progress and dismissal go to one dialog.
 */
package com.obdero.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obdero.dialog.SegmentProgressDialog;
import com.obdero.model.GifImageLoader;
import com.obdero.model.GifItem;
import com.obdero.model.ItemClickListener;
import com.obdero.model.ProgressListener;
import com.obdero.utils.AppUtils;
import com.jaldetia.Hi5GIF.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class GiffyThemeViewpagerFragment extends Fragment implements ItemClickListener {

	static int pageSize=20;
	ImageView topImage;
	SegmentProgressDialog loadingDialog;
	ProgressBar progressBar;
	ProgressListener loader;
	GifImageLoader imageLoader;
	View rootView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView =  inflater.inflate(R.layout.giffy_pager, container, false);
		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		// Without arguments nothing is loaded and topImage and progressBar stay null.
		Bundle bundle = this.getArguments();
		if(bundle!=null){
			
			imageLoader = new GifImageLoader(getActivity());
			GifItem item = (GifItem) bundle.getSerializable("giftsArr");
			topImage = (ImageView) rootView.findViewById(R.id.theam_top);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
			imageLoader .load (item.getId(),topImage,progressBar, GifImageLoader.ImageType.BACKGROUND);

		}
		
		// Created whether or not arguments exist, because any click uses it through DownloadTask.
		loadingDialog = new SegmentProgressDialog(getActivity());
		loadingDialog.setCanceledOnTouchOutside(false);
		loader = loadingDialog;

	}


	/**
	 * The position is ignored; each click starts a new task for the clicked item.
	 */
	@Override
	public void onItemClick(GifItem gift, int position) {
		
			new DownloadTask().execute(new GifItem[]{gift});
		}

		// Downloads the gif of the item into the root directory unless it is already there
		class DownloadTask extends AsyncTask {

			/**
			 * The file name is the last URL segment. For id "abc" that is "abc.gif", stored at
			 * rootDir/abc.gif, and an existing file there skips the network entirely.
			 */
			protected GifItem downloadGif(GifItem... items){
				
				GifItem item = items[0];
				
				String url = "https://gifs.example/themes/"+item.getId()+".gif";
				String[] urlParts = url.split("/");
				String name = urlParts[urlParts.length-1];
				String fileName = AppUtils.rootDir
						+ "/" + name;
				
				
				File file = new File(fileName);

				if (!file.exists()) {
					
					try {
						
						 int count;
				            // openStream opens a new connection, so the body comes from a second
				            // request; the first connection here is used only for the content
				            // length.
				            URL giffyUrl = new URL("https://gifs.example/themes/"+item.getId()+".gif");
				            URLConnection connection = giffyUrl.openConnection();
				            connection.connect();
				            // used to report the download as a 0-100% progress
				            int lengthOfFile = connection.getContentLength();

				            // download the file
				            InputStream input = new BufferedInputStream(giffyUrl.openStream(), 8192);
				            // Writes to the same path as the file checked above, built from the
				            // same URL segment.
				            OutputStream output = new FileOutputStream(AppUtils.rootDir + "/" +urlParts[urlParts.length-1]);

				            try {
				                byte data[] = new byte[1024];

				                long total = 0;

				                while ((count = input.read(data)) != -1) {
				                    total += count;
				                    // publishing the progress, when the length is known....
				                    if (lengthOfFile > 0) {
				                        // Because total is a long, total*100 cannot overflow for
				                        // large files. For example, 51200 of 204800 bytes gives
				                        // 25. An unknown length of -1 skips progress reports.
				                        publishProgress(new String[]{""+(int)((total*100)/lengthOfFile)});
				                    }
				                    output.write(data, 0, count);
				                }

				                output.flush();
				            } finally {
				                output.close();
				                input.close();
				            }
						

					} catch (Exception e1) {
						// a broken download leaves no file that would pass for the whole gif
						file.delete();
					}
						
					// The item is returned whether it was downloaded, found, or failed;
					// onPostExecute only closes the dialog.
					return item;
					
				}
				else{
					
					return item;
					
				}
			}

			protected void dismissLoading(GifItem item){
				loadingDialog.dismiss();
				
				
			}

			/**
			 * Turns the percentage string back into an int for the dialog.
			 */
			protected void updateProgress(String... progress){
				loader.onProgress(Integer.parseInt(progress[0]));
			}

			/**
			 * execute receives new GifItem[]{gift} and publishProgress receives new String[]{...},
			 * so the runtime arrays match the casts here and in onProgressUpdate.
			 */
			@Override
			protected Object doInBackground(Object[] gif) {
				return downloadGif((GifItem[])gif);
			}

			@Override
			protected void onPostExecute(Object gif) {
				dismissLoading((GifItem) gif);
			}

			/**
			 * Runs on the UI thread before doInBackground, so the dialog is visible for the whole
			 * download.
			 */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingDialog.show();
			}

			@Override
			protected void onProgressUpdate(Object[] progress) {
				updateProgress((String[])progress);
			}

		}

	
}
