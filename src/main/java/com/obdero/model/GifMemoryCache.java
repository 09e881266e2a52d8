/*
 * Holds decoded GIFs by key behind soft references in a synchronized map, so the runtime may
 * reclaim them under memory pressure.
 */
package com.obdero.model;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

public class GifMemoryCache {
    private Map<String, SoftReference<GifDrawable>> cache=Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<GifDrawable>>(10, 1.5f, true));

    public GifDrawable getGif(String id){
        if(!cache.containsKey(id))
            return null;
        SoftReference<GifDrawable> ref=cache.get(id);
        // Returns null both for an unknown key and for a reclaimed drawable.
        return ref.get();
    }

    public void putGif(String id, GifDrawable gif){
        cache.put(id, new SoftReference<>(gif));
    }
}
