import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map sprite: one image and its animations, each a list of source rects (x, y, w, h).
 */
public final class Sprite {
    private Image image;
    private short[][] anims;

    /**
     * An int byte count and the PNG bytes, a short animation count, then per animation a short
     * frame count and four shorts per frame.
     */
    public static Sprite load(DataInputStream in) throws IOException {
        Sprite s = new Sprite();
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        s.image = Image.createImage(png, 0, png.length);
        s.anims = new short[in.readShort()][];
        for (int i = 0; i < s.anims.length; i++) {
            // Four shorts per frame: a frame count of 3 gives 12 values.
            s.anims[i] = new short[in.readShort() * 4];
            for (int j = 0; j < s.anims[i].length; j++) {
                s.anims[i][j] = in.readShort();
            }
        }
        return s;
    }

    public void draw(Graphics g, int anim, int x, int y, int anchor, int frame) {
        short[] f = anims[anim];
        // The frame wraps: with 3 frames, frame 7 draws frame 1, at offset 4.
        int p = (frame % (f.length / 4)) * 4;
        g.drawRegion(image, f[p], f[p + 1], f[p + 2], f[p + 3], 0, x, y, anchor);
    }
}
