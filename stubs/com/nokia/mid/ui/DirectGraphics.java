package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI API DirectGraphics, which no registry here serves: only the member the
 * game calls, an ARGB polygon fill.
 */
public interface DirectGraphics {
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
