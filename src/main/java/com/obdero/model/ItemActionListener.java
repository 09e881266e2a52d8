package com.obdero.model;

/**
 * Listener for an action on an item of a list.
 */
public interface ItemActionListener {
    /**
     * The action code is an int whose meaning is set by the caller.
     */
    void onItemAction(GifItemList titles, GifItem title, int action);
}
