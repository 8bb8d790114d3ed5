import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game as GameMIDlet does, a frame at a time, on MicroEmulator's headless device with an
 * in-memory record store. Each frame is painted into a 240x320 picture whose texts are kept.
 */
final class Phone {
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static Game game;
    static BufferedImage picture;
    static List<String> texts = new ArrayList<>();
    static Map<String, Integer> textY = new HashMap<>();
    // Glyphs of the digit fonts (ScreenManager.drawText): {x, y, char, width}.
    static List<int[]> glyphs = new ArrayList<>();

    private Phone() {
    }

    /**
     * A fresh start: the device once, then the game's own start (Game.init) as on a new phone.
     */
    static void start() throws Exception {
        start(false);
    }

    /**
     * The same, keeping what the record store holds from before, as a phone does between starts.
     */
    static void start(boolean keepSave) throws Exception {
        // The headless device and the Game are built only once per JVM. Later starts reuse them.
        if (game == null) {
            Headless headless = new Headless();
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(headless)).initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Resizable device", null, "org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
            MIDletBridge.setCurrentMIDlet(new GameMIDlet());
            game = new Game();
        }
        // A new phone starts with no prompt of the main menu open.
        for (Field flag : ScreenManager.class.getDeclaredFields()) {
            if (flag.getType() == boolean.class && Modifier.isStatic(flag.getModifiers())) {
                flag.setAccessible(true);
                flag.setBoolean(null, false);
            }
        }
        if (Game.hasSave && !keepSave) {
            Game.clearSave();
        }
        Input.reset();
        SoundManager.disable();
        Dialog.show(false);
        Game.exitPromptShown = false;
        Game.running = true;
        Game.init();
        frame();
    }

    static void frame() {
        Game.update();
        // A new image every frame, with texts and glyphs cleared, so shows(), numbers() and rgb()
        // see only the last frame.
        J2SEMutableImage screen = new J2SEMutableImage(240, 320);
        picture = (BufferedImage) screen.getImage();
        texts.clear();
        glyphs.clear();
        Graphics2D g = picture.createGraphics();
        g.setClip(0, 0, 240, 320);
        game.paint(new J2SEDisplayGraphics(g, screen) {
            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text);
                // Only the last y of a text is kept when the same text is drawn more than once in
                // a frame.
                textY.put(text, y);
                super.drawString(text, x, y, anchor);
            }

            public void drawRegion(Image src, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
                // 6x7 and 10x14 regions are digit glyphs. Their index is sx / w into
                // "0123456789-+/", so sx 60 at width 6 is "-".
                if (w == 6 && h == 7 || w == 10 && h == 14) {
                    glyphs.add(new int[] {x, y, "0123456789-+/".charAt(sx / w), w});
                }
                super.drawRegion(src, sx, sy, w, h, transform, x, y, anchor);
            }
        });
    }

    /**
     * New game from the main menu, through the loading screen into play.
     */
    static PlayerCharacter newGame() throws Exception {
        start();
        keys(FIRE);
        frames(8);
        // Frames run until GameUtil.isArcIdle() holds, with no cap on how many.
        while (!GameUtil.isArcIdle()) {
            frame();
        }
        return PlayerCharacter.current;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /**
     * Presses and releases each key in a frame of its own.
     */
    static void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // The key is released only after its frame, so the game sees it held for exactly one
            // update.
            game.keyPressed(keyCode);
            frame();
            game.keyReleased(keyCode);
        }
    }

    static void hold(int keyCode, int frames) {
        game.keyPressed(keyCode);
        frames(frames);
        game.keyReleased(keyCode);
    }

    static boolean shows(String text) {
        return texts.contains(text);
    }

    /**
     * The numbers drawn in the small digit font, each run of glyphs on one line read left to right.
     */
    static List<String> numbers() {
        return numbers(6);
    }

    /**
     * The same for the font whose glyphs are width wide: 6 for the screens, 10 for the bubbles.
     */
    static List<String> numbers(int width) {
        List<int[]> sorted = new ArrayList<>();
        for (int[] glyph : glyphs) {
            if (glyph[3] == width) {
                sorted.add(glyph);
            }
        }
        // Sorted by y, then by x, so glyphs on the same line are read left to right.
        sorted.sort((a, b) -> a[1] != b[1] ? a[1] - b[1] : a[0] - b[0]);
        List<String> numbers = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        int[] last = null;
        for (int[] glyph : sorted) {
            // A new number starts on another line, or after a gap wider than one glyph.
            if (last != null && (glyph[1] != last[1] || glyph[0] - last[0] > width)) {
                numbers.add(run.toString());
                run.setLength(0);
            }
            run.append((char) glyph[2]);
            last = glyph;
        }
        if (run.length() > 0) {
            numbers.add(run.toString());
        }
        return numbers;
    }

    static int rgb(int x, int y) {
        // The alpha byte is masked off, so colours compare as 0xRRGGBB.
        return picture.getRGB(x, y) & 0xFFFFFF;
    }

    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
}
