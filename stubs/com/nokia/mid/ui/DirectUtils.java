package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API DirectUtils, which no registry here serves. The DirectGraphics it
 * hands out fills a polygon in an ARGB colour: the polygon's bounding box is scanned row by row
 * with the even-odd rule, and the covered pixels are drawn onto the Graphics as an image with an
 * alpha channel, which blends them with what is already there.
 */
public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int width = right - left;
                int height = bottom - top;
                if (width <= 0 || height <= 0) {
                    return;
                }
                int[] pixels = new int[width * height];
                for (int row = 0; row < height; row++) {
                    // Sample each pixel at its centre; a pixel is inside when a ray to its left
                    // crosses the edges an odd number of times.
                    float py = top + row + 0.5f;
                    for (int col = 0; col < width; col++) {
                        float px = left + col + 0.5f;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            float xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                            float xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            pixels[row * width + col] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
