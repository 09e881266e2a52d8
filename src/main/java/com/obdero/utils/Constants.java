/*
 * Holds app-wide values: server base paths, CategoryDialog result codes, intent-extra keys,
 * billing identifiers, and arrays of labels, colours and drawables. Paired arrays line up by index
 * and must keep the same count and order: categoryNames with categoryIcons (16 each), colorRatios
 * with filterIcons (7), and roundColorIcons with colorResIds (6).
 */
package com.obdero.utils;

import com.jaldetia.Hi5GIF.R;

import java.util.Arrays;
import java.util.List;

public class Constants {

    public enum Mode {
        LISTFRAGMENT, GIFFYTHEME, GIFFYDETAILPAGER
    }

    // hosts of the gif files and category images
    public static final String smallGifBaseUrl = "http://gifs.example/gifs/small/";
    /**
     * Each base ends in a slash, so only a file name needs appending.
     */
    public static final String bigGifBaseUrl = "http://gifs.example/gifs/big/";
    public static final String categoryImageUrl = "http://gifs.example/categories/";

    // results of CategoryDialog
    public static final int favoriteResult = 1;
    /**
     * The six results are distinct, and editorRequestCode sits well apart from them.
     */
    public static final int inviteResult = 2;
    public static final int feedbackResult = 3;
    public static final int cameraResult = 4;
    public static final int popularResult = 5;
    public static final int dailyResult = 6;
    public static final int editorRequestCode = 100;

    // intent extras
    public static final String isFromCatKey = "isFromCat";
    public static final String resultKey = "result";
    public static final String fileNameKey = "fileName";
    public static final String filterKey = "filter";
    public static final String gifDurationKey = "gifDuration";
    public static final String positionKey = "position";
    public static final String resizeKey = "resize";
    public static final String camPosKey = "camPos";
    public static final String widthKey = "width";
    public static final String offsetKey = "offset";

    public static final String prefsName = "Hi5GIFPrefs";
    public static final String removeAction = "removeAds";

    // in-app billing: no key is kept in the app
    public static final String licenseKey = "";
    public static final String noAdsProductId = "remove_ads";
    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> purchasedProductIds = Arrays.asList(noAdsProductId);

    // "id,label": 0 is all images, 1000/2000/3000 open sub-category lists
    public static final String[] categoryNames = {"0,All", "1000,Events", "2000,Trending",
            "3000,Festivals", "1,Love", "2,Funny", "3,Birthday", "4,Animals", "5,Cartoons",
            "6,Sports", "7,Greetings", "8,Reactions", "9,Dance", "10,Food", "13,Alphabets",
            "17,Numbers"};
    /**
     * Same order as categoryNames: index 0 is cat_all for "0,All", index 1 cat_events for
     * "1000,Events", and so on.
     */
    public static final int[] categoryIcons = {R.drawable.cat_all, R.drawable.cat_events,
            R.drawable.cat_trending, R.drawable.cat_festivals, R.drawable.cat_love,
            R.drawable.cat_funny, R.drawable.cat_birthday, R.drawable.cat_animals,
            R.drawable.cat_cartoons, R.drawable.cat_sports, R.drawable.cat_greetings,
            R.drawable.cat_reactions, R.drawable.cat_dance, R.drawable.cat_food,
            R.drawable.cat_alphabets, R.drawable.cat_numbers};

    // gamma "r:g:b" of the colour filters, with their icons
    public static final String[] colorRatios = {"1:1:1", "1.5:1:1", "1:1.5:1", "1:1:1.5",
            "1.5:1.5:1", "1:1.5:1.5", "1.5:1:1.5"};
    /**
     * Each icon names the channel raised by the ratio at the same index: "1.5:1:1" pairs with
     * filter_red, "1.5:1.5:1" with filter_yellow.
     */
    public static final int[] filterIcons = {R.drawable.filter_normal, R.drawable.filter_red,
            R.drawable.filter_green, R.drawable.filter_blue, R.drawable.filter_yellow,
            R.drawable.filter_cyan, R.drawable.filter_magenta};

    /**
     * The FF alpha byte makes every colour opaque; as int literals these values are negative.
     */
    public static final int[] cardColors = {0xFFF8BBD0, 0xFFE1BEE7, 0xFFC5CAE9, 0xFFB3E5FC,
            0xFFB2DFDB, 0xFFDCEDC8, 0xFFFFF9C4, 0xFFFFE0B2, 0xFFD7CCC8};
    /**
     * Nine opaque colours, not paired with roundColorIcons, which has six.
     */
    public static final int[] colorPalette = {0xFFFFFFFF, 0xFF000000, 0xFFF44336, 0xFF4CAF50,
            0xFF2196F3, 0xFFFFEB3B, 0xFF00BCD4, 0xFFE91E63, 0xFFFF9800};
    public static final int[] roundColorIcons = {R.drawable.round_white, R.drawable.round_black,
            R.drawable.round_red, R.drawable.round_green, R.drawable.round_blue,
            R.drawable.round_orange};
    /**
     * Matches roundColorIcons by index: white, black, red, green, blue, orange.
     */
    public static final int[] colorResIds = {android.R.color.white, android.R.color.black,
            android.R.color.holo_red_light, android.R.color.holo_green_light,
            android.R.color.holo_blue_light, android.R.color.holo_orange_light};

    // assets, from Debian's fonts-dejavu-core
    public static final String[] fontFileNames = {"fonts/DejaVuSerif.ttf",
            "fonts/DejaVuSansMono.ttf", "fonts/DejaVuSans-ExtraLight.ttf"};

    // copied from assets into the app's data folder
    public static final String[] ffmpegBinaries = {"ffmpeg"};
    // copied from assets into hi5gifDir: watermarks, Giffiti background, KeyboardGif letters
    public static final String[] sampleFileNames = {"sample.png", "sample_90.png",
            "sample_270.png", "key_bg1.png", "t.gif", "fa.gif", "fb.gif", "fc.gif", "fd.gif",
            "fe.gif", "ff.gif", "fg.gif", "fh.gif", "fi.gif", "fj.gif", "fk.gif", "fl.gif",
            "fm.gif", "fn.gif", "fo.gif", "fp.gif", "fq.gif", "fr.gif", "fs.gif", "ft.gif",
            "fu.gif", "fv.gif", "fw.gif", "fx.gif", "fy.gif", "fz.gif"};
}
