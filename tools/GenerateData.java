/*
 * Builds every binary resource the game loads and saves each into dir, the folder from the first
 * argument. main calls one writer per file. Each writer describes its content as a Body lambda,
 * and bytes() runs it against an in-memory DataOutputStream so lengths and offsets can precede the
 * data they describe. write() then saves the array. screens() first collects image cells into
 * sprites, deduplicated through spriteIds, and entries into layouts keyed by group << 16 | set <<
 * 8 | entry, and only then serialises them. ITEM_TYPES is read by both animations() and items(),
 * so icons and item records agree on each type.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary data into the folder given (by default src/main/resources): the screen
 * layouts and their images (ud.bin, ur.bin), the animations (anim.bin), the map with its sprites
 * (map.bin), the level (stage0.bin), the items (item.bin), the level table and the shop
 * (table.bin), the quests (quest.bin), the skills (skill), the two About pages and silent sounds.
 * All art is blank: plain blocks of one colour each; the digit fonts are the system font's digits.
 *
 * Run from the project's root: java tools/GenerateData.java src/main/resources
 */
public class GenerateData {
    /**
     * One file's content, written to whatever stream bytes() supplies, so its finished length is
     * known before it is framed or saved.
     */
    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Set once by main before any writer runs. write() resolves every name against it but does not
     * create it, so the folder must already exist; only res/bfpic is made, by mkdirs.
     */
    static File dir;

    public static void main(String[] args) throws Exception {
        // Without an argument the data goes to src/main/resources relative to the working
        // directory, hence running from the project's root.
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        // The writers share no state with each other beyond dir and the constants, so each
        // produces its own file whatever the order.
        screens();
        animations();
        map();
        stage();
        items();
        tables();
        quests();
        skills();
        // The two About pages are plain 240 x 320 PNG files in their own folder rather than
        // entries of a .bin, so that folder is created here.
        File pages = new File(dir, "res/bfpic");
        pages.mkdirs();
        ImageIO.write(plain(240, 320, 0x2A3A5A), "png", new File(pages, "c.png"));
        ImageIO.write(plain(240, 320, 0x4A2A5A), "png", new File(pages, "d.png"));
        sounds();
    }

    /**
     * TYPE_INT_RGB has no alpha, so every pixel of the result is opaque in the one colour.
     */
    static BufferedImage plain(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    /**
     * Encodes in memory so callers can write the PNG's byte length ahead of it, as ur.bin,
     * anim.bin and the map sprites do.
     */
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * Runs body against a fresh buffer and returns what it wrote; DataOutputStream writes
     * big-endian, which every reader of these files must expect.
     */
    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Replaces any existing file of that name; try-with-resources closes the stream even when the
     * write throws.
     */
    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    /**
     * writeShort keeps only the low 16 bits, so each value must fit a short: 70000 would come out
     * as 4464.
     */
    static void shorts(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    // ---- screens: ud.bin and ur.bin ----

    // Images 0-16 are screens of one colour; the digit fonts follow them.
    static final int[] UI = {0x1E2A4A, 0xE8D8B0, 0x6A4A2A, 0xD03030, 0x3060D0, 0xE0C020, 0x404040, 0xF0A030,
        0xFFFFFF, 0x000000, 0xC8B890, 0x2A6A8A, 0x40A040, 0x283040, 0x909090, 0x3A4A6A, 0xB0C0D0};
    // Glyph width, height and colour of the six digit fonts, and their layout keys.
    static final int[][] FONTS = {{6, 7, 0x000000}, {5, 7, 0xFFFFFF}, {8, 10, 0xE0C020}, {10, 14, 0xE02020},
        {10, 14, 0x20C020}, {16, 17, 0xFFFFFF}};
    /**
     * Each key is group << 16 | set << 8 | entry: 590336 is group 9, set 2, entry 0. Each next key
     * is 256 higher, one set further, so the six fonts take sets 2 to 7 of group 9, entries 0 to
     * 12.
     */
    static final int[] FONT_KEYS = {590336, 590592, 590848, 591104, 591360, 591616};

    /**
     * Image cells in id order; a cell's id is its index here, and that id is what layout entries
     * refer to.
     */
    static List<int[]> sprites = new ArrayList<>();
    /**
     * Maps a cell's values, as Arrays.toString text, to its id, so identical cells are stored
     * once.
     */
    static Map<String, Integer> spriteIds = new HashMap<>();
    /**
     * Sorted by key, which lets the ud.bin writer take the highest group from lastKey.
     */
    static TreeMap<Integer, List<Integer>> layouts = new TreeMap<>();

    /**
     * Returns the id of an equal cell already added, or appends values and returns the new last
     * index. The first call returns 0, and a later call with the same numbers returns 0 again. The
     * array itself is stored, so callers must not change it afterwards.
     */
    static int sprite(int... values) {
        return spriteIds.computeIfAbsent(Arrays.toString(values), k -> {
            sprites.add(values);
            return sprites.size() - 1;
        });
    }

    // An image of colour c, w x h, drawn centred at the anchor plus dx, dy.
    static int[] at(int c, int w, int h, int dx, int dy) {
        // A layout part is a triple: cell id, then the offset of the image's centre from the
        // layout's anchor.
        return new int[] {sprite(c, 0, 0, w, h), dx, dy};
    }

    // An image of colour c covering a screen rect (for layouts drawn at the screen's centre).
    static int[] box(int c, int x, int y, int w, int h) {
        // Turns a top-left screen rect into a centre offset from the screen's middle (120, 160):
        // box(c, 40, 60, 160, 40) gives dx 40 + 80 - 120 = 0 and dy 60 + 20 - 160 = -80.
        return at(c, w, h, x + w / 2 - 120, y + h / 2 - 160);
    }

    static int[] bg(int c) {
        // Covers the whole 240 x 320 screen, so dx and dy both come out 0.
        return box(c, 0, 0, 240, 320);
    }

    // A layout rect, as ScreenManager.getLayout gives it back.
    static int[] rect(int x, int y, int w, int h) {
        // Marks a place rather than an image: the image index is -1 and the cell keeps the rect's
        // width and height. Its six values never equal a five-value image cell, so it never shares
        // that cell's id.
        return new int[] {sprite(-1, 0, 0, 0, w, h), x + w / 2 - 120, y + h / 2 - 160};
    }

    static void layout(int key, int[]... parts) {
        // Parts are appended to whatever the key already holds, so a second call with the same key
        // lengthens that entry instead of replacing it.
        List<Integer> entry = layouts.computeIfAbsent(key, k -> new ArrayList<>());
        for (int[] part : parts) {
            for (int v : part) {
                entry.add(v);
            }
        }
    }

    static int[] titled(int c) {
        // Three flattened triples: the full background in colour c, a 30-pixel title bar in colour
        // 2, and a rect for the title's text.
        int[] parts = new int[9];
        System.arraycopy(bg(c), 0, parts, 0, 3);
        System.arraycopy(box(2, 0, 0, 240, 30), 0, parts, 3, 3);
        System.arraycopy(rect(70, 6, 100, 20), 0, parts, 6, 3);
        return parts;
    }

    // A hollow frame w x h centred at the anchor, from four thin images.
    static int[] frame(int c, int w, int h) {
        int[] parts = new int[12];
        // Each edge is 2 pixels thick and offset by half the frame's size: for 26 x 24 the top and
        // bottom sit at dy -12 and 12, the sides at dx -13 and 13.
        System.arraycopy(at(c, w, 2, 0, -h / 2), 0, parts, 0, 3);
        System.arraycopy(at(c, w, 2, 0, h / 2), 0, parts, 3, 3);
        System.arraycopy(at(c, 2, h, -w / 2, 0), 0, parts, 6, 3);
        System.arraycopy(at(c, 2, h, w / 2, 0), 0, parts, 9, 3);
        return parts;
    }

    /**
     * Fills sprites and layouts through the helpers above, then writes ud.bin (cells and layouts)
     * and ur.bin (the images those cells cut from).
     */
    static void screens() throws IOException {
        // main menu: the label rect
        layout(65536, bg(0), box(15, 40, 60, 160, 40), box(7, 60, 196, 120, 28), rect(60, 196, 120, 28));
        // loading: bar, tip
        layout(131072, bg(0), box(1, 15, 115, 210, 100), box(13, 0, 296, 240, 24), rect(45, 250, 150, 30), rect(20, 120, 200, 90));
        // 131073 and 131074 are entries 1 and 2 of group 2, set 0, the loading screen's set: the
        // bar's background and its fill.
        layout(131073, at(6, 160, 22, 0, 0));
        layout(131074, at(5, 150, 10, 0, 0));
        // play HUD: HP, MP, EXP bars, a free rect, '*', '#', skill 1, skill 3, two corner marks
        layout(196608, box(13, 0, 0, 240, 34), box(13, 0, 288, 240, 32), rect(40, 5, 80, 6), rect(40, 15, 80, 6),
            rect(40, 25, 80, 6), rect(130, 5, 100, 20), rect(150, 292, 26, 24), rect(184, 292, 26, 24),
            rect(10, 292, 26, 24), rect(44, 292, 26, 24), rect(4, 4, 30, 26), rect(210, 4, 26, 26));
        // Entries 1 to 4 of the HUD's set: a bar background, then fills in UI colours 3, 4 and 5.
        // dx 40, half the 80-pixel width, puts each image's left end on the anchor.
        layout(196609, at(6, 80, 6, 40, 3));
        layout(196610, at(3, 80, 6, 40, 3));
        layout(196611, at(4, 80, 6, 40, 3));
        layout(196612, at(5, 80, 6, 40, 3));
        // 196864 to 196867 are group 3, set 1, entries 0 to 3: four equal frames, each the 26 x 24
        // size of the HUD's skill rects.
        for (int k = 196864; k <= 196867; k++) {
            layout(k, frame(10, 26, 24));
        }
        // 197121 is set 2, entry 1; entry 0 of that set is never given, so the writer fills it
        // with the unused rect.
        layout(197121, at(7, 12, 12, 0, 0));
        layout(197122, at(14, 12, 12, 0, 0));
        layout(197376, at(15, 30, 26, 0, 0));
        layout(197377, at(7, 26, 26, 0, 0));
        // status: title, level, HP, MP, EXP, critical, defence, attack, dodge, three bars, their texts
        int[][] status = new int[15][];
        status[0] = titled(1);
        for (int i = 1; i <= 8; i++) {
            // Rows step 20 pixels down: i = 1 sits at y 44 and i = 8 at y 184.
            status[i] = rect(60, 24 + i * 20, 80, 16);
        }
        for (int i = 0; i < 3; i++) {
            // Bars sit at y 210, 240 and 270, each text 12 pixels below its bar.
            status[9 + i] = rect(60, 210 + i * 30, 120, 10);
            status[12 + i] = rect(60, 222 + i * 30, 120, 12);
        }
        // Varargs takes the array of triples directly; 262144 is group 4, set 0.
        layout(262144, status);
        // Left-anchored like the HUD bars: dx 60 is half of 120, and dx 59 half of 118.
        layout(262145, at(6, 120, 10, 60, 5));
        layout(262146, at(3, 118, 6, 59, 3));
        layout(262147, at(4, 118, 6, 59, 3));
        layout(262148, at(5, 118, 6, 59, 3));
        // equipment: title, slots up, left, down, right, description, the hero
        layout(262400, titled(1), box(10, 100, 50, 40, 40), box(10, 40, 110, 40, 40), box(10, 100, 170, 40, 40),
            box(10, 160, 110, 40, 40), rect(100, 50, 40, 40), rect(40, 110, 40, 40), rect(100, 170, 40, 40),
            rect(160, 110, 40, 40), rect(20, 230, 200, 80), rect(100, 95, 40, 60));
        // Entry 1 of group 4, set 1: a panel with three row rects 30 pixels apart; entries 2 and 3
        // are row images in two colours.
        layout(262401, box(2, 70, 120, 100, 100), rect(80, 130, 80, 24), rect(80, 160, 80, 24), rect(80, 190, 80, 24));
        layout(262402, at(10, 80, 24, 0, 0));
        layout(262403, at(7, 80, 24, 0, 0));
        // bag: title, 3 x 4 cells, scroll bar, description, money; then its action list
        int[][] bag = new int[28][];
        bag[0] = titled(1);
        for (int i = 0; i < 12; i++) {
            // Cell i sits at column i % 4 and row i / 4 on a 44-pixel pitch: i = 5 gives column 1,
            // row 1, so x 68 and y 88.
            bag[1 + i] = box(10, 24 + (i % 4) * 44, 44 + (i / 4) * 44, 36, 36);
            bag[13 + i] = rect(24 + (i % 4) * 44, 44 + (i / 4) * 44, 36, 36);
        }
        bag[25] = rect(210, 44, 10, 124);
        bag[26] = rect(20, 184, 200, 90);
        bag[27] = rect(20, 284, 200, 24);
        // 262656 is set 2 of group 4; the next key used is 262658, so entry 1 is left to the
        // unused rect.
        layout(262656, bag);
        layout(262658, box(2, 70, 80, 100, 150), rect(80, 88, 80, 24), rect(80, 116, 80, 24), rect(80, 144, 80, 24),
            rect(80, 172, 80, 24), rect(80, 200, 80, 24));
        layout(262659, at(10, 80, 24, 0, 0));
        layout(262660, at(7, 80, 24, 0, 0));
        // skills: title, the list's corner, the heading
        layout(262912, titled(1), rect(30, 80, 180, 10), rect(70, 40, 100, 20));
        // Entries 1 and 2 of group 4, set 3.
        layout(262913, at(10, 160, 24, 80, 12));
        layout(262914, at(16, 150, 24, 75, 12));
        // Nine pairs from entry 3 up: entries 3, 5 ... 19 use UI colour 7 and entries 4, 6 ... 20
        // use colour 14.
        for (int s = 0; s < 9; s++) {
            layout(262915 + s * 2, at(7, 20, 20, 12, 12));
            layout(262916 + s * 2, at(14, 20, 20, 12, 12));
        }
        // 589827 is group 9, set 0, entry 3; it is added out of key order, which the TreeMap's
        // sorting makes harmless.
        layout(589827, at(6, 80, 10, 40, 5));
        // quests: title, three rows, description, scroll bar
        layout(263168, titled(1), rect(30, 50, 170, 30), rect(30, 86, 170, 30), rect(30, 122, 170, 30),
            rect(20, 170, 200, 120), rect(210, 50, 10, 102));
        // Entries 2 and 3 of group 4, set 4; entry 1 gets the unused rect.
        layout(263170, at(15, 170, 30, 0, 0));
        layout(263171, at(7, 170, 30, 0, 0));
        // game menu: five entries
        int[][] menu = new int[11][];
        menu[0] = box(2, 20, 120, 200, 80);
        for (int i = 0; i < 5; i++) {
            menu[1 + i] = box(10, 30 + i * 38, 140, 32, 40);
            menu[6 + i] = rect(30 + i * 38, 140, 32, 40);
        }
        layout(263424, menu);
        layout(263425, at(7, 36, 44, 0, 0));
        // system menu: four entries
        layout(327680, box(2, 40, 70, 160, 170), rect(60, 85, 120, 30), rect(60, 123, 120, 30), rect(60, 161, 120, 30),
            rect(60, 199, 120, 30));
        // 327681 is group 5, set 0, entry 1, the image drawn for a row of the four.
        layout(327681, at(10, 120, 30, 0, 0));
        // shop: title, 3 x 3 cells, detail, scroll bar, price, money label, money
        int[][] shop = new int[24][];
        shop[0] = titled(1);
        for (int i = 0; i < 9; i++) {
            // Three columns on the bag's 44-pixel pitch: i = 4 is column 1, row 1.
            shop[1 + i] = box(10, 24 + (i % 3) * 44, 44 + (i / 3) * 44, 36, 36);
            shop[10 + i] = rect(24 + (i % 3) * 44, 44 + (i / 3) * 44, 36, 36);
        }
        shop[19] = rect(20, 180, 200, 80);
        shop[20] = rect(160, 44, 10, 124);
        shop[21] = rect(180, 60, 50, 16);
        shop[22] = rect(20, 270, 120, 20);
        shop[23] = rect(150, 272, 80, 16);
        // 393216 is group 6, set 0.
        layout(393216, shop);
        // refining: title, slots up, left, right, down, the product, the button, detail, money
        layout(458752, titled(1), box(10, 100, 40, 40, 40), box(10, 40, 100, 40, 40), box(10, 160, 100, 40, 40),
            box(10, 100, 160, 40, 40), box(7, 100, 100, 40, 40), box(12, 150, 210, 70, 26), rect(100, 40, 40, 40),
            rect(40, 100, 40, 40), rect(160, 100, 40, 40), rect(100, 160, 40, 40), rect(100, 100, 40, 40),
            rect(150, 210, 70, 26), rect(20, 240, 200, 44), rect(20, 288, 200, 24));
        // dialogue panel: name, text, portrait, the bobbing mark
        layout(524288, box(13, 10, 100, 220, 110), rect(70, 104, 150, 18), rect(70, 124, 150, 60), rect(30, 140, 20, 60),
            rect(210, 186, 10, 10));
        // Mirror of 524288: name and text move to x 20, the portrait to x 190 and the mark to the
        // left side.
        layout(524289, box(13, 10, 100, 220, 110), rect(20, 104, 150, 18), rect(20, 124, 150, 60), rect(190, 140, 20, 60),
            rect(20, 186, 10, 10));
        layout(524290, at(7, 8, 8, 0, 0));
        // 524544 and 525056 are sets 1 and 3 of group 8; set 2 has no keys and is written with 0
        // entries.
        layout(524544, box(13, 30, 130, 180, 70), rect(30, 130, 180, 70));
        layout(525056, rect(10, 100, 220, 110), rect(70, 104, 150, 18), rect(70, 124, 150, 60));
        // list marker, cursor trail, speech bubble edges and corners
        layout(589826, at(7, 10, 12, 5, 6));
        // 590080 opens set 1 of group 9; entries 3 and 5 of that set are skipped and get the
        // unused rect.
        layout(590080, at(8, 6, 6, 0, 0));
        layout(590081, at(14, 4, 4, 0, 0));
        layout(590082, at(6, 2, 2, 0, 0));
        layout(590084, at(11, 16, 2, 0, 0));
        layout(590086, at(11, 16, 2, 0, 0));
        layout(590087, at(11, 6, 6, 0, 0));
        layout(590088, at(11, 2, 16, 0, 0));
        layout(590089, at(11, 6, 6, 0, 0));
        layout(590090, at(11, 2, 16, 0, 0));
        layout(590091, at(11, 4, 4, 0, 0));
        layout(590092, at(11, 4, 4, 0, 0));
        // Each font's cells cut from their own image, index UI.length + f (17 to 22 in ur.bin),
        // one glyph per entry. Font 0 is 6 pixels wide, so glyph 12 starts at x 72.
        for (int f = 0; f < FONTS.length; f++) {
            for (int k = 0; k < 13; k++) {
                layout(FONT_KEYS[f] + k, new int[] {sprite(UI.length + f, k * FONTS[f][0], 0, FONTS[f][0], FONTS[f][1]), 0, 0});
            }
        }

        // ScreenManager reads every entry in range, so unused ones hold a rect.
        List<Integer> unused = Arrays.asList(sprite(-1, 0, 0, 0, 2, 2), 0, 0);
        // The unused cell is added to sprites just above, before this lambda runs, so its id is
        // within the count written here. Layout: cell count, each cell as a length and its shorts,
        // then groups, sets per group and entries per set, each entry as a length and its shorts.
        write("ud.bin", bytes(out -> {
            out.writeShort(sprites.size());
            for (int[] s : sprites) {
                out.writeShort(s.length);
                shorts(out, s);
            }
            // lastKey is the largest key and so lies in the highest group: 591628 (font 5, entry
            // 12) gives group 9, hence 10 groups. Group 0 has no keys and is written with 0 sets.
            int groups = (layouts.lastKey() >> 16) + 1;
            out.writeShort(groups);
            for (int g = 0; g < groups; g++) {
                int sets = 0;
                for (int key : layouts.keySet()) {
                    if (key >> 16 == g) {
                        // A group's set count is its highest set index plus one, so any set in
                        // between with no keys is still written, with 0 entries.
                        sets = Math.max(sets, ((key >> 8) & 255) + 1);
                    }
                }
                out.writeShort(sets);
                for (int s = 0; s < sets; s++) {
                    int entries = 0;
                    for (int key : layouts.keySet()) {
                        // Matches group and set together, since key >> 8 equals g << 8 | s.
                        if (key >> 8 == (g << 8 | s)) {
                            entries = Math.max(entries, (key & 255) + 1);
                        }
                    }
                    out.writeShort(entries);
                    for (int e = 0; e < entries; e++) {
                        // An entry index with no key, below the set's highest, is written as the
                        // unused rect, so the sequence read back has no holes.
                        List<Integer> entry = layouts.getOrDefault(g << 16 | s << 8 | e, unused);
                        out.writeShort(entry.size());
                        for (int v : entry) {
                            out.writeShort(v);
                        }
                    }
                }
            }
        }));

        write("ur.bin", bytes(out -> {
            // 17 UI screens, then 6 font strips. The count is written twice, and each image
            // carries its index and its PNG length.
            int count = UI.length + FONTS.length;
            out.writeShort(count);
            out.writeShort(count);
            for (int i = 0; i < count; i++) {
                // Indices below UI.length are full-screen plain images; the rest are the fonts in
                // FONTS order, matching the image index the font cells use.
                byte[] image = png(i < UI.length ? plain(240, 320, UI[i]) : digits(FONTS[i - UI.length]));
                out.writeShort(i);
                out.writeInt(image.length);
                out.write(image);
            }
        }));
    }

    // "0123456789-+/", one glyph per cell of the font's size.
    static BufferedImage digits(int[] font) {
        // Thirteen cells wide; ARGB leaves the background transparent around the glyphs.
        BufferedImage image = new BufferedImage(font[0] * 13, font[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // Sized two points above the cell height; with antialiasing off, the glyph pixels stay in
        // the single font colour.
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, font[1] + 2));
        g.setColor(new Color(font[2]));
        String chars = "0123456789-+/";
        for (int k = 0; k < 13; k++) {
            int w = g.getFontMetrics().charWidth(chars.charAt(k));
            // Centres each glyph in its cell, with the baseline one pixel above the bottom: with a
            // 6-pixel cell and a 4-pixel glyph, k = 3 draws at x 19.
            g.drawString(chars.substring(k, k + 1), k * font[0] + (font[0] - w) / 2, font[1] - 1);
        }
        g.dispose();
        return image;
    }

    // ---- animations: anim.bin ----

    // Blocks of 64 x 64 stacked in one image: 0 hero, 1 hero striking, 2 enemy, 3 enemy striking,
    // 4 second enemy, 5 elder, 6 shopkeeper, 7 refiner, 8 save point, 9 hills, 10 spark,
    // 11 potion, 12 equipment, 13 material, 14 level-up glow, 15 arena mark, 16 fallen, 17 hero hurt.
    static final int[] CAST = {0x3050C0, 0x6080F0, 0xB03030, 0xE06060, 0x8040A0, 0x40A040, 0xD0B030, 0xD07020,
        0x30C0C0, 0x5A7A9A, 0xFFFFFF, 0xE04040, 0xA0A0C0, 0x9A6A3A, 0xF0D040, 0xF08030, 0x707070, 0x203880};

    // A frame: colour block, size, forward offset, ticks, tag (channel << 4 | effect).
    static int[] f(int c, int w, int h, int dx, int ticks, int tag) {
        // Eight shorts per frame. [1] is the block's y in the stacked palette image, c * 64, so
        // block 17 starts at y 1088. Tag 0x17 means channel 1, effect 7.
        return new int[] {0, c * 64, w, h, dx, ticks, 0, tag};
    }

    static int[][][] actions(int count, int[][] idle) {
        // Every slot holds the same idle array, so a slot must be replaced and never edited in
        // place, or all the slots would change.
        int[][][] a = new int[count][][];
        Arrays.fill(a, idle);
        return a;
    }

    static int[][][] hero() {
        // 22 actions; 0, 1, 14 and 16 keep the idle frame.
        int[][][] a = actions(22, new int[][] {f(0, 24, 40, 0, 4, 0)});
        a[2] = new int[][] {f(0, 24, 40, 0, 3, 0), f(0, 24, 38, 0, 3, 0)};
        // Striking frames use block 1 and move forward by dx; 0x01 and 0x06 are effects 1 and 6 on
        // channel 0, and 0x11 is effect 1 on channel 1.
        a[3] = new int[][] {f(0, 24, 40, 0, 2, 0), f(1, 44, 40, 10, 3, 0x01), f(1, 40, 40, 8, 2, 0x06), f(0, 24, 40, 0, 2, 0)};
        a[4] = new int[][] {f(0, 24, 40, 0, 2, 0), f(1, 52, 36, 14, 2, 0x01), f(1, 52, 36, 14, 2, 0x11), f(1, 52, 36, 14, 2, 0x01),
            f(0, 24, 40, 0, 2, 0)};
        a[5] = new int[][] {f(0, 30, 34, 0, 2, 0), f(0, 30, 34, 0, 2, 0), f(0, 30, 34, 0, 2, 0)};
        a[6] = new int[][] {f(17, 24, 38, 0, 3, 0), f(17, 24, 40, 0, 3, 0)};
        // Actions 6 and 7 share one array and play the same frames.
        a[7] = a[6];
        a[8] = new int[][] {f(17, 36, 24, 0, 3, 0), f(17, 40, 18, 0, 3, 0)};
        a[9] = new int[][] {f(17, 40, 14, 0, 3, 0), f(17, 40, 12, 0, 3, 0)};
        a[10] = new int[][] {f(0, 24, 32, 0, 2, 0), f(0, 24, 40, 0, 2, 0)};
        a[11] = new int[][] {f(17, 40, 12, 0, 4, 0), f(17, 40, 12, 0, 4, 0)};
        a[12] = new int[][] {f(17, 24, 28, 0, 3, 0), f(0, 24, 40, 0, 3, 0)};
        a[13] = new int[][] {f(16, 40, 12, 0, 5, 0), f(16, 40, 10, 0, 5, 0), f(16, 40, 8, 0, 5, 0)};
        a[15] = new int[][] {f(0, 24, 40, 0, 2, 0), f(1, 30, 48, 4, 2, 0x13), f(1, 60, 30, 18, 3, 0x01), f(1, 60, 30, 18, 2, 0x06),
            f(0, 24, 40, 0, 2, 0)};
        a[17] = new int[][] {f(1, 40, 34, 8, 2, 0), f(1, 40, 34, 8, 2, 0), f(0, 24, 40, 0, 2, 0)};
        a[18] = new int[][] {f(0, 24, 40, 0, 1, 0), f(1, 28, 44, 4, 2, 0x05), f(1, 32, 48, 6, 2, 0x01), f(0, 24, 44, 0, 2, 0)};
        a[19] = new int[][] {f(0, 26, 36, 0, 3, 0), f(0, 26, 36, 0, 3, 0)};
        a[20] = new int[][] {f(1, 40, 36, 8, 2, 0), f(1, 44, 36, 10, 2, 0x17), f(1, 44, 36, 10, 2, 0x01), f(1, 44, 36, 10, 2, 0x06),
            f(1, 44, 36, 10, 2, 0x01), f(1, 44, 36, 10, 2, 0x07), f(0, 26, 36, 0, 2, 0x18)};
        a[21] = new int[][] {f(0, 26, 40, 0, 3, 0)};
        return a;
    }

    static int[][][] enemy(int c) {
        // c is the body's block, but the striking frames use block 3 whatever c is, so both
        // enemies share that colour; action 13 uses block 16.
        int[][][] a = actions(22, new int[][] {f(c, 24, 36, 0, 4, 0)});
        a[2] = new int[][] {f(c, 24, 36, 0, 3, 0), f(c, 24, 34, 0, 3, 0)};
        a[3] = new int[][] {f(c, 24, 36, 0, 3, 0), f(c, 24, 36, 0, 3, 0), f(3, 40, 36, 8, 3, 0x01), f(c, 24, 36, 0, 3, 0)};
        a[6] = new int[][] {f(3, 24, 34, 0, 3, 0), f(c, 24, 36, 0, 3, 0)};
        a[7] = a[6];
        a[8] = new int[][] {f(3, 36, 20, 0, 3, 0), f(3, 40, 16, 0, 3, 0)};
        a[9] = new int[][] {f(3, 40, 12, 0, 4, 0), f(3, 40, 12, 0, 4, 0)};
        a[13] = new int[][] {f(16, 40, 10, 0, 4, 0), f(16, 40, 8, 0, 4, 0), f(16, 40, 6, 0, 4, 0)};
        return a;
    }

    static void animations() throws IOException {
        // 72 slots, most left null; the writer flags each one with a boolean and skips the nulls.
        int[][][][] sets = new int[72][][][];
        sets[0] = hero();
        sets[1] = enemy(2);
        sets[2] = enemy(4);
        sets[3] = actions(22, new int[][] {f(5, 24, 40, 0, 4, 0)});
        sets[4] = actions(22, new int[][] {f(6, 28, 40, 0, 4, 0)});
        sets[5] = actions(22, new int[][] {f(7, 28, 42, 0, 4, 0)});
        sets[6] = actions(22, new int[][] {f(8, 16, 30, 0, 4, 0)});
        // A single action with one 100-tick frame of the 64 x 48 hills block.
        sets[7] = actions(1, new int[][] {f(9, 64, 48, 0, 100, 0)});
        // effects: 0-6 hit spark, 7 the arena's start, 8 level up
        int[][] spark = {f(10, 14, 14, 0, 1, 0), f(10, 20, 20, 0, 1, 0), f(10, 10, 10, 0, 1, 0)};
        // All nine actions share the spark frames until 7 and 8 are replaced; 0 to 6 keep them.
        sets[70] = actions(9, spark);
        sets[70][7] = new int[][] {f(15, 40, 40, 0, 4, 0), f(15, 60, 60, 0, 4, 0), f(15, 40, 40, 0, 4, 0)};
        sets[70][8] = new int[][] {f(14, 30, 60, 0, 3, 0), f(14, 40, 64, 0, 3, 0), f(14, 50, 64, 0, 3, 0), f(14, 40, 64, 0, 3, 0)};
        // item icons by id, and again from 23 on for the play screen
        sets[71] = new int[46][][];
        for (int i = 0; i < 46; i++) {
            int type = ITEM_TYPES[i % 23];
            sets[71][i] = new int[][] {f(type == 3 ? 11 : type == 1 ? 12 : 13, 16, 16, 0, 10, 0)};
        }
        // One column of CAST.length blocks of 64 x 64, so block c starts at y c * 64; 18 blocks
        // make it 1152 pixels high.
        BufferedImage image = new BufferedImage(64, 64 * CAST.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int c = 0; c < CAST.length; c++) {
            g.setColor(new Color(CAST[c]));
            g.fillRect(0, c * 64, 64, 64);
        }
        g.dispose();
        byte[] palette = png(image);
        write("anim.bin", bytes(out -> {
            // anim.bin: palette PNG length and bytes, the set count, then per set a presence flag
            // and its action count, and per action its frame count and frames.
            out.writeInt(palette.length);
            out.write(palette);
            out.writeShort(sets.length);
            for (int[][][] set : sets) {
                out.writeBoolean(set != null);
                if (set == null) {
                    continue;
                }
                out.writeShort(set.length);
                for (int[][] action : set) {
                    out.writeShort(action.length);
                    for (int[] frame : action) {
                        shorts(out, frame);
                    }
                }
            }
        }));
    }

    // ---- the map: map.bin ----

    static final int COLS = 80;
    static final int ROWS = 20;

    static void map() throws IOException {
        byte[] layer0 = new byte[COLS * ROWS];
        byte[] layer1 = new byte[COLS * ROWS];
        byte[] terrain = new byte[COLS * ROWS];
        // -1 marks an empty cell in layer 1; only the objects placed below replace it.
        Arrays.fill(layer1, (byte) -1);
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                // Row-major: cell (r, c) is at r * COLS + c, so row 8, column 5 is index 645.
                int i = r * COLS + c;
                // rows 0-7 are sky behind the hills; the arena's walls stand at columns 52 and 67
                if (r < 8) {
                    layer0[i] = -1;
                    terrain[i] = 1;
                } else if (c == 52 || c == 67) {
                    layer0[i] = 2;
                    terrain[i] = 1;
                } else {
                    // Ground cells alternate tile ids 0 and 1 in a checkerboard and keep terrain
                    // 0.
                    layer0[i] = (byte) ((r + c) % 2);
                }
            }
        }
        // Object 0 stands on row 8 at these columns; terrain 1 makes those cells block as well.
        for (int c : new int[] {5, 13, 25, 35, 44, 74}) {
            layer1[8 * COLS + c] = 0;
            terrain[8 * COLS + c] = 1;
        }
        for (int c : new int[] {18, 76}) {
            layer1[18 * COLS + c] = 1;
            terrain[18 * COLS + c] = 1;
        }
        byte[] tiles = bytes(out -> {
            // Column and row counts as shorts, four bytes, then the three layers of COLS * ROWS
            // bytes each, in this order.
            shorts(out, COLS, ROWS);
            out.write(new byte[] {16, 16, 0, 0});
            out.write(layer0);
            out.write(layer1);
            out.write(terrain);
        });
        // layout A: sprite 0 is used; cell ids 0-3 are frames 0-3 of its animation 0
        byte[] layoutA = bytes(out -> {
            out.writeByte(1);
            out.writeShort(0);
            out.writeShort(0);
            out.write(new byte[] {1, 0, 0});
            out.write(new byte[] {4, 0, 0, 0, 1, 0, 2, 0, 3});
        });
        // layout B: sprite 1 is used; object 0 a tree, object 1 a rock, standing on their cell
        byte[] layoutB = bytes(out -> {
            out.writeByte(1);
            out.writeShort(1);
            out.writeShort(0);
            out.write(new byte[] {1, 1, 0});
            out.write(new byte[] {2, 1, 0, 0, -4, -32, 1, 0, 1, -4, 0});
        });
        // Four 16 x 16 blocks across a 64 x 16 image, one per tile id 0 to 3: ids 0 and 1 form the
        // checkerboard and 2 the arena walls.
        byte[] tileSprite = sprite(new int[] {0x6A9A4A, 0x73A352, 0x5A4A3A, 0x9A8A6A}, new int[][] {{0, 0, 16, 16}, {16, 0, 16, 16},
            {32, 0, 16, 16}, {48, 0, 16, 16}}, 64, 16);
        // Object 0 is 24 x 48 at x 0 and object 1 is 24 x 16 at x 32, in a 64 x 48 image.
        byte[] objectSprite = sprite(new int[] {0x2A5A2A, 0x8A8A8A}, new int[][] {{0, 0, 24, 48}, {32, 0, 24, 16}}, 64, 48);
        write("map.bin", bytes(out -> {
            // Four sections, the first empty, then three ints: 0, the tile sprite's length and the
            // total. These are the start of each sprite within the bytes that follow, and their
            // end.
            section(out, new byte[0]);
            section(out, tiles);
            section(out, layoutA);
            section(out, layoutB);
            out.writeInt(0);
            out.writeInt(tileSprite.length);
            out.writeInt(tileSprite.length + objectSprite.length);
            out.write(tileSprite);
            out.write(objectSprite);
        }));
    }

    // A table of one entry: the count, the offsets (start and end) and the data.
    static void section(DataOutputStream out, byte[] data) throws IOException {
        // The entry's start is always 0 and its end the data length, so an empty section still
        // writes 1, 0 and 0.
        out.writeByte(1);
        out.writeInt(0);
        out.writeInt(data.length);
        out.write(data);
    }

    // A sprite whose image has a block of each colour side by side and one animation of the rects.
    static byte[] sprite(int[] colors, int[][] rects, int w, int h) throws IOException {
        // Returns file bytes rather than an id, unlike sprite(int...). rects[i] gives both where
        // colour i is painted and the i-th frame of the one animation, so colors and rects must
        // line up.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < colors.length; i++) {
            g.setColor(new Color(colors[i]));
            g.fillRect(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);
        }
        g.dispose();
        byte[] data = png(image);
        return bytes(out -> {
            // PNG length and bytes, one animation, its frame count, then each frame as four
            // shorts: x, y, w, h.
            out.writeInt(data.length);
            out.write(data);
            out.writeShort(1);
            out.writeShort(rects.length);
            for (int[] r : rects) {
                shorts(out, r);
            }
        });
    }

    // ---- the level: stage0.bin ----

    // A record: class, flags, animation set, x, y, direction, then fields from [17] on.
    static int[] record(int cls, int flags, int anim, int x, int y, int dir, int... own) {
        // 32 ints, with [0] left 0 until stage() numbers the records, and [4], [10], [11] and [12]
        // given fixed defaults. own starts at [17], so at most 15 values fit; the arena's 14 reach
        // [30].
        int[] r = new int[32];
        r[1] = cls;
        r[2] = flags;
        r[4] = 20;
        r[6] = anim;
        r[8] = x;
        r[9] = y;
        r[10] = 20;
        r[11] = 8;
        r[12] = 30;
        r[15] = dir;
        System.arraycopy(own, 0, r, 17, own.length);
        return r;
    }

    static void stage() throws IOException {
        List<int[]> records = new ArrayList<>();
        int[] hero = record(0, 24, 0, 60, 250, 1, 1);
        // Replaces the default 30 in [12] for the hero only.
        hero[12] = 36;
        records.add(hero);
        // 1 the camera on the hero, 2 the arena's camera
        records.add(record(4, 8, 0, 0, 0, 0, 0));
        // Class 4, placed at 960, 200, with -1 where the hero's camera has 0.
        records.add(record(4, 8, 0, 960, 200, 0, -1));
        // 3 the hills: animation 7 at y 128, priority 0, following the camera (mode 2, group 0,
        // a step per 2 pixels, every 100 pixels, target 0, reversed)
        int[] hills = new int[23];
        hills[1] = 5;
        hills[6] = 7;
        hills[9] = 128;
        hills[16] = 2;
        hills[18] = 2;
        hills[19] = 100;
        hills[22] = 1;
        records.add(hills);
        // 4-7 the elder (dialogue 0, quest 1), the shopkeeper (shop 0), the refiner, the save point
        records.add(record(1, 16, 3, 140, 200, 0, 3, 0, 1));
        records.add(record(1, 16, 4, 220, 200, 0, 4, 0, 0));
        records.add(record(1, 16, 5, 300, 200, 0, 5, 0, 0));
        records.add(record(1, 16, 6, 380, 200, 0, 6, 1, 0));
        // 8-9 enemies in the field, 10-11 the arena's: health, attack, defence, experience,
        // money, item, chance, sight
        records.add(record(1, 24, 1, 520, 240, 0, 2, 60, 110, 5, 20, 50, 8, 60, 110));
        records.add(record(2, 24, 2, 640, 280, 0, 2, 60, 110, 5, 20, 50, 11, 60, 110));
        records.add(record(1, 0, 1, 900, 220, 0, 2, 70, 110, 6, 25, 60, 10, 60, 200));
        records.add(record(2, 0, 2, 1020, 280, 0, 2, 70, 110, 6, 25, 60, 16, 60, 200));
        // 12 the arena: its trigger rect, slots 10 and 11 coming back once, cameras 2 and 1,
        // the hero's place inside and past it
        int[] arena = record(3, 8, 0, 760, 128, 0, 10, 1, 11, 1, -1, 0, -1, 0, 2, 1, 870, 240, 1120, 240);
        // Replaces record()'s defaults of 20 and 8 in [10] and [11].
        arena[10] = 48;
        arena[11] = 192;
        records.add(arena);
        String[][] dialogues = {
            {"老者", "年轻人，你终于来了。", "东边的擂台上盘踞着一群恶徒，四处为害。", "先到炼化师那里备好装备，再去擂台讨伐他们吧！"},
            {"存档点", "进度已经保存。"}};
        write("stage0.bin", bytes(out -> {
            // Header shorts 2, 0 and the record count. Each record's [0] is set to its list index
            // just before writing, and that index is the slot other records name, such as the
            // arena's 10 and 11.
            shorts(out, 2, 0, records.size());
            for (int i = 0; i < records.size(); i++) {
                int[] r = records.get(i);
                r[0] = i;
                out.writeShort(r.length);
                shorts(out, r);
            }
            out.writeShort(dialogues.length);
            // A count of strings per dialogue, then each string through writeUTF: a 2-byte length,
            // then modified UTF-8, in which each of these Chinese characters takes 3 bytes. A
            // string may hold at most 65535 bytes.
            for (String[] d : dialogues) {
                out.writeShort(d.length);
                for (String line : d) {
                    out.writeUTF(line);
                }
            }
        }));
    }

    // ---- items, level table and shop, quests, skills ----

    static final int[] ITEM_TYPES = {3, 3, 3, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1};

    static void items() throws IOException {
        // id, slot, name, description, detail, and the stat rows that are not zero: {row, value}
        Object[][] items = {
            {0, 0, "小还丹", "疗伤的丹药。", "生命+200", new int[][] {{2, 200}, {13, 50}}},
            {1, 0, "大还丹", "上好的疗伤丹药。", "生命恢复一半", new int[][] {{2, -50}, {13, 200}}},
            {2, 0, "回气散", "恢复内力的药散。", "内力+100", new int[][] {{3, 100}, {13, 80}}},
            {3, 0, "铁剑", "寻常的铁剑。", "攻击+20", new int[][] {{0, 20}, {13, 600}}},
            {4, 1, "布衣", "结实的布衣。", "防御+10 生命上限+100", new int[][] {{1, 10}, {4, 100}, {13, 400}}},
            {5, 2, "皮靴", "轻便的皮靴。", "闪避+20", new int[][] {{6, 20}, {13, 300}}},
            {6, 3, "玉佩", "温润的玉佩。", "暴击+20 内力上限+50", new int[][] {{7, 20}, {5, 50}, {13, 500}}},
            {7, 0, "青铜剑", "锋利的青铜剑。", "攻击+35", new int[][] {{0, 35}, {13, 900}}},
            {8, 0, "铁矿石", "炼化材料。", "可用于炼化", new int[][] {{13, 20}}},
            {9, 0, "铜矿石", "炼化材料。", "可用于炼化", new int[][] {{13, 20}}},
            {10, 0, "兽皮", "炼化材料。", "可用于炼化", new int[][] {{13, 20}}},
            {11, 0, "狼牙", "炼化材料。", "可用于炼化", new int[][] {{13, 20}}},
            {12, 0, "灵木", "炼化材料。", "可用于炼化", new int[][] {{13, 20}}},
            {13, 0, "玄冰", "炼化材料。", "可用于炼化", new int[][] {{13, 20}}},
            {14, 0, "火晶", "炼化材料。", "可用于炼化", new int[][] {{13, 20}}},
            {15, 0, "雷石", "炼化材料。", "可用于炼化", new int[][] {{13, 20}}},
            {16, 0, "精钢", "炼化材料。", "可用于炼化", new int[][] {{13, 20}}},
            {17, 0, "玉髓", "炼化材料。", "可用于炼化", new int[][] {{13, 20}}},
            {18, 0, "寒铁", "炼化材料。", "可用于炼化", new int[][] {{13, 20}}},
            {19, 0, "玄铁剑", "炼化而成的宝剑。", "攻击+60", new int[][] {{0, 60}, {13, 1000}}},
            {20, 1, "精钢甲", "炼化而成的铠甲。", "防御+30 生命上限+300", new int[][] {{1, 30}, {4, 300}, {13, 1000}}},
            {21, 2, "火云靴", "炼化而成的靴子。", "闪避+40", new int[][] {{6, 40}, {13, 1000}}},
            {22, 3, "雷纹佩", "炼化而成的玉佩。", "暴击+40 内力上限+100", new int[][] {{7, 40}, {5, 100}, {13, 1000}}}};
        write("item.bin", bytes(out -> {
            out.writeShort(items.length);
            for (Object[] item : items) {
                // ITEM_TYPES is indexed by this id, so each id must lie from 0 to 22.
                int id = (Integer) item[0];
                out.writeShort(id);
                out.writeByte(ITEM_TYPES[id]);
                out.writeByte((Integer) item[1]);
                out.writeUTF((String) item[2]);
                out.writeUTF((String) item[3]);
                out.writeUTF((String) item[4]);
                // 14 rows of shorts, zero unless listed: item 4 sets row 1 to 10, row 4 to 100 and
                // row 13 to 400. A row listed twice keeps the last value, and -50 is written as
                // the short's two's complement.
                short[] rows = new short[14];
                for (int[] stat : (int[][]) item[5]) {
                    rows[stat[0]] = (short) stat[1];
                }
                out.writeByte(rows.length);
                for (short v : rows) {
                    out.writeShort(v);
                }
            }
        }));
    }

    static void tables() throws IOException {
        write("table.bin", bytes(out -> {
            // two tables of levels 0-40: attack, defence, health, energy, dodge, critical, experience
            out.write(new byte[] {2, 41, 7});
            for (int t = 0; t < 2; t++) {
                for (int l = 0; l <= 40; l++) {
                    // Linear in the level: level 10 gives 70, 25, 400, 160, 40, 50 and 300. Both
                    // tables get the same numbers.
                    shorts(out, 20 + 5 * l, 5 + 2 * l, 100 + 30 * l, 60 + 10 * l, 20 + 2 * l, 30 + 2 * l, 30 * l);
                }
            }
            int[] shop = {0, 1, 2, 3, 4, 8, 9, 10, 11, 12, 16};
            // One shop: the number of its items as a byte, then their 11 ids as shorts.
            out.writeByte(1);
            out.writeByte(shop.length);
            shorts(out, shop);
        }));
    }

    static void quests() throws IOException {
        write("quest.bin", bytes(out -> {
            out.writeShort(1);
            out.writeByte(1);
            out.writeByte(0);
            out.writeUTF("讨伐擂台恶徒");
            out.writeUTF("老者托付你前往东边的擂台，讨伐盘踞在那里的恶徒。");
            out.writeUTF("");
            out.writeUTF("");
            out.write(new byte[4]);
        }));
    }

    static void skills() throws IOException {
        String[][] names = {
            {"攻击", "普通攻击", "挥剑攻击面前的敌人。"},
            {"挑", "挑空", "数字键0：挑起身前的敌人，跃入空中。"},
            {"旋风斩", "旋风斩", "数字键1：连斩两次，消耗内力20。"},
            {"身法", "轻身身法", "闪避时领悟，熟练后闪避提升。"},
            {"铁布衫", "铁布衫", "受击时领悟，熟练后防御提升。"},
            {"会心", "会心一击", "熟练后暴击提升。"},
            {"悟性", "悟性", "熟练后获得的经验提升。"},
            {"裂地斩", "裂地斩", "数字键3：重击击倒敌人，消耗内力30。"},
            {"金刚体", "金刚不坏体", "受击时领悟，熟练后生命与内力上限提升。"},
            {"破军", "破军", "命中敌人时领悟，熟练后攻击提升。"},
            {"无双", "天下无双", "熟练后攻击、防御与闪避提升。"},
            {"空中连击", "空中连击", "空中按5：连续斩击，消耗内力15。"}};
        // attack bonus, cost, action, slot (-1: none); the other properties are zero
        int[][] props = {{0, 0, 3, -1}, {10, 10, 18, -1}, {20, 20, 4, 0}, {0, 0, 0, -1}, {0, 0, 0, -1}, {0, 0, 0, -1},
            {0, 0, 0, -1}, {40, 30, 15, 1}, {0, 0, 0, -1}, {0, 0, 0, -1}, {0, 0, 0, -1}, {15, 15, 20, 2}};
        write("skill", bytes(out -> {
            // Two named tables, each with its name, a type byte, its row count and then the rows.
            // In the name table each skill's row holds three strings, each preceded by a short 1.
            out.writeShort(2);
            out.writeUTF("skill_name");
            out.writeByte(0);
            out.writeShort(names.length);
            for (String[] n : names) {
                out.writeShort(n.length);
                for (String s : n) {
                    out.writeShort(1);
                    out.writeUTF(s);
                }
            }
            out.writeUTF("skill_property");
            out.writeByte(1);
            out.writeShort(props.length);
            for (int[] p : props) {
                // Eight rows per skill, each one short long except row 4 with two. Only rows 0, 3,
                // 5 and 6 vary: skill 7 puts 40, 30, 15 and 1 there.
                int[][] rows = {{p[0]}, {0}, {0}, {p[1]}, {0, 0}, {p[2]}, {p[3]}, {0}};
                out.writeShort(rows.length);
                for (int[] row : rows) {
                    out.writeShort(row.length);
                    shorts(out, row);
                }
            }
        }));
    }

    // ---- silent sounds ----

    static void sounds() throws IOException {
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        // The same MIDI bytes go to all seven .mid names.
        for (String name : new String[] {"zhandou", "1", "2", "piantou", "3", "win", "fail"}) {
            write(name + ".mid", midi);
        }
        // DataOutputStream is big-endian while RIFF fields are little-endian, so each number is
        // byte-reversed first.
        write("jian.wav", bytes(out -> {
            // 800 unsigned 8-bit samples at 0x80, the midpoint, make 0.1 seconds of silence at
            // 8000 samples per second.
            byte[] samples = new byte[800];
            Arrays.fill(samples, (byte) 0x80);
            out.writeBytes("RIFF");
            // The RIFF size counts everything after it: 36 header bytes plus 800 of data, 836.
            out.writeInt(Integer.reverseBytes(36 + samples.length));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format 1, PCM, then 1 channel.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            // Byte rate 8000 = 8000 samples * 1 channel * 1 byte, followed by a block align of 1
            // and 8 bits per sample.
            out.writeInt(Integer.reverseBytes(8000));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples.length));
            out.write(samples);
        }));
        // MPEG-1 layer III frames at 128 kbit/s, 44.1 kHz with no audio data in them
        write("quantou.mp3", bytes(out -> {
            // Each frame is its 4-byte header plus 413 zero bytes, 417 in all: the size that 144 *
            // 128000 / 44100, rounded down, gives for an unpadded frame.
            for (int i = 0; i < 4; i++) {
                out.writeInt(0xFFFB9004);
                out.write(new byte[413]);
            }
        }));
    }
}
