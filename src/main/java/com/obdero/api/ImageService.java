/*
 * Starts one HttpPostTask per call, each aimed at a fixed service endpoint and delivering its JSON
 * to the given fragment, or to the context when the fragment is null. The request code chosen here
 * is what the receiver's onResult sees, which is how the receiver tells responses apart.
 */
package com.obdero.api;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ImageService {

    public void loadImagesPage(Context context, Fragment sender, int type) {
        HttpPostTask task = new HttpPostTask(context, sender);
        // Only the GetallImage code picks the count endpoint; every other type goes to the
        // daily-images endpoint.
        if (type == ServiceTypes.RequestType.GetallImage.getCode()) {
            task.setup(type, "http://api.example/WebService/GIFCreater/GetTotalCountV2.php", null);
        } else {
            task.setup(type, "http://api.example/WebService/GIFCreater/GetDailyImages.php", null);
        }
        task.execute(new Void[0]);
    }

    public void loadSubCategories(Context context, Fragment sender, int type, Integer catId) {
        HttpPostTask task = new HttpPostTask(context, sender);
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        // catId is sent as its decimal string; a null catId would be sent as the text "null".
        params.add(new BasicNameValuePair("CategoryId", "" + catId));
        // The category id, not type, is the request code, so the receiver gets catId back as
        // reqId.
        task.setup(catId, "http://api.example/WebService/GIFCreater/GetSubCategoryList.php", params);
        task.execute(new Void[0]);
    }

    public void loadCategoryImages(Context context, Fragment sender, Integer id) {
        HttpPostTask task = new HttpPostTask(context, sender);
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("CategoryId", "" + id));
        task.setup(ServiceTypes.RequestType.GetCategoryImage.getCode(), "http://api.example/WebService/GIFCreater/GetImagesByCategory.php", params);
        task.execute(new Void[0]);
    }

    public void loadPopularGifs(Context context, Fragment sender, int type) {
        HttpPostTask task = new HttpPostTask(context, sender);
        if(type==ServiceTypes.RequestType.GetPopularGIF.getCode()) {
            task.setup(type, "http://api.example/WebService/GIFCreater/GetPopularGIF.php", null);
        }
        task.execute(new Void[0]);
    }

}
