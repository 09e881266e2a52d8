package com.obdero.model;

/**
 * Listener for an action on an item of a list.
 */
public interface ItemActionListener {
    /**
     * The position is the item's index in the list.
     */
    void onItemAction(GifItemList list, GifItem item, int position);
}
