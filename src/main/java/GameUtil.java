/*
 * Static helpers for a 240 by 320 J2ME screen: a speech bubble built from edge sprites,
 * length-prefixed array serialization over Data streams, big-endian byte decoding, random rolls,
 * image loading, outlined text, rectangle tests, integer trigonometry and a four-sector arc wipe.
 * The trigonometry works in whole degrees and reads tables scaled by 4096, so results are shifted
 * right by 12. The bubble and the arc wipe keep static state between calls. drawSpeechBubble grows
 * the bubble one tile per call through columns and rows. setArcMode primes arcAngles, which
 * drawArcAnimation advances each frame until isArcIdle reports true.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
	/**
	 * Quadrant chosen by the last drawSpeechBubble call: bit 0 is set when the anchor is in the
	 * right half (x at least 120), bit 1 when it is in the lower half (y at least 160).
	 */
	private static int direction = 0;
	/**
	 * Bubble size in 15-pixel tiles; drawSpeechBubble increments both on every call and caps them,
	 * so growth carries over from frame to frame and a new bubble starts small only if they are
	 * lowered first.
	 */
	public static int columns;
	public static int rows;
	private static Random random = new Random();
	// sin(0..90 degrees) scaled by 4096
	private static final int[] sinTable = {
		0, 71, 142, 214, 285, 357, 428, 499, 570, 641,
		711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
		1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
		2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
		2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
		3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
		3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
		3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
		4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095,
		4096
	};

	// tan(0..89 degrees) scaled by 4096
	private static final int[] atanTable = {
		/* 0 */          0,     71,    142,    214,    285,    358,    430,    502,
		/* 1 */        575,    649,    722,    795,    870,    945,   1020,   1097,
		/* 2 */       1173,   1251,   1330,   1410,   1489,   1572,   1654,   1738,
		/* 3 */       1822,   1908,   1997,   2086,   2177,   2269,   2364,   2461,
		/* 4 */       2559,   2659,   2762,   2867,   2975,   3085,   3199,   3316,
		/* 5 */       3436,   3559,   3688,   3819,   3955,   4096,   4241,   4392,
		/* 6 */       4548,   4713,   4881,   5059,   5243,   5437,   5637,   5850,
		/* 7 */       6072,   6307,   6555,   6816,   7094,   7391,   7706,   8039,
		/* 8 */       8399,   8788,   9203,   9651,  10138,  10666,  11261,  11897,
		/* 9 */      12611,  13403,  14296,  15286,  16441,  17749,  19281,  21083,
		/* 10*/      23233,  25847,  29146,  33367,  38978,  46811,  58723,  78283,
		/* 11*/     118062, 236241
	};

	private GameUtil() {
	}

	/**
	 * Reads the anchor from bubble[1] and bubble[2] and the limits from bubble[3] and bubble[4],
	 * grows the box by one tile each way, draws it extending toward the screen middle, and returns
	 * true once either size hits its limit; text appears only from then on. Example: with columns
	 * at 0 and a width limit of 100, the seventh call makes 7 * 15 = 105 exceed 100, so the width
	 * becomes 100, columns becomes 100 / 15 + 1 = 7 and the result is true; later calls repeat
	 * that clamp.
	 */
	public static final boolean drawSpeechBubble(Graphics g, int[] bubble, int idx, String text) {
		int centerX = bubble[1];
		int centerY = bubble[2];
		int maxWidth = bubble[3];
		int maxHeight = bubble[4];
		boolean clamped = false;

		int side;
		if (centerX < 120)
			side = 0;
		else
			side = 1;
		if (centerY < 160)
			direction = side;
		else
			direction = side | 2;

		int boxWidth;
		// Setting columns to maxWidth / 15 + 1 keeps the edge tiles covering the whole clamped
		// width, with the overhang cut off by the clip.
		if (++columns * 15 > maxWidth) {
			boxWidth = maxWidth;
			columns = maxWidth / 15 + 1;
			clamped = true;
		} else {
			boxWidth = columns * 15;
		}

		int boxHeight;
		if (++rows * 15 > maxHeight) {
			boxHeight = maxHeight;
			rows = maxHeight / 15 + 1;
			clamped = true;
		} else {
			boxHeight = rows * 15;
		}

		// Cases 0 and 1 place the box below the anchor and 2 and 3 above it; even cases extend
		// right and odd cases left. Top and bottom edges are tiled across columns and side edges
		// down rows, each sprite clipped to a 2-pixel strip so only a border line shows.
		switch (direction) {
			case 0:
				g.setColor(0x8047BEDE);
				g.fillRect(centerX + 10, centerY - 5, boxWidth, boxHeight);
				for (int i = 0; i < columns; i++) {
					g.setClip(centerX + 9, centerY - 6, boxWidth + 1, 2);
					ScreenManager.drawSpriteAt(g, 590084, centerX + 10 + i * 15, centerY - 4);
					g.setClip(centerX + 9, centerY + boxHeight - 6, boxWidth + 1, 2);
					ScreenManager.drawSpriteAt(g, 590086, centerX + 10 + i * 15, centerY + boxHeight - 6);
				}
				for (int i = 0; i < rows; i++) {
					g.setClip(centerX + 9, centerY - 6, 2, boxHeight);
					ScreenManager.drawSpriteAt(g, 590088, centerX + 11, centerY - 5 + i * 15);
					g.setClip(centerX + 9 + boxWidth, centerY - 6, 2, boxHeight);
					ScreenManager.drawSpriteAt(g, 590090, centerX + boxWidth + 9, centerY - 5 + i * 15);
				}
				// The clip goes back to the full 240 by 320 area before the corner sprites and
				// text, so the last edge strip does not cut them.
				g.setClip(0, 0, 240, 320);
				ScreenManager.drawSpriteAt(g, 590091, centerX + boxWidth + 11, centerY - 6);
				ScreenManager.drawSpriteAt(g, 590087, centerX + 10, centerY);
				if (clamped) {
					g.setColor(0x000000);
					// Text is wrapped inside the box with a 3-pixel left inset and 6 pixels less
					// width than the box.
					ScreenManager.drawWrappedText(g, text, 5, centerX + 13, centerY - 5, boxWidth - 6, boxHeight, 20);
				}
				break;
			case 1:
				g.setColor(0x8047BEDE);
				g.fillRect(centerX - 10 - boxWidth, centerY - 5, boxWidth, boxHeight);
				for (int i = 0; i < columns; i++) {
					g.setClip(centerX - 11 - boxWidth, centerY - 6, boxWidth + 1, 2);
					ScreenManager.drawSpriteAt(g, 590084, centerX - (25 + i * 15), centerY - 4);
					g.setClip(centerX - 11 - boxWidth, centerY + boxHeight - 6, boxWidth + 1, 2);
					ScreenManager.drawSpriteAt(g, 590086, centerX - (25 + i * 15), centerY + boxHeight - 6);
				}
				for (int i = 0; i < rows; i++) {
					g.setClip(centerX - 12 - boxWidth, centerY - 6, 2, boxHeight);
					ScreenManager.drawSpriteAt(g, 590088, centerX - (boxWidth + 10), centerY - 5 + i * 15);
					g.setClip(centerX - 11, centerY - 6, 2, boxHeight);
					ScreenManager.drawSpriteAt(g, 590090, centerX - 11, centerY - 5 + i * 15);
				}
				g.setClip(0, 0, 240, 320);
				ScreenManager.drawSpriteAt(g, 590092, centerX - (boxWidth + 3), centerY - 6);
				ScreenManager.drawSpriteAt(g, 590089, centerX - 11, centerY);
				if (clamped) {
					g.setColor(0x000000);
					ScreenManager.drawWrappedText(g, text, 5, centerX - 10 - boxWidth + 3, centerY - 5, boxWidth - 6, boxHeight, 20);
				}
				break;
			case 2:
				g.setColor(0x8047BEDE);
				g.fillRect(centerX + 10, centerY + 4 - boxHeight, boxWidth, boxHeight);
				for (int i = 0; i < columns; i++) {
					g.setClip(centerX + 10, centerY - boxHeight + 2, boxWidth, 2);
					ScreenManager.drawSpriteAt(g, 590084, centerX + (10 + i * 15), centerY - boxHeight + 4);
					g.setClip(centerX + 10, centerY + 4, boxWidth, 2);
					ScreenManager.drawSpriteAt(g, 590086, centerX + (10 + i * 15), centerY + 4);
				}
				for (int i = 0; i < rows; i++) {
					g.setClip(centerX + 9, centerY - boxHeight + 4, 2, boxHeight);
					ScreenManager.drawSpriteAt(g, 590088, centerX + 11, centerY - (4 + i * 15));
					g.setClip(centerX + 9 + boxWidth, centerY - boxHeight + 4, 2, boxHeight);
					ScreenManager.drawSpriteAt(g, 590090, centerX + (boxWidth + 9), centerY - (4 + i * 15));
				}
				g.setClip(0, 0, 240, 320);
				ScreenManager.drawSpriteAt(g, 590091, centerX + (boxWidth + 11), centerY - (boxHeight - 2));
				ScreenManager.drawSpriteAt(g, 590087, centerX + 10, centerY - 4);
				if (clamped) {
					g.setColor(0x000000);
					ScreenManager.drawWrappedText(g, text, 5, centerX + 13, centerY + 4 - boxHeight, boxWidth - 6, boxHeight, 20);
				}
				break;
			case 3:
				g.setColor(0x8047BEDE);
				g.fillRect(centerX - 10 - boxWidth, centerY - boxHeight + 4, boxWidth, boxHeight);
				for (int i = 0; i < columns; i++) {
					g.setClip(centerX - 10 - boxWidth, centerY - boxHeight + 2, boxWidth, 2);
					ScreenManager.drawSpriteAt(g, 590084, centerX - (25 + i * 15), centerY - boxHeight + 4);
					g.setClip(centerX - 10 - boxWidth, centerY + 4, boxWidth, 2);
					ScreenManager.drawSpriteAt(g, 590086, centerX - (25 + i * 15), centerY + 4);
				}
				for (int i = 0; i < rows; i++) {
					g.setClip(centerX - 11 - boxWidth, centerY - boxHeight + 4, 2, boxHeight);
					ScreenManager.drawSpriteAt(g, 590088, centerX - (boxWidth + 9), centerY - (6 + i * 15));
					g.setClip(centerX - 11, centerY - boxHeight + 4, 2, boxHeight);
					ScreenManager.drawSpriteAt(g, 590090, centerX - 11, centerY - (6 + i * 15));
				}
				g.setClip(0, 0, 240, 320);
				ScreenManager.drawSpriteAt(g, 590092, centerX - (boxWidth + 3), centerY - boxHeight + 2);
				ScreenManager.drawSpriteAt(g, 590089, centerX - 10, centerY - 4);
				if (clamped) {
					g.setColor(0x000000);
					ScreenManager.drawWrappedText(g, text, 5, centerX - 10 - boxWidth + 3, centerY - boxHeight + 4, boxWidth - 6, boxHeight, 20);
				}
				break;
		}

		return clamped;
	}

	/**
	 * Writes a presence flag, then for a non-null array an int length and each byte; readByteArray
	 * reads the same layout back and returns null when the flag is false.
	 */
	public static final void writeByteArray(byte[] array, DataOutputStream dos) throws IOException {
		if (array == null) {
			dos.writeBoolean(false);
			return;
		}
		dos.writeBoolean(true);
		int length = array.length;
		dos.writeInt(length);
		for (int i = 0; i < length; i++)
			dos.writeByte(array[i]);
	}

	public static final byte[] readByteArray(DataInputStream dis) throws IOException {
		if (!dis.readBoolean())
			return null;
		byte[] array = new byte[dis.readInt()];
		for (int i = 0; i < array.length; i++)
			array[i] = dis.readByte();
		return array;
	}

	public static final DataInputStream openResource(String path) {
		return new DataInputStream(GameUtil.class.getResourceAsStream("/" + path));
	}

	/**
	 * Same layout as writeByteArray except the length is a short, so readShortArray gets it back
	 * only for lengths up to 32767, since readShort sign-extends larger values.
	 */
	public static final void writeShortArray(short[] array, DataOutputStream dos) throws IOException {
		if (array == null) {
			dos.writeBoolean(false);
			return;
		}
		dos.writeBoolean(true);
		int length = array.length;
		dos.writeShort(length);
		for (int i = 0; i < length; i++)
			dos.writeShort(array[i]);
	}

	/**
	 * Uses the same short length prefix as writeShortArray with each element as a 4-byte int;
	 * readIntArray reads this layout.
	 */
	public static final void writeIntArray(int[] array, DataOutputStream dos) throws IOException {
		if (array == null) {
			dos.writeBoolean(false);
			return;
		}
		dos.writeBoolean(true);
		int length = array.length;
		dos.writeShort(length);
		for (int i = 0; i < length; i++)
			dos.writeInt(array[i]);
	}

	public static final short[] readShortArray(DataInputStream dis) throws IOException {
		if (!dis.readBoolean())
			return null;
		short[] array = new short[dis.readShort()];
		for (int i = 0; i < array.length; i++)
			array[i] = dis.readShort();
		return array;
	}

	public static final int[] readIntArray(DataInputStream dis) throws IOException {
		if (!dis.readBoolean())
			return null;
		int[] array = new int[dis.readShort()];
		for (int i = 0; i < array.length; i++)
			array[i] = dis.readInt();
		return array;
	}

	/**
	 * Decodes byteCount bytes at offset as a big-endian value and sign-extends it for counts of 1
	 * or 2; other counts return the assembled value as is. Example: bytes 0xFF, 0xFE with
	 * byteCount 2 build 0xFFFE, which the short cast turns into -2.
	 */
	public static final int bytesToInt(byte[] buffer, int offset, int byteCount) {
		int value = 0;
		int bitOffset = 0;
		for (int i = byteCount - 1; i >= 0; i--) {
			bitOffset = (byteCount - i - 1) << 3;
			// The mask drops the sign bits that widening a negative byte spreads above its 8 bits.
			value |= (buffer[offset + i] << bitOffset) & (0xff << bitOffset);
		}
		switch (byteCount) {
			case 1:
				return (byte) value;
			case 2:
				return (short) value;
			case 4:
			default:
				return value;
		}
	}

	public static final boolean chance(int percent) {
		return chanceOf(percent, 100);
	}

	/**
	 * Returns false for any chance up to 0 and true once chance reaches total; otherwise a roll
	 * from 0 to total - 1 succeeds when it is at most chance.
	 */
	public static final boolean chanceOf(int chance, int total) {
		if (chance <= 0)
			return false;
		if (chance >= total)
			return true;
		if (Math.abs(random.nextInt()) % total <= chance)
			return true;
		return false;
	}

	/**
	 * Gives 0 to max - 1 for a positive max and 0 when max is 0; randomRange adds min, so its
	 * result runs from min to max - 1.
	 */
	public static final int randomBelow(int max) {
		if (max == 0)
			return 0;
		return Math.abs(random.nextInt()) % max;
	}

	public static final int randomRange(int min, int max) {
		return randomBelow(max - min) + min;
	}

	/**
	 * Picks an index with odds proportional to its weight, or -1 for a null array or a
	 * non-negative total of 0 or less. Example: weights {2, 0, 3} total 5, so rolls 0 and 1 return
	 * 0 and rolls 2 to 4 return 2; the zero weight is never chosen.
	 */
	public static final int weightedIndex(int[] weights) {
		if (weights == null)
			return -1;
		int total = 0;
		for (int i = 0; i < weights.length; i++)
			total += weights[i] >= 0 ? weights[i] : 0;
		if (total <= 0)
			return -1;
		int roll = randomRange(0, total);
		int accum = 0;
		for (int i = 0; i < weights.length; i++) {
			if (roll >= accum && roll < accum + weights[i] && weights[i] != 0)
				return i;
			accum += weights[i];
		}
		return -1;
	}

	/**
	 * Loads a PNG from the resource root by name without extension, returning null if creation
	 * throws.
	 */
	public static final Image loadImage(String name) {
		Image image = null;
		try {
			image = Image.createImage("/" + name + ".png");
		} catch (Exception e) {
		}
		return image;
	}

	/**
	 * Skips a leading UTF string in the resource, then decodes the remaining bytes as an image;
	 * any failure prints the stack trace and returns null.
	 */
	public static final Image loadImageStream(String path) {
		Image image = null;
		DataInputStream dis = new DataInputStream(GameUtil.class.getResourceAsStream("/" + path));
		try {
			dis.readUTF();
			byte[] buffer = new byte[dis.available()];
			dis.read(buffer);
			image = Image.createImage(buffer, 0, buffer.length);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Draws the text in the outline colour shifted one pixel left, right, up and down, then in the
	 * fill colour on top at the exact spot, and restores the previous Graphics colour.
	 */
	public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int fillColor, int outlineColor) {
		int prevColor = g.getColor();
		// A baseline anchor is shifted by Config.lineOffset for the glyph baseline.
		if (anchor == (Graphics.BASELINE | Graphics.HCENTER))
			y += Config.lineOffset;
		SaveStateFactory.drawString(g, text, x - 1, y, anchor, outlineColor);
		SaveStateFactory.drawString(g, text, x + 1, y, anchor, outlineColor);
		SaveStateFactory.drawString(g, text, x, y - 1, anchor, outlineColor);
		SaveStateFactory.drawString(g, text, x, y + 1, anchor, outlineColor);
		SaveStateFactory.drawString(g, text, x, y, anchor, fillColor);
		g.setColor(prevColor);
	}

	/**
	 * Fills a 4-pixel-high bar of the given width at x, y and restores the previous colour.
	 */
	public static final void drawDivider(Graphics g, int x, int y, int width, int xOff, int yOff) {
		int prevColor = g.getColor();
		g.setColor(0x47BEDE);
		g.fillRect(x, y, width, 4);
		g.setColor(prevColor);
	}

	/**
	 * Covers the whole 240 by 320 area with a quad through Nokia DirectGraphics, whose fillPolygon
	 * takes an ARGB colour, so the alpha byte of color applies.
	 */
	public static final void fillFullScreen(Graphics g, int unused1, int unused2, int unused3, int unused4, int color) {
		int[] px = {0, 240, 240, 0};
		int[] py = {0, 0, 320, 320};
		DirectUtils.getDirectGraphics(g).fillPolygon(px, 0, py, 0, 4, color);
	}

	/**
	 * Reads rect as {x1, y1, x2, y2} and moves both corners by x, y; a null rect is ignored.
	 */
	public static void shiftRect(short[] rect, int x, int y) {
		if (rect == null)
			return;
		rect[0] += x;
		rect[1] += y;
		rect[2] += x;
		rect[3] += y;
	}

	/**
	 * Inclusive bounds test with the corners in either order. Example: point (5, 5) against (10,
	 * 0) and (0, 10) takes the swapped branch for x, fails neither 5 > 10 nor 5 < 0, and passes
	 * both axes.
	 */
	public static final boolean inRect(int ax, int ay, int x1, int y1, int x2, int y2) {
		if (x1 > x2) {
			if (ax > x1 || ax < x2)
				return false;
		} else if (ax < x1 || ax > x2) {
			return false;
		}
		if (y1 > y2) {
			if (ay > y1 || ay < y2)
				return false;
		} else if (ay < y1 || ay > y2) {
			return false;
		}
		return true;
	}

	/**
	 * Expects each rect as {x1, y1, x2, y2} with x1 <= x2 and y1 <= y2; rects that only share an
	 * edge count as overlapping, and null gives false.
	 */
	public static final boolean rectsOverlap(short[] a, short[] b) {
		if (a == null || b == null)
			return false;
		if (a[0] > b[2]
				|| b[0] > a[2]
				|| a[1] > b[3]
				|| b[1] > a[3])
			return false;
		return true;
	}

	/**
	 * Approximates sqrt(dx^2 + dy^2) as max + min - min/2 - min/4 + min/8, about max plus 3/8 of
	 * min, using shifts only. Example: dx 3, dy 4 gives 7 - 1 - 0 + 0 = 6, against an exact 5.
	 */
	public static final int approxHypot(int dx, int dy) {
		int ax = dx >= 0 ? dx : -dx;
		int ay = dy >= 0 ? dy : -dy;
		int minPart = ax > ay ? ay : ax;
		return (ax + ay) - (minPart >> 1) - (minPart >> 2) + (minPart >> 3);
	}

	/**
	 * Returns magnitude * sin(angleDeg) with the 4096 scale shifted out, so magnitude times 4096
	 * must fit in an int. Example: magnitude 100 at 210 degrees folds to 30 with sign -1, giving
	 * (100 * -2048) >> 12 = -50.
	 */
	public static int sinScaled(int magnitude, int angleDeg) {
		int adjusted = angleDeg % 360;
		if (adjusted < 0)
			adjusted += 360;
		int sign = 1;
		// Angles past 180 map into 0..180 with a negated sign and those past 90 are mirrored, so
		// only the entries for 0..90 degrees are needed.
		if (adjusted > 180) {
			sign = -1;
			adjusted -= 180;
		}
		if (adjusted > 90)
			adjusted = 180 - adjusted;
		return (magnitude * (sinTable[adjusted] * sign)) >> 12;
	}

	/**
	 * Same scaling as sinScaled, reading cos as sin of 90 minus the angle after folding into
	 * 0..90. Example: 120 degrees lies in the negative range and folds to 180 - 120 = 60, which
	 * reads sinTable[30] = 2048, so magnitude 100 gives -50.
	 */
	public static int cosScaled(int magnitude, int angleDeg) {
		int octant = angleDeg % 360;
		if (octant < 0)
			octant += 360;
		int sign = 1;
		if (octant > 90 && octant < 270)
			sign = -1;
		if (octant >= 270)
			octant = 360 - octant;
		if (octant >= 180)
			octant -= 180;
		if (octant >= 90)
			octant = 180 - octant;
		return (magnitude * (sinTable[90 - octant] * sign)) >> 12;
	}

	/**
	 * Returns a whole-degree angle measured from the +y axis toward +x, from the table entry whose
	 * tangent is nearest |x| / |y|. Example: y 10, x 10 gives target 4096, found at index 45 by
	 * the first probe, so the result is 45; y -10, x 10 turns that 45 into 135.
	 */
	public static final int atan2Deg(int y, int x) {
		// With y at 0 the ratio has no value, so the angle is fixed at 90 for x >= 0, the origin
		// included, and 270 otherwise.
		if (y == 0) {
			if (x >= 0)
				return 90;
			return 270;
		}
		int absX = x >= 0 ? x : -x;
		int absY = y >= 0 ? y : -y;
		// target is tan scaled by 4096; absX above 2^19 overflows the shift.
		int target = (absX << 12) / absY;

		int[] table = atanTable;
		int low = 0;
		int high = table.length - 1;
		int len = table.length;
		int mid = 0;
		int result = 0;
		boolean found = false;
		// binary search for the nearest tangent entry
		while (len > 2) {
			mid = low + (len >> 1);
			if (table[mid] == target) {
				found = true;
				result = mid;
				break;
			}
			// Each step keeps target between table[low] and table[high], shrinking len until the
			// two are adjacent.
			if (target > table[mid]) {
				low = mid;
				len = (high - low) + 1;
			} else {
				high = mid;
				len = (mid - low) + 1;
			}
		}
		// Without an exact match the nearer of the two bracketing entries wins, with ties going to
		// high.
		if (!found) {
			long dLow = target - table[low];
			long dHigh = table[high] - target;
			result = dLow < dHigh ? low : high;
		}
		int angle = result;
		// Folds the first-quadrant angle: negative y gives 180 - a, or 180 + a when x is also
		// negative, and negative x alone gives 360 - a.
		if (y < 0 || x < 0) {
			if (y < 0 && x >= 0)
				angle = 180 - angle;
			else if (y < 0 && x < 0)
				angle = 180 + angle;
			else if (y >= 0 && x < 0)
				angle = 360 - angle;
		}
		return angle;
	}

	/**
	 * Newton iteration from value downward that stops when the estimate no longer decreases or
	 * turns non-positive, returning the previous estimate; 0 or less gives 0. Example: 10 steps to
	 * 5, then 3, then (3 + 3) >> 1 = 3 stops, so the result is 3.
	 */
	public static final int isqrt(int value) {
		if (value <= 0)
			return 0;
		int x = value;
		do {
			int prev = x;
			x = (x + value / prev) >> 1;
			if (x >= prev || x <= 0) {
				x = prev;
				break;
			}
		} while (true);
		return x;
	}

	/**
	 * Start angles of the four sectors drawn by drawArcAnimation; arcState is -1 or 1 while that
	 * wipe runs and 0 when idle.
	 */
	private static short[] arcAngles;
	private static byte arcState;

	/**
	 * Allocates arcAngles on first use; mode -1 starts the sectors at 0, 90, 180, 270 and mode 1
	 * at 90, 180, 270, 360, while any other mode only stores the state, and 0 stops the wipe.
	 */
	public static void setArcMode(byte mode) {
		if (arcAngles == null)
			arcAngles = new short[4];
		arcState = mode;
		if (mode == -1) {
			arcAngles[0] = 0;
			arcAngles[1] = 90;
			arcAngles[2] = 180;
			arcAngles[3] = 270;
		} else if (arcState == 1) {
			arcAngles[0] = 90;
			arcAngles[1] = 180;
			arcAngles[2] = 270;
			arcAngles[3] = 360;
		}
	}

	public static boolean isArcIdle() {
		return arcState == 0;
	}

	/**
	 * Each frame fills four black sectors of a circle centred on (120, 160), each sweeping 90 -
	 * arcAngles[0] degrees from its own start, then moves every start by 8. Mode -1 starts at a
	 * full 90-degree sweep and shrinks it, going idle when the first start reaches 96 after twelve
	 * frames; mode 1 starts at 0 and widens it, going idle when the first start drops to -6.
	 */
	public static void drawArcAnimation(Graphics g) {
		if (arcState != 0) {
			g.setColor(0x000000);
			// Radius 200 is the distance from (120, 160) to each corner of the 240 by 320 area, so
			// the sectors can cover the whole screen.
			int radius = isqrt(40000);
			int x = 120 - radius;
			int y = 160 - radius;
			for (int i = 0; i < arcAngles.length; i++) {
				g.fillArc(x, y, radius << 1, radius << 1, -arcAngles[i], 90 - arcAngles[0]);
			}
			for (int i = 0; i < arcAngles.length; i++)
				arcAngles[i] += (arcState == -1 ? 8 : -8);
			if ((arcState == -1 && arcAngles[0] >= 90) || (arcState == 1 && arcAngles[0] < 0)) {
				arcState = 0;
			}
		}
	}

	/**
	 * Tests the point against box read as {x1, y1, x2, y2}, corners in either order and edges
	 * included; unlike rectsOverlap it does not accept a null box.
	 */
	public static boolean pointInBox(short x, short y, short[] box) {
		return inRect(x, y, box[0], box[1], box[2], box[3]);
	}
}
