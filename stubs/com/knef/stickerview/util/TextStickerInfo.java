// Stand-in for com.knef.stickerview.util.TextStickerInfo: a text sticker's text and colour, Serializable so it travels in an Intent.
package com.knef.stickerview.util;

import java.io.Serializable;

public class TextStickerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int color;
    private String text;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
