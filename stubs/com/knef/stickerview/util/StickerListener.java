// Stand-in for com.knef.stickerview.util.StickerListener: told when the user taps a StickerImageView (the hosting Activity implements it).
package com.knef.stickerview.util;

public interface StickerListener {
    void onStickerEvent();
}
