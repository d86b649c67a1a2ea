/*
 * Stand-in for Nokia's full-screen canvas (com.nokia.mid.ui.FullCanvas), which the phone provides
 * and no registry serves. It only puts the canvas in full-screen mode; the game reads the raw key
 * codes itself.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas rejects addCommand, but this one allows it.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
