package com.obdero.model;

/**
 * Click listener for a gif item at a position.
 */
public interface ItemClickListener {
    /**
     * Called with the tapped item and its position in the list.
     */
    void onItemClick(GifItem item, int pos);
}
