/*
 * Stand-in for Nokia's UI API FullCanvas, which belongs to the phone and is served by no registry:
 * a Canvas that covers the whole screen. Only Canvas members are used by the game.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
