/*
 * Runs one form-encoded HTTP POST on a background thread and hands the response body, with a
 * caller-chosen request code, to a ResponseCallback on the UI thread. Callers construct it with a
 * Context or Fragment that implements the callback, call setup, then call execute with a Void
 * array. Before returning the body, the background step also copies bundled asset files into app
 * storage and makes the ffmpeg file executable. A blocking progress dialog covers the whole run.
 */
package com.obdero.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.obdero.utils.Constants;
import com.obdero.utils.FileCopier;
import com.obdero.utils.StorageDirs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPostTask extends AsyncTask{
    ResponseCallback listener;
    ProgressDialog progressDialog = null;
    List<NameValuePair> params;
    String url;
    boolean showProgress = true;
    Context context;
    Integer requestCode;

    /**
     * Whichever of fragment or context is used must implement ResponseCallback, or the cast throws
     * ClassCastException here at construction.
     */
    public HttpPostTask(Context context, Fragment fragment) {

        if (fragment != null) {
            listener = (ResponseCallback) fragment;
        } else {
            listener = (ResponseCallback) context;
        }
        this.context = context;
    }

    /**
     * Joins lines with no separator, so a body of "a", newline, "b" comes back as "ab"; closing
     * the reader also closes the stream.
     */
    private String readStream(InputStream is) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192)) {
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                sb.append(line);
                line = reader.readLine();
            }
            return sb.toString();
        }
    }


    /**
     * Any failure, from encoding to reading the body, is caught and printed, and the empty string
     * set at the start is returned instead of an exception.
     */
    private String postRequest(String url, List<NameValuePair> params) {

        String data = "";
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            request.setHeader("METHOD", "messageentry");
            if (params != null) {
                request.setEntity(new UrlEncodedFormEntity(params, ("UTF-8")));
            }
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            data = readStream(entity.getContent());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * requestCode is unboxed to int here, so it must be set, as setup does, before the task
     * finishes.
     */
    private void notifyListener(String result) {
        listener.onResult(result, requestCode);
    }

    /**
     * The POST runs first, but its result is returned only after the asset copying and chmod steps
     * finish.
     */
    protected String doWork(Void... arg0) {
        String pack = context.getApplicationContext().getPackageName();
        String result = postRequest(url, params);
//Copy bundled binaries from assets into the app's data folder if they are missing
        for (int i = 0; i < Constants.ffmpegBinaries.length; i++) {
            try {
                String fileLocation = "/data/data/" + pack + "/" + Constants.ffmpegBinaries[i];
                File file = new File(fileLocation);
                if (!file.exists()) {
                    InputStream inputStream = context.getAssets().open(Constants.ffmpegBinaries[i]);
                    FileCopier fc = new FileCopier(inputStream, fileLocation);
                    fc.writeToFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String fileName = null;
        String dirPath = StorageDirs.hi5gifDir.getAbsolutePath() + "/";

        // Sample files get no existence check and are copied on every run; an IOException on one
        // file is printed and the loop moves on to the next.
        for (String file : Constants.sampleFileNames) {
            fileName = file;
            String storagePath = dirPath + fileName;
            try {
                InputStream inputStream = context.getAssets().open(fileName);
                 FileCopier fc = new FileCopier(inputStream, storagePath);
               fc.writeToFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            String ffmpegPath = "/data/data/" + pack + "/ffmpeg";
            // Mode 755 makes the ffmpeg file executable; waitFor blocks until chmod exits, so the
            // mode is set before the result is returned.
            String[] command = new String[]{"/system/bin/chmod", "755", ffmpegPath};
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            java.lang.Process process = processBuilder.start();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setRequestCode(Integer id) {
        this.requestCode = id;
    }

    protected void setup(Integer id, String url, List<NameValuePair> list) {
        setRequestCode(id);
        setUrl(url);
        setParams(list);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }

    protected void deliverResult(String result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            notifyListener(result);
        } else {
            notifyListener(result);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The cast needs the runtime array to be a Void[], which holds when callers pass new
        // Void[0] as ImageService does; execute() with no arguments would pass an Object[] and
        // fail.
        return doWork((Void[]) objects);
    }

    @Override
    protected void onPostExecute(Object object) {
        deliverResult((String) object);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is built on the UI thread before the background work starts and cannot be
        // cancelled, so it stays up until deliverResult dismisses it.
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading..");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public interface ResponseCallback {
        void onResult(String jsonResult, int requestCode);
    }
}
