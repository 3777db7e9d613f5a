package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the
 * game calls. manipulation is a counter-clockwise rotation of 0, 90, 180 or 270 degrees, optionally
 * ORed with FLIP_HORIZONTAL, which mirrors the rotated image left to right.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
