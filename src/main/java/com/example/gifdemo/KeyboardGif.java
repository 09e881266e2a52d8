/*
 * Lets the user pick a gallery image and scale it to the screen size with a bundled ffmpeg binary,
 * or build a GIF that lays out overlayText as one letter GIF per character. Both jobs run as
 * AsyncTasks that share the activity's progressDialog: each onPreExecute shows a fresh
 * non-cancelable dialog and the finishing step dismisses whichever dialog the field holds. Picking
 * goes through startActivityForResult with pickRequestCode, and onActivityResult turns the
 * returned URI into a file path in imagePath before it starts the conversion. onCreate copies
 * object31.gif from assets into the app's data directory the first time.
 */
package com.example.gifdemo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.obdero.utils.AppUtils;
import com.obdero.utils.FileCopier;
import com.obdero.utils.ScreenSize;
import com.obdero.utils.StorageDirs;
import com.jaldetia.Hi5GIF.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class KeyboardGif extends Activity implements View.OnClickListener {
	/**
	 * Sent with the pick intent and checked in onActivityResult; results carrying any other
	 * request code are ignored.
	 */
	private static int pickRequestCode = 1;
	ScreenSize screenHelper;
	String imagePath;
	/**
	 * Resolved once when the class loads and shared by every instance; the converted PNG is
	 * written here.
	 */
	private static String appDir = StorageDirs.lazyListDir
			.getAbsolutePath();
	/**
	 * Split on runs of whitespace into words by GifCreateTask.
	 */
	String overlayText="new syatycoisa";
	ProgressDialog progressDialog;
	String packageName;
	Button pickButton,createButton;

	private class GifCreateTask extends AsyncTask {
		protected void finishTextGif(String gifPath) {
			super.onPostExecute(gifPath);
			progressDialog.dismiss();
		}

		/**
		 * Builds the input list and the filter chain in step: each -i appended after the first
		 * pairs with one overlaychar increment, so input n is overlaid by the step that turns [vn]
		 * into [vn+1]. Input 0, the first character, is not overlaid but padded into [v1]. Cells
		 * are 70 px, newx counts columns and rows counts rows.
		 */
		protected String buildTextGif(String... params) {
			File f = new File(StorageDirs.hi5gifDir + "/f.gif");
			if (f.exists()) {
				f.delete();
			}
			final String delimiter = "\\s+";
			int newx = 0;
			int index = 0,overlaychar=0;
			String[] words = overlayText.split(delimiter);
			int rows = 0;
			String videoInputs = "";
			String filterString = "";
			int count = 0;
			int size = words.length;
			// One letter GIF per character, placed on a 70px grid that wraps after ten cells
			for (String word : words) {
				int len = word.length();
				// The offset added before each word is its word number: 0, then 1, then 2. For "ab
				// cd", a is the base, b goes to x=70, newx then becomes 2+1=3, so t.gif and c both
				// go to x=210 and d to x=280, all on row 0.
				newx += index++;
				// A word that would run past column 10 starts a new row at column 0, and because
				// newx is then zero the t.gif input below is skipped for that word.
				if (newx + len > 10)
					rows++;
				if (newx + len > 10)
					newx = 0;
				if (newx != 0) {
					overlaychar++;
					videoInputs += "-i," + StorageDirs.hi5gifDir
							+ "/t.gif" + ",";
					filterString += "[v" + overlaychar + "][" + overlaychar+ ":0]overlay=" + (newx*70) + ":" + (rows*70) + "[v" + (overlaychar + 1)+ "];";
				}
				for (int charIndex = 0; charIndex < len; charIndex++) {
					char c = word.charAt(charIndex);
					// Only the last character of the last word gets no trailing comma.
					String suffix = (count == size - 1 && charIndex == len - 1 ? ""
							: ",");
					videoInputs += "-i," + StorageDirs.hi5gifDir
							+ "/f" +Character.toLowerCase( c )+ ".gif" + suffix;
					// The very first character is input 0, the padded base, so it only moves the
					// column on.
					if(count==0&&charIndex==0){
						newx++;
					}else{
					overlaychar++;
					
					// Inside a word the wrap happens only past column 10, so a letter can still
					// land at column 10 (x=700).
					if (newx > 10) {
						rows++;
					}

					if (newx > 10)
						newx = 0;
					// Only the last character's overlay ends in [out], the label -map selects.
					// Text with a single character adds no overlay, so it writes no [out].
					String suffix2 = (count == size - 1 && charIndex == len - 1 ? "[out]": "[v"+ (overlaychar + 1) + "];");
					filterString += "[v" + overlaychar + "][" + overlaychar
							+ ":0]overlay=" + (newx*70) + ":" + (rows*70) + suffix2;
					newx++;
					}
				}
				count++;
			}
			// The arguments are joined with commas and then split, so no path in them may contain
			// a comma.
			String[] commandHead = ("/data/data/" + packageName + "/ffmpeg,-f,gif").split(",");
			
			// The canvas is 720 px wide and one 70 px cell tall per row: rows 0 gives 720x70, rows
			// 1 gives 720x140. -y overwrites f.gif.
			String[] commands = AppUtils.concatArrays(commandHead,
					videoInputs.split(","), new String[] {"-filter_complex",
							"[0:0]pad=720:"+((rows+1)*70)+"[v1];" + filterString, "-map", "[out]",
							"-y", StorageDirs.hi5gifDir + "/f.gif" });
			String[] command2s = { "/data/data/" + packageName + "/ffmpeg", "-i",
					StorageDirs.hi5gifDir.getAbsolutePath() + "/fa.gif",
					"-i", StorageDirs.hi5gifDir.getAbsolutePath() + "/fh.gif",
					"-filter_complex", "[0:0]pad=140:70[t1];[t1][1:0]overlay=70:0",
					"-y", appDir + "/f.gif" };
			 AppUtils.runFfmpeg(commands);
			// Returns null, so onPostExecute gets no path.
			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// execute(new String[0]) passes its String[] straight through as the varargs array, so
			// this cast holds; the parameters are never read.
			return buildTextGif((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishTextGif((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(KeyboardGif.this);
			progressDialog.setMessage(getResources().getString(R.string.Creating));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	private class ImageConvertTask extends AsyncTask {
		protected void finishConversion(String gifPath) {
			super.onPostExecute(gifPath);
			progressDialog.dismiss();
		}

		protected String convertImage(String... params) {
			// Deletes any earlier conversion before a new one is made.
			File f = new File(appDir + "/griffiti.png");
			if (f.exists()) {
				f.delete();
			}
			// %dX%d yields a size such as 720X1280 for ffmpeg's -s option.
			String size = String.format("%dX%d",
					screenHelper.getScreenWidth(), screenHelper.getScreenHeight());
			String[] commands = { "/data/data/" + packageName + "/ffmpeg", "-f",
					"image2", "-i", imagePath, "-s", size,
					appDir + "/griffiti.png" };
			// The command has already captured the picked path, so imagePath can now be repointed
			// to the converted PNG, which the task returns.
			imagePath=appDir + "/griffiti.png";
			 AppUtils.runFfmpeg(commands);
			return imagePath;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return convertImage((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishConversion((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(KeyboardGif.this);
			progressDialog.setMessage(getResources().getString(R.string.Creating));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == pickRequestCode
				&& resultCode == Activity.RESULT_OK) {
			if (data != null) {

				try {
					// Turns the picked URI into a file path through the MediaStore DATA column,
					// reading only the first row.
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);
					try {
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						imagePath= cursor.getString(columnIndex);
					} finally {
						cursor.close();
					}
					// The conversion starts only once a path has been read.
					new ImageConvertTask().execute(new String[0]);
					
				} catch (Exception e) {
					// Any failure, including a missing row or a null cursor, lands here, shows a
					// toast and starts no conversion.
					Toast.makeText(KeyboardGif.this, "invalide_image", Toast.LENGTH_LONG)
							.show();

				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image2:
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					pickRequestCode);
			break;
		case R.id.image1:
			new GifCreateTask().execute(new String[0]);
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.giffiti_layout);
		pickButton = (Button) findViewById(R.id.image2);
		packageName = getApplicationContext().getPackageName();
		pickButton.setOnClickListener(this);
		createButton = (Button) findViewById(R.id.image1);
		createButton.setOnClickListener(this);
		screenHelper = new ScreenSize(KeyboardGif.this);
		try {
			String filename = "/data/data/"
					+ getApplicationContext().getPackageName()
					+ "/object31.gif";
			// Copied from assets only when absent, so later launches reuse the file; an
			// IOException is only logged.
			if (!new File(filename).exists()) {
				InputStream inputStream = getAssets().open("object31.gif");
				new FileCopier(inputStream, filename).writeToFile();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
