/*
 * Drives the game's menu and interface screens. It loads packed sprite and layout tables from
 * ud.bin and images from ur.bin, keeps a stack of numeric screen ids, advances the top screen's
 * input state in updateScreen, and paints the whole stack bottom-up in drawScreen before drawing
 * an animated cursor. Screens share many static fields (menu cursors, layout rect arrays, scroll
 * counters and overlay flags); pushScreen initialises them per screen id and popScreen releases
 * some of them. loadData must run before anything reads tileData, spriteData or layoutCache, and
 * pushScreen must run for an id before updateScreen or drawScreen handle it. Layout and sprite
 * keys pack three table indices as (group << 16) | (set << 8) | entry.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenManager {
    /**
     * Image slots addressed by the first value of an image sprite record. loadData only sizes the
     * array from the count at the start of ur.bin; the entries stay null until loadImagesFromFile
     * decodes them.
     */
    private static Image[] sprites;
    /**
     * One record per sprite id. When index 0 is non-negative it is an image slot, and indices 1 to
     * 4 are passed with it to Game.drawRegion, with index 5 (if present) as the last argument. A
     * negative index 0 marks a layout marker, whose indices 4 and 5 give the width and height used
     * by loadData.
     */
    private static short[][] spriteData;
    /**
     * Three nested levels selected by the three bytes of a packed key. Each innermost array is a
     * flat list of (sprite id, dx, dy) triples that drawSpriteAt draws together.
     */
    private static short[][][][] tileData;
    /**
     * Maps the decimal string of a packed key to the rects loadData derived from that entry's
     * marker sprites. Keys with no markers are absent.
     */
    private static Hashtable layoutCache;

    /**
     * Scratch rect reused by drawPanel, so no array is allocated per frame.
     */
    private static int[] drawParams = new int[5];

    // index 1 = x, 2 = y, 3 = width, 4 = height
    private static int[] screenBounds = {0, 0, 0, 240, 320};

    /**
     * Screen that was on top before the last push or pop. popScreen uses it to pick which screen's
     * fields to release.
     */
    private static int prevScreen;
    /**
     * Id of the screen on top of the stack, or -1 when the stack is empty.
     */
    private static int currentScreen;

    /**
     * Screen ids from bottom (index 0) to top (index stackTop). loadData sets every slot to -1.
     */
    private static int[] screenStack = new int[15];
    /**
     * Index of the top screen in screenStack, or -1 when the stack is empty. drawScreen loops from
     * 0 to stackTop inclusive.
     */
    private static int stackTop = -1;

    /**
     * Rect currently being drawn into. drawTextAligned also reads it directly in its left and
     * right modes, so callers set it to the same region they pass.
     */
    private static int[] currentRect = new int[5];
    /**
     * Layout array shared by several screens (options, bag action popup, shop, main menu drawing).
     * Its meaning depends on which pushScreen or draw step assigned it last.
     */
    private static int[][] currentLayout;

    /**
     * Main menu labels in cursor index order. drawScreen overwrites entry 3 with the current sound
     * state before drawing it.
     */
    private static String[] menuLabels = {
        "新游戏", "继续游戏", "更多游戏",
        "声音  开", "帮助", "关于", "退出"
    };

    /**
     * Overlay flags for the main menu and options screens. updateScreen tests them in a fixed
     * order, so only the first open overlay gets input and the menu cursor does not move while any
     * is set.
     */
    private static boolean helpOpen;
    /**
     * Opened by main menu item 5. While it is set, masks 1 and 2 switch aboutPage between 0 and 1.
     */
    private static boolean aboutOpen;
    /**
     * First stage of quitting; the second stage is tracked by Game.exitPromptShown.
     */
    private static boolean quitConfirmOpen;
    /**
     * Set when Continue is chosen without a save; the 40960 mask clears it.
     */
    private static boolean noSaveOpen;

    /**
     * Set when New Game is chosen while Game.hasSave is true, so the save is cleared only after a
     * second confirmation.
     */
    private static boolean deleteConfirmOpen;
    /**
     * Rects from getLayout(65536). Entry 0 is the rect the selected main menu label is centred in.
     */
    private static int[][] mainLayout;

    /**
     * Images for the two about pages. They are loaded when screen 1 is pushed and dropped by
     * popScreen.
     */
    private static Image aboutImageA;
    private static Image aboutImageB;
    private static MenuCursor mainMenu;
    /**
     * Shared index whose meaning depends on the screen: main menu item on screen 1, equipment slot
     * 0-3 on screen 7, bag cursor index on screen 8, skill group on screen 9, quest row on screen
     * 10, shop cursor index on screen 11.
     */
    private static int menuIndex;
    /**
     * Vertical offset of the help text in drawMessageBox. It is set to 40 when help opens and
     * lowered by 2 each frame.
     */
    private static int scrollOffset;
    private static int aboutPage = 0;
    /**
     * Rects from getLayout(263424), indexed by game menu option. Screen 3 draws its highlight on
     * optionLayout[gameMenuIndex] and moves the cursor there.
     */
    private static int[][] optionLayout;

    private static int[][] statusLayout;

    /**
     * Skill screen rects. Entry 1 gives the top-left of the list and entry 2 holds the subtitle.
     */
    private static int[][] skillLayout;
    /**
     * Bag rects: 0 is the title, 1-12 the visible 3x4 grid, 13 the scroll track, 14 the
     * description box and 15 the money line.
     */
    private static int[][] bagLayout;

    private static int[][] equipLayout;

    /**
     * Quest rects: 0 is the title, 1-3 the visible rows, 4 the description box and 5 the scroll
     * track.
     */
    private static int[][] questLayout;
    private static MenuCursor gameMenu;
    /**
     * Selection in the game menu. It is kept through the update in which gameMenuConfirm switches
     * screens.
     */
    private static int gameMenuIndex;
    /**
     * Set when a game menu item is activated. The switch to screen 6-10 happens on the next
     * updateScreen call.
     */
    private static boolean gameMenuConfirm;

    /**
     * Game.animations[0], drawn on the equipment screen with equipIconParams as its frame state.
     */
    private static Animation itemSprites;
    private static short[] equipIconParams;
    /**
     * True while the unequip/discard popup of the equipment screen is open; bagIndex then selects
     * one of its two options.
     */
    private static boolean equipPicking;
    /**
     * Rects of the two popup buttons, indexed by bagIndex.
     */
    private static int[][] equipSlotLayout;
    /**
     * Popup labels, indexed by bagIndex.
     */
    private static final String[] equipOptions = {"卸下", "丢弃"};

    /**
     * 6x4 cursor filled with inventory item ids. It serves both the bag and the refine screen's
     * material picker.
     */
    private static MenuCursor bagGridMenu;
    /**
     * Ids shown in the current grid window, -1 for an empty cell. It is 3x4 on the bag screen and
     * 3x3 on the shop screen.
     */
    private static int[][] shopGrid;
    private static MenuCursor bagMenu;
    /**
     * Grid cursor row (shopCursorX) and column (shopCursorY), used by both the bag and the shop.
     */
    private static int shopCursorX;
    private static int shopCursorY;
    /**
     * Cursor row relative to the first visible row, 0 to 2.
     */
    private static int gridRow;
    /**
     * First row visible in the three-row window. It moves by one whenever the cursor row leaves
     * the window.
     */
    private static int gridScroll;
    /**
     * True while the bag action popup is open; the popup takes input before the grid does.
     */
    private static boolean bagOpen;
    /**
     * Option index inside small popups: bag actions 0-4 on screen 8, unequip/discard 0-1 on screen
     * 7.
     */
    private static int bagIndex;
    /**
     * Snapshot of Inventory.getItems() taken by loadBagItems. It is refreshed after every bag
     * action that changes the inventory.
     */
    private static Item[] bagItems;
    /**
     * Item under the cursor on the equipment and bag screens. It is recomputed on each update and
     * becomes null over an empty slot or cell.
     */
    private static Item selectedItem;
    private static Animation itemIcons;
    /**
     * Frame state passed to item icon drawFrame calls. Each screen that draws icons recreates it
     * as a two-element array.
     */
    private static short[] itemSpriteParams;
    /**
     * Bag action labels. Their order matches the cases of the bag popup handling in updateScreen.
     */
    private static String[] bagLabels = {"使用", "设为*键", "设为#键", "卖出", "丢弃"};
    /**
     * Scratch centre of the icon being drawn.
     */
    private static int iconX;
    private static int iconY;
    /**
     * Description text built each frame as name&description$detail for drawWrappedText.
     */
    private static String selectedLabel = null;
    /**
     * Becomes true after about ten idle updates; only then do the bag, quest, equipment and refine
     * descriptions start scrolling.
     */
    private static boolean labelScrollEnd;
    /**
     * Vertical offset of the scrolling description. It drops by 3 per frame and resets to the box
     * height once the text has scrolled past.
     */
    private static int labelScroll = 0;
    /**
     * Level per skill id. applyUnlocks caps it at 10.
     */
    public static short[] skillLevels = new short[10];
    /**
     * Holds 1 where a skill id is unlocked. drawSkills picks the lit or dark icon from it, and the
     * HUD shows the skill 1 and 6 icons only when set.
     */
    public static byte[] skillUnlocked = new byte[10];
    /**
     * Index into Skill.groups of the group being trained, 0 to 2.
     */
    public static byte skillGroup = 0;
    /**
     * Last Skill created while unlocking a group. It is passed to equipSkill when the unlocked id
     * is 6.
     */
    private static Skill unlockedSkill;
    /**
     * Size of the skill tip bubble, computed in updateScreen from the measured description.
     */
    private static int skillBoxW;
    private static int skillBoxH;
    private static int[] skillTipRect;
    /**
     * Position inside the expanded group's skills.
     */
    private static int skillSubIndex;
    /**
     * Cursor over the three group headers.
     */
    private static MenuCursor skillMenu;
    /**
     * One cursor per skill group, each sized to that group's skill count.
     */
    private static MenuCursor[] skillMenus;
    /**
     * True while a skill group is expanded in the list.
     */
    private static boolean skillSubOpen;

    /**
     * Rows of the skill list. -2, -3 and -4 are the three group headers, -1 is an empty row, and
     * any other value is a skill id.
     */
    private static int[] skillSlots;
    /**
     * Updates since the last reset, capped at 10. It delays the skill tip and the description
     * scrolling.
     */
    private static int idleFrames;
    /**
     * Focused row: an index into skillSlots on screen 9, and an index into questDescs on screen 10
     * (-1 for none).
     */
    private static int skillFocus;
    /**
     * Set once idleFrames reaches 10. drawSkills draws the tip bubble only while it is set.
     */
    private static boolean skillTipVisible;
    /**
     * Anchor of the tip bubble, recorded by drawSkills at the focused row.
     */
    private static int skillTipX;
    private static int skillTipY;
    private static String skillTipText;
    private static Skill skillTipSkill;
    /**
     * Filled by pushScreen(10) from ItemInfo entries. Both arrays must already have room for every
     * entry of Game.quests.
     */
    public static String[] questNames;
    public static String[] questDescs;

    private static MenuCursor questMenu;
    /**
     * Indices into questNames for the three visible rows, -1 for an empty row.
     */
    private static int[] questSlots;
    /**
     * Number of quests, taken from Game.quests when screen 10 is pushed.
     */
    private static int questCount;
    /**
     * Items offered by the current shop, from Inventory.getShopItems(Game.shopId).
     */
    private static Item[] shopItems;

    /**
     * Item under the shop cursor. drawShop reads its price every frame, so it must be set before
     * screen 11 is drawn.
     */
    private static Item shopItem;
    private static MenuCursor shopMenu;
    /**
     * Reused on the shop screen as a notice flag: while it is set, only the 20608 mask is handled
     * and drawShop keeps the message box up.
     */
    private static boolean refineNoMoney;
    /**
     * Texts of the item under the cursor on the equipment, bag and shop screens. drawShop shows
     * nothing when the name or description is null.
     */
    private static String selectedName;
    private static String selectedDescription;
    private static String selectedDetail;

    /**
     * Copy of Game.loadProgress, used as a percentage of the loading bar width.
     */
    private static int loadProgress;
    /**
     * Loading screen rects: entry 0 holds the bar and entry 1 the tip box.
     */
    private static int[][] loadLayout;
    /**
     * Tips shown while loading; pushScreen(4) picks one at random.
     */
    private static final String[] tips = {
        "【小提示】 技能是随着使用次数来提升熟练度，当熟练度达到一定程度时会领悟下一层技能。",
        "【小提示】打怪得到的炼化物品，可以通过炼化师炼化装备。",
        "【小提示】 遇到强大的敌人，请努力提升等级后，再来挑战。",
        "【小提示】 多到保存点保存游戏，可使游戏更容易。",
        "【小提示】 遇到空中怪物，建议使用空中连击。"
    };
    private static String currentTip;
    /**
     * Vertical offset of currentTip inside its box.
     */
    private static int tipScroll;

    /**
     * One row per recipe: the product id first, then four material ids that may be supplied in any
     * order.
     */
    private static final int[][] alchemyRecipes = {
        {19, 8, 11, 10, 16},
        {20, 16, 9, 12, 18},
        {21, 16, 14, 17, 12},
        {22, 16, 15, 13, 10}
    };
    /**
     * Refine screen rects: 0 is the title, 1-4 the material slots, 5 the product slot, 6 the
     * refine button, 7 the description box and 8 the money line.
     */
    private static int[][] refineLayout;
    /**
     * Packed layout key of the refine screen. 458752 is 7 << 16, so group 7, set 0, entry 0.
     */
    private static int refineBgId = 458752;
    /**
     * Cursor position on the refine screen: 0-3 are the material slots, 4 the product slot and 5
     * the refine button.
     */
    private static int refineSlot;
    private static Item refineTarget;
    /**
     * Material ids in slots 0-3 and the product id in slot 4, each -1 when empty.
     */
    private static int[] refineInputs;
    /**
     * Set by confirming on slot 5. The recipe check runs on the next updateRefine call.
     */
    private static boolean refineConfirm;

    /**
     * True from pushScreen(12) until popScreen removes screen 12. While it is set, the bag screen
     * works as a material picker.
     */
    private static boolean refineOpen;
    /**
     * Chooses where a pending exit from the refine screen goes: true reopens the bag as a picker,
     * false leaves the shop.
     */
    private static boolean returnToMain;
    /**
     * Set on an update that should leave the refine screen. The screen switch itself happens at
     * the start of the next updateRefine call.
     */
    private static boolean pendingBack;
    /**
     * Bob offset of drawPanel's indicator, cycling 0 to 4.
     */
    private static int pressFrame;

    /**
     * HUD rects: 0-2 are the three bars, 4-7 the quick slots and skill icons, and 8 and 9 two more
     * sprite positions.
     */
    private static int[][] statusPanels;

    /**
     * Item icon animation used by the HUD quick slots.
     */
    private static Animation itemIconRenderer;
    private static int cursorScreenX;
    private static int cursorScreenY;
    /**
     * Id of the last quick-slot item drawn by the HUD. drawEquip also tests it against -1.
     */
    private static int cursorIconId;

    /**
     * Options menu labels. Index 2 is replaced at draw time with the sound state.
     */
    private static final String[] helpLabels = {
        "继续游戏", "帮助", "声音", "返回主菜单"
    };
    /**
     * Open while the options screen asks to confirm a return to the main menu.
     */
    private static boolean helpConfirm;
    /**
     * Created once. pushScreen(2) only resizes it, so the same cursor is reused across visits.
     */
    private static MenuCursor helpMenu = new MenuCursor();
    private static int helpIndex;
    /**
     * Character whose stats the status screen prints as numbers.
     */
    private static PlayerCharacter player;
    /**
     * Message box state drawn by drawMessage. messageOpen also blocks normal input on the screens
     * that show the box.
     */
    private static boolean messageOpen;
    private static String messageTitle;
    private static String messageOk;
    private static String messageCancel;
    /**
     * Tick limit and counter for drawMessage. A negative limit means drawMessage never reports
     * expiry.
     */
    private static int messageTimer;
    private static int messageTicks;
    /**
     * Characters that have digit sprites. A character's position in this array is its offset from
     * the style's base sprite key in drawText.
     */
    private static final char[] digitChars = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '+', '/'
    };
    /**
     * Per text style, {advance, height} in pixels. drawText advances by the first value, and
     * drawTextAligned centres with style 0's pair.
     */
    private static final int[][] fontStrides = {
        {6, 7}, {5, 7}, {8, 10}, {4, 5},
        {4, 5}, {10, 14}, {10, 14}, {16, 17}
    };
    /**
     * Current cursor position. drawCursorTrail moves it toward cursorTargetX and cursorTargetY.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Where the cursor is heading. drawCursorTrail lands on it once it is within 30 px.
     */
    private static int cursorTargetX;
    private static int cursorTargetY;
    /**
     * Per-frame cursor step: a length-30 vector toward the target, computed by setCursorTo.
     */
    private static int cursorStepX;
    private static int cursorStepY;
    private static int cursorAngle;
    /**
     * Last three cursor positions, newest first. Each is drawn with its own sprite to form a
     * trail.
     */
    private static int[][] cursorTrail = new int[3][2];
    /**
     * While false, drawCursorTrail draws nothing and the cursor does not move.
     */
    public static boolean sceneActive = false;
    /**
     * Blink phase of drawPressContinue, cycling -2 to 2.
     */
    private static int pressBlink;

    /**
     * Draws scroll marker sprite 589826 at region's x, moving it down the region height minus 13
     * in proportion to index out of count rows. For example, count 6, index 5 and height 113 put
     * it 5 * 100 / 5 = 100 px below region[2]. A single row keeps it at the top, and a count of
     * zero or less draws nothing.
     */
    private static final void drawScrollMarker(Graphics g, int count, int index, int[] region) {
        if (count <= 0) return;
        int x = region[1];
        int y = region[2];
        if (count != 1) {
            y += index * (region[4] - 13) / (count - 1);
        }
        drawSpriteAt(g, 589826, x, y);
    }

    /**
     * Parses ud.bin into spriteData and tileData, sizes sprites from the first short of ur.bin,
     * empties the screen stack, then builds layoutCache from the marker sprites. Every count in
     * ud.bin is a short that comes before the values it counts. A read failure is printed, and the
     * method carries on with whatever was read.
     */
    public static void loadData() {
        try {
            // ud.bin holds the sprite count, then each sprite as a length followed by that many
            // shorts, then the group count with nested lengths for sets, entries and entry values.
            DataInputStream input = GameUtil.openResource("ud.bin");
            spriteData = new short[input.readShort()][];
            for (int i = 0; i < spriteData.length; i++) {
                spriteData[i] = new short[input.readShort()];
                for (int j = 0; j < spriteData[i].length; j++) {
                    spriteData[i][j] = input.readShort();
                }
            }
            tileData = new short[input.readShort()][][][];
            for (int i = 0; i < tileData.length; i++) {
                tileData[i] = new short[input.readShort()][][];
                for (int j = 0; j < tileData[i].length; j++) {
                    tileData[i][j] = new short[input.readShort()][];
                    for (int k = 0; k < tileData[i][j].length; k++) {
                        tileData[i][j][k] = new short[input.readShort()];
                        for (int l = 0; l < tileData[i][j][k].length; l++) {
                            tileData[i][j][k][l] = input.readShort();
                        }
                    }
                }
            }
            input.close();

            // Only the image count is read here; loadImagesFromFile decodes the image bytes later.
            input = GameUtil.openResource("ur.bin");
            sprites = new Image[input.readShort()];
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resetting the stack means drawScreen draws nothing and pushScreen starts at slot 0.
        currentScreen = -1;
        prevScreen = -1;
        for (int i = screenStack.length - 1; i >= 0; i--) {
            screenStack[i] = -1;
        }

        layoutCache = new Hashtable();
        // Marker sprites are those with a negative first value; they carry a size but no image.
        // They are keyed by the decimal string of their id.
        Hashtable specialSprites = new Hashtable();
        for (int i = 0; i < spriteData.length; i++) {
            if (spriteData[i][0] < 0) {
                specialSprites.put(String.valueOf(i), spriteData[i]);
            }
        }
        // With no markers there is nothing to cache, and layoutCache stays empty.
        if (specialSprites.size() == 0) return;

        for (int i = 0; i < tileData.length; i++) {
            for (int j = 0; j < tileData[i].length; j++) {
                for (int k = 0; k < tileData[i][j].length; k++) {
                    Vector entries = new Vector();
                    // Entries are read as (sprite id, dx, dy) triples; only triples whose sprite
                    // is a marker produce a rect.
                    int count = tileData[i][j][k].length / 3;
                    if (count == 0) {
                        count = 1;
                    }
                    for (int e = 0; e < count; e++) {
                        String key = String.valueOf(tileData[i][j][k][e * 3]);
                        if (specialSprites.containsKey(key)) {
                            short[] sprite = (short[]) specialSprites.get(key);
                            int type = sprite[0];
                            int w = sprite[4];
                            int h = sprite[5];
                            int offsetX = tileData[i][j][k][e * 3 + 1];
                            int offsetY = tileData[i][j][k][e * 3 + 2];
                            // Each cached rect has the form {type, x, y, w, h}, the same index
                            // scheme as screenBounds. The offsets are relative to the screen
                            // centre (120, 160) and are shifted to a top-left corner. For example,
                            // offsetX = 0 and w = 40 give x = 100.
                            entries.addElement(new int[]{
                                type,
                                offsetX - (w >> 1) + 120,
                                offsetY - (h >> 1) + 160,
                                w,
                                h
                            });
                        }
                    }
                    // Sets without any marker get no cache entry, so getLayout returns null for
                    // them.
                    if (entries.size() == 0) continue;
                    int[][] rects = new int[entries.size()][5];
                    for (int m = 0; m < rects.length; m++) {
                        rects[m] = (int[]) entries.elementAt(m);
                    }
                    // The key uses the same packing as drawSpriteAt. For example, i 4, j 1 and k 0
                    // give 262144 + 256 = 262400, the key the equipment screen asks for.
                    layoutCache.put(String.valueOf((i << 16) | (j << 8) | k), rects);
                }
            }
        }
    }

    /**
     * Collects the image slots used by non-marker sprites in every tileData entry whose Image is
     * still null, then decodes just those from ur.bin. It must run after loadData. A slot may be
     * collected more than once, which only lengthens the membership search in loadImagesFromFile.
     */
    public static void loadMissingImages() {
        Vector images = new Vector();
        for (int i = 0; i < tileData.length; i++) {
            short[][][] group = tileData[i];
            for (int j = 0; j < group.length; j++) {
                short[][] set = group[j];
                for (int k = 0; k < set.length; k++) {
                    short[] entry = set[k];
                    // Steps by 3 because each entry is a list of (sprite id, dx, dy) triples and
                    // only the id is needed.
                    for (int m = 0; m < entry.length; m += 3) {
                        int id = entry[m];
                        short[] sprite = spriteData[id];
                        int imgIdx = sprite[0];
                        if (imgIdx >= 0 && sprites[imgIdx] == null) {
                            images.addElement(new int[]{imgIdx});
                        }
                    }
                }
            }
        }

        // Copies the Vector of one-element arrays into a plain int array for the lookup.
        int[] missing = new int[images.size()];
        for (int i = 0; i < missing.length; i++) {
            missing[i] = ((int[]) images.elementAt(i))[0];
        }
        loadImagesFromFile("ur.bin", missing);
    }

    /**
     * Reads an image file laid out as a total count, an entry count, then per entry a short image
     * id, an int byte length and the encoded bytes. An entry is decoded only when only is null or
     * contains its id, and its slot is still empty. Otherwise its bytes are skipped so that
     * reading continues at the next entry header.
     */
    private static void loadImagesFromFile(String file, int[] only) {
        try {
            DataInputStream input = GameUtil.openResource(file);
            // total image count, not needed here
            input.readShort();
            int count = input.readShort();
            for (int i = 0; i < count; i++) {
                short id = input.readShort();
                int size = input.readInt();
                boolean want = false;
                if (only != null) {
                    for (int j = 0; j < only.length; j++) {
                        if (only[j] == id) {
                            want = true;
                            break;
                        }
                    }
                } else {
                    want = true;
                }

                // Decoding uses Image.createImage on the whole byte block. A slot is filled once
                // and reused after that.
                if (want && sprites[id] == null) {
                    byte[] bytes = new byte[size];
                    input.readFully(bytes);
                    sprites[id] = Image.createImage(bytes, 0, bytes.length);
                } else {
                    input.skip(size);
                }
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached rects for a packed layout key, or null when loadData found no markers for
     * it. Callers index the result directly.
     */
    private static int[][] getLayout(int key) {
        return (int[][]) layoutCache.get(String.valueOf(key));
    }

    /**
     * Draws every image sprite of the tileData entry selected by a packed key, each centred on (x
     * + dx, y + dy). The key's three bytes select group, set and entry; for example, 263424 is
     * group 4, set 5, entry 0. Marker sprites only take up a triple and are skipped.
     */
    public static void drawSpriteAt(Graphics g, int key, int x, int y) {
        short[] layout = tileData[key >> 16 & 255][key >> 8 & 255][key & 255];

        int i = 0;
        while (i < layout.length) {
            int id = layout[i++];
            short[] sprite = spriteData[id];
            if (sprite[0] < 0) {
                // Skips the marker's dx and dy so that i stays on a triple boundary.
                i += 2;
                continue;
            }

            int trans;
            // Image sprite records may carry a sixth value. It is forwarded as the last drawRegion
            // argument and defaults to 0.
            if (sprite.length > 5) {
                trans = sprite[5];
            } else {
                trans = 0;
            }

            int dx = layout[i++];
            int dy = layout[i++];
            // The destination is the sprite's top-left corner. For example, x 120, dx 0 and width
            // 240 give 0. Anchor 20 is TOP | LEFT in MIDP Graphics.
            Game.drawRegion(
                g,
                sprites[sprite[0]],
                sprite[1],
                sprite[2],
                sprite[3],
                sprite[4],
                x + dx - (sprite[3] >> 1),
                y + dy - (sprite[4] >> 1),
                20,
                trans
            );
        }
    }

    /**
     * Centres a sprite set on a layout rect {type, x, y, w, h}. For example, x 10 and w 60 draw
     * around x 40.
     */
    private static void drawSpriteCentered(Graphics g, int key, int[] rect) {
        drawSpriteAt(g, key, rect[1] + (rect[3] >> 1), rect[2] + (rect[4] >> 1));
    }

    /**
     * Centres a sprite set on the full 240x320 screen at (120, 160), the same centre loadData uses
     * for marker offsets, so full-screen backgrounds line up with their layout rects.
     */
    private static void drawTileEffect(Graphics g, int key) {
        drawSpriteCentered(g, key, screenBounds);
    }

    /**
     * Draws wrapped text inside a rect, 18 pixels per line:
     * - '&' ends the current line
     * - '$' ends the current line; the following lines use the highlight colour
     * - a line also ends when it gets wider than the rect
     * Only anchors 17 (centered) and 20 (left) are drawn. Returns the drawn height.
     */
    public static int drawWrappedText(Graphics g, String text, int startY, int x, int y, int width, int height, int align) {
        // line holds a finished line waiting to be drawn. It is non-null only for the rest of the
        // iteration that produced it.
        String line = null;
        int lineWidth = 0;
        int lineX = x;
        int lineY = y;
        int lineHeight = 0;
        // Text starts in the current Graphics colour, so callers set g's colour first to choose
        // the normal text colour.
        int currentColor = g.getColor();
        int lineStart = 0;
        boolean highlight = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // The width is added before the checks, so lineWidth includes the character that may
            // overflow.
            lineWidth += SaveStateFactory.charWidth(ch);

            if (ch == '&') {
                line = text.substring(lineStart, i);
                lineStart = i + 1;
                lineWidth = 0;
            } else if (ch == '$') {
                highlight = true;
                line = text.substring(lineStart, i);
                lineStart = i + 1;
                lineWidth = 0;
            } else if (lineWidth > width) {
                i--;
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            } else if (i == text.length() - 1) {
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }

            if (line != null) {
                // Each line is clipped to the rect, so lines that startY scrolls above or below it
                // are hidden. The clip returns to the full screen afterwards.
                g.setClip(x, y, width, height);
                switch (align) {
                    case 17:
                        // Anchor 17 (TOP | HCENTER) draws around the rect's middle, then falls
                        // through to reuse the draw call.
                        lineX = x + width / 2;
                        // falls through
                    case 20:
                        SaveStateFactory.drawString(g, line, lineX, lineY + startY, align, currentColor);
                        break;
                    default:
                        break;
                }
                // lineY advances 18 for every finished line, even for anchors that draw nothing.
                lineY += 18;
                lineHeight = lineY;
                line = null;
                // The highlight colour takes effect after the line ended by '$' is drawn, so it
                // applies to the lines that follow.
                if (highlight) {
                    currentColor = 3353554;
                }
                g.setClip(0, 0, 240, 320);
            }
        }

        // Returns the height of all lines, 18 per line, without startY. For example, three lines
        // give 54; callers compare this with the box height to decide whether to scroll.
        return lineHeight - y;
    }

    /**
     * Unpacks a layout rect {type, x, y, w, h} into drawWrappedText's x, y, width and height.
     */
    public static int drawWrappedTextInRect(Graphics g, String text, int startY, int[] rect, int align) {
        return drawWrappedText(g, text, startY, rect[1], rect[2], rect[3], rect[4], align);
    }

    /**
     * Handles one frame of input for the top screen. It returns 0, or -1 when currentScreen is not
     * one of 0-12 (for example -1 after the stack has emptied). Screens with overlays check them
     * first and leave early, so the menu underneath does not move while one is open. Key checks
     * use the masks passed to Input.isPressed, and each handled press is followed by
     * Input.clear().
     */
    public static int updateScreen() {
        int action = -1;
        int result = -1;
        switch (currentScreen) {
            case 0:
                return 0;
            case 1:
                // Quitting takes two stages. While Game.exitPromptShown is false, 20608 sets it
                // and 40960 closes the overlay. Once it is set, drawScreen paints only the Dialog;
                // 20608 then calls Dialog.show and 40960 stops Game.running.
                if (quitConfirmOpen) {
                    if (Game.exitPromptShown) {
                        if (Input.isPressed(20608)) {
                            Input.clear();
                            Dialog.show(true);
                        } else if (Input.isPressed(40960)) {
                            Input.clear();
                            Game.running = false;
                        }
                        result = 0;
                        break;
                    }

                    if (Input.isPressed(20608)) {
                        Input.clear();
                        Game.exitPromptShown = true;
                    } else if (Input.isPressed(40960)) {
                        Input.clear();
                        quitConfirmOpen = false;
                    }
                    result = 0;
                    break;
                }

                // There are two about pages: mask 1 goes from page 1 to page 0, mask 2 from page 0
                // to page 1, and 40960 closes the overlay.
                if (aboutOpen) {
                    if (Input.isPressed(1)) {
                        Input.clear();
                        if (aboutPage == 1) {
                            aboutPage = 0;
                        }
                    }
                    if (Input.isPressed(2)) {
                        Input.clear();
                        if (aboutPage == 0) {
                            aboutPage = 1;
                        }
                    }
                    if (Input.isPressed(40960)) {
                        Input.clear();
                        aboutOpen = false;
                    }
                    result = 0;
                    break;
                }

                if (helpOpen) {
                    if (Input.isPressed(40960)) {
                        Input.clear();
                        helpOpen = false;
                    }
                    result = 0;
                    break;
                }

                // Confirming clears the save and starts a fresh game, the same path as New Game
                // when there is no save.
                if (deleteConfirmOpen) {
                    if (Input.isPressed(20608)) {
                        Input.clear();
                        deleteConfirmOpen = false;
                        Game.clearSave();
                        Game.resetGame(0);
                        popScreen();
                        Game.setState((byte) 3);
                    }
                    if (Input.isPressed(40960)) {
                        Input.clear();
                        deleteConfirmOpen = false;
                    }
                    result = 0;
                    break;
                }

                if (noSaveOpen) {
                    if (Input.isPressed(40960)) {
                        Input.clear();
                        noSaveOpen = false;
                    }
                    result = 0;
                    break;
                }

                // The menu cursor runs only when no overlay is open. Action -1 activates the item
                // at menuIndex.
                action = mainMenu.update(1);
                menuIndex = mainMenu.getIndex();
                switch (action) {
                    case -1:
                        switch (menuIndex) {
                            case 0:
                                if (Game.hasSave) {
                                    deleteConfirmOpen = true;
                                } else {
                                    Game.resetGame(0);
                                    popScreen();
                                    Game.setState((byte) 3);
                                }
                                break;
                            case 1:
                                // Continue loads record "ssrg" slot 1 before Game.loadGame when a
                                // save exists; otherwise it shows the no-save notice.
                                if (Game.hasSave) {
                                    Game.loadRecord("ssrg", 1);
                                    Game.loadGame();
                                    popScreen();
                                    Game.setState((byte) 3);
                                } else {
                                    noSaveOpen = true;
                                }
                                break;
                            case 2:
                                Dialog.show(true);
                                break;
                            // Only the flag changes here; drawScreen picks the matching label text
                            // on its next pass.
                            case 3:
                                SoundManager.enabled = !SoundManager.enabled;
                                SoundManager.refreshMusic();
                                break;
                            // scrollOffset 40 starts the help text 40 px below its box top in
                            // drawMessageBox.
                            case 4:
                                helpOpen = true;
                                aboutPage = 0;
                                scrollOffset = 40;
                                break;
                            case 5:
                                aboutOpen = true;
                                scrollOffset = 40;
                                break;
                            case 6:
                                quitConfirmOpen = true;
                                break;
                        }
                        break;
                }
                result = 0;
                break;
            case 2:
                // Options screen. The return-to-main-menu confirmation takes priority over the
                // help overlay and the menu.
                if (helpConfirm) {
                    if (Input.isPressed(20608)) {
                        Input.clear();
                        helpConfirm = false;
                        popScreen();
                        Game.setState((byte) 2);
                    }
                    if (Input.isPressed(40960)) {
                        Input.clear();
                        helpConfirm = false;
                    }
                    result = 0;
                    break;
                }

                if (helpOpen) {
                    if (Input.isPressed(40960)) {
                        Input.clear();
                        helpOpen = false;
                    }
                    result = 0;
                    break;
                }

                // Options follow helpLabels: 0 resumes play (stops music, pops, state 4), 1 opens
                // help, 2 toggles sound and plays sound 1 when enabling, and 3 asks for
                // confirmation.
                action = helpMenu.update(2);
                helpIndex = helpMenu.getIndex();
                switch (action) {
                    case -1:
                        switch (helpIndex) {
                            case 0:
                                SoundManager.stopMusic();
                                popScreen();
                                Game.setState((byte) 4);
                                break;
                            case 1:
                                helpOpen = true;
                                scrollOffset = 40;
                                break;
                            case 2:
                                if (SoundManager.isEnabled()) {
                                    SoundManager.disable();
                                } else {
                                    SoundManager.enable();
                                    SoundManager.playSound(1);
                                }
                                break;
                            case 3:
                                helpConfirm = true;
                                break;
                        }
                        break;
                }
                result = 0;
                break;
            case 3:
                // An activation is carried out one update later: the game menu is popped and
                // screen 6 + gameMenuIndex pushed. For example, index 2 opens screen 8.
                if (gameMenuConfirm) {
                    switch (gameMenuIndex) {
                        case 0:
                            popScreen();
                            pushScreen(6);
                            break;
                        case 1:
                            popScreen();
                            pushScreen(7);
                            break;
                        case 2:
                            popScreen();
                            pushScreen(8);
                            break;
                        case 3:
                            popScreen();
                            pushScreen(9);
                            break;
                        case 4:
                            popScreen();
                            pushScreen(10);
                            break;
                    }
                    gameMenuConfirm = false;
                    result = 0;
                    break;
                }

                action = gameMenu.update(1);
                gameMenuIndex = gameMenu.getIndex();
                // menuIndex keeps the slot selected on screen 7, so it must stay within 0-3.
                // equipmentIds and equipLayout[menuIndex + 1] are indexed with it.
                setCursorToRect(optionLayout[gameMenuIndex], false);
                // Action -2 closes the game menu and resumes play in state 4; action -1 arms the
                // screen switch for the next call. Both clear sceneActive, so the cursor trail
                // stops drawing.
                switch (action) {
                    case -2:
                        SoundManager.stopMusic();
                        popScreen();
                        Game.setState((byte) 4);
                        sceneActive = false;
                        break;
                    case -1:
                        gameMenuConfirm = true;
                        sceneActive = false;
                        break;
                }
                result = 0;
                break;
            case 4:
                // Screens 4 and 5 take no input here.
                result = 0;
                break;
            case 5:
                result = 0;
                break;
            case 6:
                // The status screen only returns to the game menu.
                if (Input.isPressed(40960)) {
                    Input.clear();
                    popScreen();
                    pushScreen(3);
                }
                result = 0;
                break;
            case 7:
                // Unequip popup: masks 1 and 2 move between options 0 and 1, clamped to that
                // range. 20608 removes the selected item from the character, and only for option 0
                // adds it back to the Inventory.
                if (equipPicking) {
                    if (Input.isPressed(2)) {
                        Input.clear();
                        bagIndex++;
                        if (bagIndex > 1) {
                            bagIndex = 1;
                        }
                    }
                    if (Input.isPressed(1)) {
                        Input.clear();
                        bagIndex--;
                        if (bagIndex < 0) {
                            bagIndex = 0;
                        }
                    }
                    if (Input.isPressed(20608)) {
                        Input.clear();
                        PlayerCharacter.current.unequipItem(selectedItem.getId());
                        if (bagIndex == 0) {
                            Inventory.add(selectedItem);
                        }
                        equipPicking = false;
                    }
                    if (Input.isPressed(40960)) {
                        Input.clear();
                        equipPicking = false;
                    }
                    setCursorToRect(equipSlotLayout[bagIndex], false);
                } else {
                    if (Input.isPressed(40960)) {
                        Input.clear();
                        popScreen();
                        pushScreen(3);
                        result = 0;
                        break;
                    }

                    if (Input.isPressed(20608)) {
                        Input.clear();
                        // The popup opens only over an occupied slot, one whose equipment id is
                        // not -1.
                        if (PlayerCharacter.current.equipmentIds[menuIndex] != -1) {
                            equipPicking = true;
                        }
                    }
                    // Masks 4, 8, 1 and 2 jump straight to slots 1, 3, 0 and 2 respectively,
                    // rather than stepping.
                    if (Input.isPressed(4)) {
                        Input.clear();
                        menuIndex = 1;
                    }
                    if (Input.isPressed(8)) {
                        Input.clear();
                        menuIndex = 3;
                    }
                    if (Input.isPressed(1)) {
                        Input.clear();
                        menuIndex = 0;
                    }
                    if (Input.isPressed(2)) {
                        Input.clear();
                        menuIndex = 2;
                    }
                    // equipLayout[0] is the title rect, so slot n uses entry n + 1.
                    setCursorToRect(equipLayout[menuIndex + 1], false);
                    // selectedItem is refreshed from the slot on every update. Over an empty slot
                    // it becomes null, but the name and description strings keep their previous
                    // values.
                    if (PlayerCharacter.current.equipmentIds[menuIndex] != -1) {
                        selectedItem = Item.get(PlayerCharacter.current.equipmentIds[menuIndex]);
                    } else {
                        selectedItem = null;
                    }
                    if (selectedItem != null) {
                        selectedName = selectedItem.name;
                        selectedDescription = selectedItem.description;
                        selectedDetail = selectedItem.getDetail();
                    }
                }
                result = 0;
                break;
            case 8:
                // idleFrames counts up to 10 and then enables description scrolling. resetScroll,
                // called on action -3, sets it back to 0.
                idleFrames++;
                if (idleFrames > 10) {
                    labelScrollEnd = true;
                    idleFrames = 10;
                }
                // While a message is shown, only 20608 is handled, and it closes the message.
                if (messageOpen) {
                    if (Input.isPressed(20608)) {
                        messageOpen = false;
                    }
                    result = 0;
                    break;
                }

                // Picker mode for the refine screen: the bag grid picks a material. Both cancel
                // and a valid pick return through popScreenQuiet and ensureTopScreen(12), which
                // skip the cleanup and init code, so the refine screen keeps its other inputs.
                if (refineOpen) {
                    action = bagGridMenu.update(0);
                    menuIndex = bagGridMenu.getIndex();
                    shopCursorX = bagGridMenu.getRow();
                    shopCursorY = bagGridMenu.getColumn();
                    updateShopView();
                    selectedItem = findSelectedItem();
                    if (selectedItem != null) {
                        selectedName = selectedItem.name;
                        selectedDescription = selectedItem.description;
                        selectedDetail = selectedItem.getDetail();
                    }
                    switch (action) {
                        case -3:
                            resetScroll();
                            break;
                        case -2:
                            returnToMain = false;
                            popScreenQuiet();
                            ensureTopScreen(12);
                            break;
                        case -1:
                            if (selectedItem != null) {
                                // Only type 0 items are accepted as materials; others show a
                                // notice.
                                if (selectedItem.getType() == 0) {
                                    int id = selectedItem.getId();
                                    // An id may sit in only one material slot: any slot already
                                    // holding it is cleared before it is placed in refineSlot.
                                    for (int i = 0; i < refineInputs.length; i++) {
                                        if (refineInputs[i] == id) {
                                            refineInputs[i] = -1;
                                        }
                                    }
                                    refineInputs[refineSlot] = id;
                                    returnToMain = false;
                                    popScreenQuiet();
                                    ensureTopScreen(12);
                                } else {
                                    showMessage("不可炼化！", "确定", "", -1);
                                    messageOpen = true;
                                }
                            }
                            break;
                    }
                    result = 0;
                    break;
                }

                if (bagOpen) {
                    // Bag action popup. Its options follow bagLabels, and currentLayout holds
                    // their rects.
                    action = bagMenu.update(2);
                    bagIndex = bagMenu.getIndex();
                    setCursorToRect(currentLayout[bagIndex], false);
                    switch (action) {
                        case -2:
                            bagOpen = false;
                            break;
                        case -1:
                            switch (bagIndex) {
                                // Use: type 0 items cannot be used. Otherwise the item goes to
                                // equipItem, one is removed, and the grid is rebuilt before the
                                // success message.
                                case 0:
                                    if (selectedItem.getType() == 0) {
                                        showMessage("无法使用！", "确定", "", -1);
                                        messageOpen = true;
                                        bagOpen = false;
                                        break;
                                    }
                                    PlayerCharacter.current.equipItem(selectedItem);
                                    Inventory.removeItem(selectedItem.id, 1);
                                    loadBagItems();
                                    updateShopView();
                                    messageOpen = true;
                                    bagOpen = false;
                                    showMessage("使用成功！", "确定", "", -1);
                                    break;
                                case 1:
                                    // A quick key accepts only type 3 items. Setting one key
                                    // clears the other if it holds the same id, so an item is
                                    // bound to at most one key.
                                    if (selectedItem.getType() == 3) {
                                        if (Inventory.hashKeyItem != null && Inventory.hashKeyItem.getId() == selectedItem.getId()) {
                                            Inventory.hashKeyItem = null;
                                        }
                                        Inventory.starKeyItem = selectedItem;
                                    } else {
                                        messageOpen = true;
                                        showMessage("无法设置为快捷键！", "确定", "", -1);
                                    }
                                    bagOpen = false;
                                    break;
                                case 2:
                                    if (selectedItem.getType() == 3) {
                                        if (Inventory.starKeyItem != null && Inventory.starKeyItem.getId() == selectedItem.getId()) {
                                            Inventory.starKeyItem = null;
                                        }
                                        Inventory.hashKeyItem = selectedItem;
                                    } else {
                                        messageOpen = true;
                                        showMessage("无法设置为快捷键！", "确定", "", -1);
                                    }
                                    bagOpen = false;
                                    break;
                                case 3:
                                    // Sell removes the whole stack and refunds half its value,
                                    // computed from selectedItem.count and attribute 13. For
                                    // example, 4 items priced 30 refund 4 * 30 / 2 = 60.
                                    Inventory.removeItem(selectedItem.id, -1);
                                    int refund = selectedItem.count * selectedItem.getAttribute(13, 0) / 2;
                                    PlayerCharacter.current.addMoney(refund);
                                    loadBagItems();
                                    updateShopView();
                                    bagOpen = false;
                                    break;
                                case 4:
                                    // Drop removes the whole stack without a refund.
                                    Inventory.removeItem(selectedItem.id, -1);
                                    loadBagItems();
                                    updateShopView();
                                    bagOpen = false;
                                    break;
                            }
                            break;
                    }
                    result = 0;
                    break;
                }

                // Plain grid mode: the 6x4 cursor moves, updateShopView scrolls the three visible
                // rows, and the item under the cursor supplies the description text.
                action = bagGridMenu.update(0);
                menuIndex = bagGridMenu.getIndex();
                shopCursorX = bagGridMenu.getRow();
                shopCursorY = bagGridMenu.getColumn();
                updateShopView();
                selectedItem = findSelectedItem();
                if (selectedItem != null) {
                    selectedName = selectedItem.name;
                    selectedDescription = selectedItem.description;
                    selectedDetail = selectedItem.getDetail();
                }
                switch (action) {
                    case -3:
                        resetScroll();
                        break;
                    case -2:
                        popScreen();
                        pushScreen(3);
                        break;
                    case -1:
                        // The action popup opens only when the cursor is over an item.
                        if (selectedItem != null) {
                            bagOpen = true;
                        }
                        break;
                }
                result = 0;
                break;
            case 9:
                // Unlike the bag, the skill tip appears as soon as idleFrames reaches 10.
                idleFrames++;
                if (idleFrames >= 10) {
                    idleFrames = 10;
                    skillTipVisible = true;
                }

                if (skillSubOpen) {
                    // With a group expanded, the cursor row is 126 + group * 30 + sub * 25,
                    // matching the 30 px header rows and 25 px skill rows in drawSkills.
                    // skillFocus becomes the skillSlots index of that skill.
                    action = skillMenus[menuIndex].update(2);
                    skillSubIndex = skillMenus[menuIndex].getIndex();
                    setCursorTo(64, 126 + menuIndex * 30 + skillSubIndex * 25, false);
                    skillFocus = menuIndex + skillSubIndex + 1;
                    if (skillSlots[skillFocus] >= 0) {
                        // The Skill constructor here and Skill.getSkillName in drawSkills are both
                        // given the slot value plus one.
                        skillTipSkill = new Skill(skillSlots[skillFocus] + 1);
                        skillTipText = skillTipSkill.getDescription();
                    } else {
                        skillTipText = null;
                    }
                    // The bubble is sized from the measured text: perLine is the measure divided
                    // by 15, width is lines * 15 and height is lineCount * 19. For example, a
                    // measure of 450 gives perLine 30; if the GameUtil.isqrt call returns 4, lines
                    // is 6 and the box is 90 by (30 / 6 + 2) * 19 = 133.
                    if (skillTipText != null) {
                        // size the tip box roughly square around the text
                        int charLen = TextUtil.measure(skillTipText);
                        int perLine = charLen / 15;
                        int lines = GameUtil.isqrt((perLine << 1) / 3) + 2;
                        int lineCount = perLine / lines + 2;
                        skillBoxW = lines * 15;
                        skillBoxH = lineCount * 19;
                    }

                    // Action -2 collapses the group and rebuilds the header-only slots; action -3
                    // only restarts the tip delay.
                    if (action == -2) {
                        initSkillSlots();
                        resetSkillState();
                        skillSubIndex = -1;
                        skillSubOpen = false;
                    } else if (action == -3) {
                        resetSkillState();
                    }
                    result = 0;
                } else {
                    // In the collapsed list, the cursor sits on group header menuIndex at y 100 +
                    // menuIndex * 30.
                    action = skillMenu.update(2);
                    menuIndex = skillMenu.getIndex();
                    setCursorTo(110, 100 + menuIndex * 30, false);
                    skillFocus = menuIndex;
                    switch (action) {
                        case -3:
                            resetSkillState();
                            break;
                        case -2:
                            resetSkillState();
                            popScreen();
                            pushScreen(3);
                            break;
                        // Expands group menuIndex by inserting its skill ids right after its
                        // header and shifting the later headers down. Starting from [-2, -3, -4,
                        // -1, ...] with a three-skill group 0, the slots become [-2, s0, s1, s2,
                        // -3, -4, -1, -1, -1]. Shifted values that would land at index 9 or beyond
                        // are dropped.
                        case -1:
                            skillSubOpen = true;
                            resetSkillState();
                            int[] groupSkills = Skill.groups[menuIndex];
                            int group = menuIndex;
                            int k = groupSkills.length;
                            int l = 9 - group + 1;
                            int[] backup = new int[l];
                            for (int i = 0; i < l; i++) {
                                backup[i] = -1;
                                if (group + i + 1 < 9) {
                                    backup[i] = skillSlots[group + i + 1];
                                }
                            }
                            for (int i = 0; i < k; i++) {
                                skillSlots[group + i + 1] = groupSkills[i];
                            }
                            for (int i = 0; i < k; i++) {
                                if (group + k + i + 1 < 9) {
                                    skillSlots[group + k + i + 1] = backup[i];
                                }
                            }
                            break;
                    }
                    result = 0;
                }
                break;
            case 10: {
                // Quest list: the row comes from questMenu, and skillFocus takes the selected
                // value, an index into questNames and questDescs. The three-row window scrolls by
                // one when the row leaves it; for example, five quests with row 3 and gridScroll 0
                // move the window to rows 1-3 with gridRow 2.
                action = questMenu.update(2);
                menuIndex = questMenu.getRow();
                skillFocus = questMenu.getSelectedValue();
                if (menuIndex > gridScroll + 2) {
                    gridScroll++;
                }
                if (menuIndex < gridScroll) {
                    gridScroll--;
                }
                // With fewer than three quests, only that many slots are filled; the rest keep -1
                // from pushScreen.
                int visible = questCount >= 3 ? 3 : questCount;
                for (int l = 0; l < visible; l++) {
                    questSlots[l] = questMenu.getCell(gridScroll + l, 0);
                }
                gridRow = menuIndex - gridScroll;
                // questLayout[0] is the title, so visible row r uses entry r + 1.
                setCursorToRect(questLayout[gridRow + 1], true);
                switch (action) {
                    case -3:
                        resetScroll();
                        break;
                    case -2:
                        popScreen();
                        pushScreen(3);
                        break;
                }
                result = 0;
                break;
            }
            case 11: {
                idleFrames++;
                if (idleFrames > 10) {
                    idleFrames = 10;
                    labelScrollEnd = true;
                }

                // Notice mode: only 20608 is handled, and it closes the notice.
                if (refineNoMoney) {
                    if (Input.isPressed(20608)) {
                        Input.clear();
                        refineNoMoney = false;
                    }
                    result = 0;
                    break;
                }

                // Purchase confirmation: 20608 buys when stats[12] covers attribute 13 of the
                // item, deducting that amount and adding Item.get(shopItem.id) to the inventory.
                // Otherwise it switches to the insufficient-money notice. 40960 cancels.
                if (messageOpen) {
                    if (Input.isPressed(20608)) {
                        Input.clear();
                        int money = PlayerCharacter.current.stats[12];
                        int cost = shopItem.getAttribute(13, 0);
                        if (money >= cost) {
                            PlayerCharacter.current.stats[12] -= shopItem.getAttribute(13, 0);
                            Inventory.add(Item.get(shopItem.id));
                            messageOpen = false;
                        } else {
                            showMessage("银两不足！", "确定", "", -1);
                            messageOpen = false;
                            refineNoMoney = true;
                        }
                    }
                    if (Input.isPressed(40960)) {
                        Input.clear();
                        messageOpen = false;
                    }
                    result = 0;
                    break;
                }

                // The shop cursor walks a 6x3 grid of item ids. A cell without an item yields -1
                // and clears the description text.
                action = shopMenu.update(0);
                menuIndex = shopMenu.getIndex();
                int itemId = shopMenu.getSelectedValue();
                if (itemId != -1) {
                    shopItem = Item.get(itemId);
                    selectedName = shopItem.name;
                    selectedDescription = shopItem.description;
                    selectedDetail = shopItem.getDetail();
                } else {
                    selectedName = null;
                    selectedDescription = null;
                    selectedDetail = null;
                }
                shopCursorX = shopMenu.getRow();
                shopCursorY = shopMenu.getColumn();
                // Same three-row window as the bag, but with three columns. For example, row 4,
                // gridScroll 2 and column 1 give gridRow 2 and cell 7, whose rect is
                // currentLayout[8] because entry 0 is the title.
                if (shopCursorX > gridScroll + 2) {
                    gridScroll++;
                }
                if (shopCursorX < gridScroll) {
                    gridScroll--;
                }
                for (int l = 0; l < 3; l++) {
                    for (int m = 0; m < 3; m++) {
                        shopGrid[l][m] = shopMenu.getCell(gridScroll + l, m);
                    }
                }
                gridRow = shopCursorX - gridScroll;
                int index = gridRow * 3 + shopCursorY;
                setCursorToRect(currentLayout[index + 1], false);
                switch (action) {
                    case -3:
                        resetScroll();
                        break;
                    // Leaving the shop resumes play in state 4 and clears the player's menuOpen
                    // flag.
                    case -2:
                        popScreen();
                        Game.setState((byte) 4);
                        PlayerCharacter.current.menuOpen = false;
                        sceneActive = false;
                        break;
                    case -1:
                        // On an empty cell the refineNoMoney notice path is reused, so a single
                        // 20608 press dismisses it.
                        if (itemId == -1) {
                            showMessage("没有装备", "确定", "", -1);
                            messageOpen = false;
                            refineNoMoney = true;
                            break;
                        }
                        showMessage("确定购买" + selectedName + "？", "确定", "取消", -1);
                        messageOpen = true;
                        break;
                }
                result = 0;
                break;
            }
            case 12:
                result = updateRefine();
                break;
        }
        return result;
    }

    /**
     * Paints every screen from the bottom of the stack to the top, so an upper screen such as the
     * game menu is drawn over the one beneath it. The cursor trail is drawn and advanced last so
     * that it stays on top.
     */
    public static void drawScreen(Graphics g) {
        for (int i = 0; i <= stackTop; i++) {
            switch (screenStack[i]) {
                case 1: {
                    Game.fillScreen(g, 0);
                    // While the exit prompt is active, it replaces the whole main menu drawing.
                    if (Game.exitPromptShown) {
                        Dialog.paint(g, 240, 320);
                        break;
                    }

                    currentLayout = mainLayout;
                    drawTileEffect(g, 65536);
                    currentRect = currentLayout[0];
                    g.setColor(0);
                    // Only the selected label is drawn, centred in mainLayout[0]. Label 2 is
                    // passed colour 16711680 and the others 16777215.
                    for (int j = 0; j < menuLabels.length; j++) {
                        if (menuIndex == j) {
                            if (menuIndex == 3) {
                                if (SoundManager.isEnabled()) {
                                    menuLabels[j] = "声音  开";
                                } else {
                                    menuLabels[j] = "声音  关";
                                }
                            }
                            if (menuIndex == 2) {
                                GameUtil.drawOutlinedText(g, menuLabels[j], currentRect[1] + currentRect[3] / 2, currentRect[2] + 6, 17, 16711680, 0);
                            } else {
                                GameUtil.drawOutlinedText(g, menuLabels[j], currentRect[1] + currentRect[3] / 2, currentRect[2] + 6, 17, 16777215, 0);
                            }
                        }
                    }
                    GameUtil.drawOutlinedText(g, "确定", 0, 320, 36, 16777215, 0);
                    // Overlays are drawn after the menu, so each covers it; later ones in this
                    // sequence cover earlier ones.
                    if (helpOpen) {
                        drawMessageBox(g, "帮助", "【基本操作】&移动&导向键或者数字键2/4/6/8&攻击和对话&导向键中间键或数字键5&数字键1/3主动技能 &数字键0挑 &数字键0+5空中连击&其它&左软键确认，右软键取消。&游戏中左软键调出系统菜单，&右软键调出游戏菜单。");
                    }

                    if (aboutOpen) {
                        if (aboutPage == 0) {
                            g.drawImage(aboutImageA, 0, 0, 20);
                        } else if (aboutPage == 1) {
                            g.drawImage(aboutImageB, 0, 0, 20);
                        }
                    }

                    if (quitConfirmOpen) {
                        Game.fillScreen(g, 0);
                        g.setColor(16777215);
                        g.drawString("是否退出游戏？", 120, 153, 17);
                        g.drawString("确定", 0, 320, 36);
                        g.drawString("取消", 240, 320, 40);
                    }

                    if (noSaveOpen) {
                        Game.fillScreen(g, 4710078);
                        g.setColor(0);
                        g.drawString("没有有效的存档", 120, 153, 17);
                        g.drawString("返回", 240, 320, 40);
                    }

                    if (deleteConfirmOpen) {
                        Game.fillScreen(g, 4710078);
                        g.setColor(0);
                        g.drawString("是否删除存档", 120, 153, 17);
                        g.drawString("确定", 0, 320, 36);
                        g.drawString("返回", 240, 320, 40);
                    }
                    break;
                }
                case 2:
                    drawOptions(g);
                    break;
                case 3: {
                    // Game menu: the background set (4, 5, 0) is centred on the screen, then the
                    // highlight set (4, 5, 1) is drawn over the selected option rect.
                    drawTileEffect(g, 263424);
                    drawSpriteCentered(g, 263425, optionLayout[gameMenuIndex]);
                    break;
                }
                case 4: {
                    loadProgress = Game.loadProgress;
                    currentLayout = loadLayout;
                    currentRect = currentLayout[0];
                    drawTileEffect(g, 131072);
                    // Loading bar: fillWidth is loadProgress percent of the rect width, rescaled
                    // to a clip starting at fixed x 45. For example, rect x 45, width 150 and 50
                    // percent give fillWidth 75, baseX 120 and a clip 110 px wide.
                    int fillWidth = loadProgress * currentRect[3] / 100;
                    int baseX = currentRect[1];
                    drawSpriteAt(g, 131073, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2);
                    baseX = baseX + fillWidth;
                    int clipWidth = baseX * 150 / currentRect[3];
                    g.setClip(45, currentRect[2] + 10, clipWidth - 10, 10);
                    drawSpriteAt(g, 131074, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2);
                    g.setClip(0, 0, 240, 320);
                    SaveStateFactory.drawString(g, "载入中…", 240, 320, 40, 16777215);
                    // The tip scrolls up 2 px per frame only when it is taller than its rect. It
                    // restarts from the rect height once it has fully left the top.
                    currentRect = currentLayout[1];
                    g.setColor(0);
                    int textHeight = drawWrappedTextInRect(g, currentTip, tipScroll, currentRect, 20);
                    if (textHeight > currentRect[4]) {
                        tipScroll -= 2;
                        if (tipScroll < -textHeight) {
                            tipScroll = currentRect[4];
                        }
                    }
                    break;
                }
                case 5: {
                    statusPanels = getLayout(196608);
                    drawTileEffect(g, 196608);
                    drawSpriteAt(g, 196609, statusPanels[0][1], statusPanels[0][2]);
                    drawSpriteAt(g, 196609, statusPanels[1][1], statusPanels[1][2]);
                    drawSpriteAt(g, 196609, statusPanels[2][1], statusPanels[2][2]);
                    // Each HUD bar is clipped to width * current / maximum before its fill sprite
                    // is drawn; for example, width 80 with 30 of 120 shows 20 px. The pairs are
                    // stats[2] of [1], stats[4] of [3] and stats[10] of [11].
                    int hp = statusPanels[0][3] * PlayerCharacter.current.stats[2] / PlayerCharacter.current.stats[1];
                    g.setClip(statusPanels[0][1], statusPanels[0][2], hp, statusPanels[0][4]);
                    drawSpriteAt(g, 196610, statusPanels[0][1], statusPanels[0][2]);
                    int mp = statusPanels[1][3] * PlayerCharacter.current.stats[4] / PlayerCharacter.current.stats[3];
                    g.setClip(0, 0, 240, 320);
                    g.setClip(statusPanels[1][1], statusPanels[1][2], mp, statusPanels[1][4]);
                    drawSpriteAt(g, 196611, statusPanels[1][1], statusPanels[1][2]);
                    int exp = statusPanels[2][3] * PlayerCharacter.current.stats[10] / PlayerCharacter.current.stats[11];
                    g.setClip(0, 0, 240, 320);
                    g.setClip(statusPanels[2][1], statusPanels[2][2], exp, statusPanels[2][4]);
                    drawSpriteAt(g, 196612, statusPanels[2][1], statusPanels[2][2]);
                    g.setClip(0, 0, 240, 320);
                    // Skill icons appear only for unlocked skills 1 and 6. The first key (262915
                    // or 262925) is used when stats[4] covers sampleAt(3, 0) of the matching
                    // active skill; these are the same keys drawSkills computes as 262915 + (id -
                    // 1) * 2.
                    if (skillUnlocked[1] == 1) {
                        int mana = PlayerCharacter.current.stats[4];
                        int cost = PlayerCharacter.current.activeSkills[0].sampleAt(3, 0);
                        if (mana >= cost) {
                            drawSpriteAt(g, 262915, statusPanels[6][1] - 2, statusPanels[6][2] - 3);
                        } else {
                            drawSpriteAt(g, 262916, statusPanels[6][1] - 2, statusPanels[6][2] - 3);
                        }
                    }

                    if (skillUnlocked[6] == 1) {
                        int mana = PlayerCharacter.current.stats[4];
                        int cost = PlayerCharacter.current.activeSkills[1].sampleAt(3, 0);
                        if (mana >= cost) {
                            drawSpriteAt(g, 262925, statusPanels[7][1] - 2, statusPanels[7][2] - 3);
                        } else {
                            drawSpriteAt(g, 262926, statusPanels[7][1] - 2, statusPanels[7][2] - 3);
                        }
                    }

                    // Quick-slot items are drawn as frame id + 23 of itemIconRenderer, together
                    // with their count. cursorIconId keeps the last id drawn here.
                    if (Inventory.starKeyItem != null) {
                        cursorScreenX = statusPanels[4][1] + statusPanels[4][3] / 2;
                        cursorScreenY = statusPanels[4][2] + statusPanels[4][4] / 2;
                        cursorIconId = Inventory.starKeyItem.getId();
                        itemIconRenderer.drawFrame(g, cursorIconId + 23, itemSpriteParams, cursorScreenX, cursorScreenY, false);
                        drawText(g, Inventory.starKeyItem.count + "", cursorScreenX - 5, cursorScreenY - 5, 0);
                    }

                    if (Inventory.hashKeyItem != null) {
                        cursorScreenX = statusPanels[5][1] + statusPanels[5][3] / 2;
                        cursorScreenY = statusPanels[5][2] + statusPanels[5][4] / 2;
                        cursorIconId = Inventory.hashKeyItem.getId();
                        itemIconRenderer.drawFrame(g, cursorIconId + 23, itemSpriteParams, cursorScreenX, cursorScreenY, false);
                        drawText(g, Inventory.hashKeyItem.count + "", cursorScreenX - 5, cursorScreenY - 5, 0);
                    }

                    // Sets 196864 to 196867 (group 3, set 1, entries 0-3) are drawn over the four
                    // slots at a fixed offset.
                    for (int j = 0; j < 4; j++) {
                        drawSpriteAt(g, j + 196864, statusPanels[j + 4][1] + 13, statusPanels[j + 4][2] + 12);
                    }
                    drawSpriteCentered(g, 197376, statusPanels[8]);
                    drawSpriteCentered(g, 197377, statusPanels[9]);
                    break;
                }
                case 6: {
                    drawTileEffect(g, 262144);
                    // The status screen draws its numbers through drawTextAligned. currentRect is
                    // set to each rect first because mode 1 reads its left edge from currentRect.
                    currentLayout = statusLayout;
                    currentRect = currentLayout[0];
                    GameUtil.drawOutlinedText(g, "状        态", currentRect[1] + currentRect[3] / 2, currentRect[2] + 3, 17, 16187296, 6697830);
                    currentRect = currentLayout[1];
                    drawTextAligned(g, player.stats[9] + "", currentRect, 0, 0);
                    currentRect = currentLayout[2];
                    drawTextAligned(g, player.stats[2] + "/" + player.stats[1], currentRect, 0, 1);
                    currentRect = currentLayout[3];
                    drawTextAligned(g, player.stats[4] + "/" + player.stats[3], currentRect, 0, 1);
                    currentRect = currentLayout[4];
                    drawTextAligned(g, player.stats[10] + "/" + player.stats[11], currentRect, 0, 1);
                    currentRect = currentLayout[5];
                    drawTextAligned(g, player.stats[7] + "", currentRect, 0, 1);
                    currentRect = currentLayout[6];
                    drawTextAligned(g, player.stats[6] + "", currentRect, 0, 1);
                    currentRect = currentLayout[7];
                    drawTextAligned(g, player.stats[5] + "", currentRect, 0, 1);
                    currentRect = currentLayout[8];
                    drawTextAligned(g, player.stats[8] + "", currentRect, 0, 1);
                    currentRect = currentLayout[9];
                    drawSpriteAt(g, 262145, currentRect[1], currentRect[2]);
                    // The three bars here are clipped to a fraction the same way as on the HUD,
                    // with their numbers drawn in entries 12-14.
                    int hpW = currentRect[3] * PlayerCharacter.current.stats[2] / PlayerCharacter.current.stats[1];
                    g.setClip(currentRect[1], currentRect[2], hpW, currentRect[4]);
                    drawSpriteAt(g, 262146, currentRect[1] + 1, currentRect[2] + 2);
                    g.setClip(0, 0, 240, 320);
                    currentRect = currentLayout[12];
                    drawTextAligned(g, player.stats[2] + "/" + player.stats[1], currentRect, 0, 1);
                    currentRect = currentLayout[10];
                    drawSpriteAt(g, 262145, currentRect[1], currentRect[2]);
                    int mpW = currentRect[3] * PlayerCharacter.current.stats[4] / PlayerCharacter.current.stats[3];
                    g.setClip(currentRect[1], currentRect[2], mpW, currentRect[4]);
                    drawSpriteAt(g, 262147, currentRect[1] + 1, currentRect[2] + 2);
                    g.setClip(0, 0, 240, 320);
                    currentRect = currentLayout[13];
                    drawTextAligned(g, player.stats[4] + "/" + player.stats[3], currentRect, 0, 1);
                    currentRect = currentLayout[11];
                    drawSpriteAt(g, 262145, currentRect[1], currentRect[2]);
                    int expW = currentRect[3] * PlayerCharacter.current.stats[10] / PlayerCharacter.current.stats[11];
                    g.setClip(currentRect[1], currentRect[2], expW, currentRect[4]);
                    drawSpriteAt(g, 262148, currentRect[1] + 1, currentRect[2] + 2);
                    g.setClip(0, 0, 240, 320);
                    currentRect = currentLayout[14];
                    drawTextAligned(g, player.stats[10] + "/" + player.stats[11], currentRect, 0, 1);
                    g.setClip(0, 0, 240, 320);
                    break;
                }
                case 7:
                    drawEquip(g);
                    break;
                case 8:
                    drawItems(g);
                    break;
                case 9:
                    drawSkills(g);
                    break;
                case 10:
                    drawQuests(g);
                    break;
                case 11:
                    drawShop(g);
                    break;
                case 12:
                    drawRefine(g);
                    break;
            }
        }

        drawCursorTrail(g);
    }

    /**
     * Makes screen the top of the stack and initialises its fields. If the id is already in the
     * stack, every screen above it is dropped without popScreen's cleanup; for example, stack [1,
     * 3, 8] with pushScreen(3) leaves [1, 3] and prevScreen 1. Otherwise the id is pushed on top.
     * The initialisation below runs in both cases.
     */
    public static void pushScreen(int screen) {
        boolean found = false;
        for (int i = 0; i <= stackTop; i++) {
            if (screenStack[i] == screen) {
                found = true;
                stackTop = i;
                currentScreen = screenStack[stackTop];
                if (stackTop > 0) {
                    prevScreen = screenStack[stackTop - 1];
                } else {
                    prevScreen = -1;
                }
                break;
            }
        }

        if (!found) {
            prevScreen = currentScreen;
            currentScreen = screen;
            screenStack[++stackTop] = currentScreen;
        }

        switch (currentScreen) {
            case 0:
                break;
            case 1:
                // Main menu: a fresh cursor over the seven labels, plus the two about images
                // loaded from resources.
                mainMenu = new MenuCursor();
                mainMenu.setSize(1, menuLabels.length);
                mainMenu.reset();
                menuIndex = 0;
                aboutImageA = GameUtil.loadImage("res/bfpic/c");
                aboutImageB = GameUtil.loadImage("res/bfpic/d");
                aboutOpen = false;
                helpOpen = false;
                mainLayout = getLayout(65536);
                sceneActive = false;
                break;
            case 2:
                currentLayout = getLayout(327680);
                // This first call uses whatever currentRect the last draw left behind; the snap to
                // currentLayout[0] below sets the final position.
                setCursorTo(currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - 2, false);
                helpMenu.setSize(helpLabels.length, 1);
                helpOpen = false;
                helpConfirm = false;
                pendingBack = false;
                currentLayout = getLayout(327680);
                setCursorToRect(currentLayout[0], true);
                break;
            case 3:
                // Game menu with five options; it starts at the first option and snaps the cursor
                // to it.
                gameMenu = new MenuCursor();
                gameMenu.setSize(1, 5);
                gameMenu.reset();
                gameMenuIndex = 0;
                gameMenuConfirm = false;
                sceneActive = true;
                optionLayout = getLayout(263424);
                setCursorToRect(optionLayout[0], true);
                break;
            case 4:
                loadLayout = getLayout(131072);
                tipScroll = 0;
                // A new tip is chosen each time the loading screen opens, and its scroll starts at
                // 0.
                currentTip = tips[GameUtil.randomBelow(4)];
                break;
            case 5:
                sceneActive = false;
                // HUD: icons come from Game.animations[71], and the cursor trail is turned off.
                itemSpriteParams = new short[2];
                itemIconRenderer = Game.animations[71];
                break;
            case 6:
                statusLayout = getLayout(262144);
                sceneActive = false;
                break;
            case 7:
                // Equipment: both rect sets, the item and character animations, and a cursor
                // snapped to slot 0.
                equipLayout = getLayout(262400);
                equipSlotLayout = getLayout(262401);
                sceneActive = true;
                menuIndex = 0;
                itemIcons = Game.animations[71];
                itemSpriteParams = new short[2];
                equipIconParams = new short[2];
                selectedItem = null;
                selectedLabel = null;
                equipPicking = false;
                bagIndex = 0;
                itemSprites = Game.animations[0];
                setCursorToRect(equipLayout[1], true);
                break;
            case 8:
                // Bag: bagLayout holds the grid and currentLayout the action popup. The visible
                // window is 3 rows of 4, and the cursor and scroll counters restart at 0.
                bagLayout = getLayout(262656);
                currentLayout = getLayout(262658);
                itemIcons = Game.animations[71];
                itemSpriteParams = new short[2];
                bagGridMenu = new MenuCursor();
                bagMenu = new MenuCursor();
                loadBagItems();
                shopGrid = new int[3][4];
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 4; j++) {
                        shopGrid[i][j] = -1;
                    }
                }
                bagMenu.setSize(5, 1);
                bagMenu.reset();
                sceneActive = true;
                messageOpen = false;
                menuIndex = 0;
                selectedLabel = null;
                bagOpen = false;
                setCursorToRect(bagLayout[0], true);
                shopCursorX = 0;
                shopCursorY = 0;
                bagIndex = 0;
                gridRow = 0;
                gridScroll = 0;
                selectedItem = null;
                labelScroll = 0;
                idleFrames = 0;
                labelScrollEnd = false;
                // When the bag opens as the refine picker, the product slot is cleared.
                if (refineOpen) {
                    refineInputs[4] = -1;
                }
                break;
            case 9:
                sceneActive = true;
                skillSubOpen = false;
                skillTipVisible = false;
                // Skills: nine slots, a top cursor over three groups, and one sub-cursor per group
                // sized to Skill.groups[i].length.
                skillSlots = new int[9];
                skillBoxW = 0;
                skillBoxH = 0;
                skillTipRect = new int[5];
                skillMenu = new MenuCursor();
                skillMenus = new MenuCursor[3];
                for (int i = 0; i < 3; i++) {
                    int count = Skill.groups[i].length;
                    skillMenus[i] = new MenuCursor();
                    skillMenus[i].setSize(count, 1);
                }
                skillMenu.setSize(3, 1);
                initSkillSlots();
                skillSubIndex = 0;
                menuIndex = 0;
                resetSkillState();
                skillLayout = getLayout(262912);
                setCursorTo(64, 126, true);
                break;
            case 10: {
                questMenu = new MenuCursor();
                // Quests: one menu row per entry of Game.quests, whose first int indexes
                // ItemInfo.infos for the name and description. menuIndex and skillFocus start at
                // -1, so no description is drawn before the first update.
                questCount = Game.quests.size();
                questMenu.setSize(questCount, 1);
                int itemIndex = 0;
                Enumeration selected = Game.quests.elements();
                while (selected.hasMoreElements()) {
                    int infoIndex = ((int[]) selected.nextElement())[0];
                    questNames[itemIndex] = ItemInfo.infos[infoIndex].name;
                    questDescs[itemIndex] = ItemInfo.infos[infoIndex].description;
                    questMenu.add(itemIndex);
                    itemIndex++;
                }
                questLayout = getLayout(263168);
                gridScroll = 0;
                questSlots = new int[3];
                for (int i = 0; i < 3; i++) {
                    questSlots[i] = -1;
                }
                gridRow = 0;
                menuIndex = -1;
                skillFocus = -1;
                sceneActive = true;
                resetScroll();
                break;
            }
            case 11: {
                // Shop: items are added to the 6x3 cursor in getShopItems order, and the first
                // item's text is prepared so drawShop has something to show.
                shopItems = Inventory.getShopItems(Game.shopId);
                shopMenu = new MenuCursor();
                shopMenu.setSize(6, 3);
                currentLayout = getLayout(393216);
                itemIcons = Game.animations[71];
                itemSpriteParams = new short[2];
                shopItems = Inventory.getShopItems(Game.shopId);
                int count = shopItems.length;
                for (int i = 0; i < count; i++) {
                    shopMenu.add(shopItems[i].getId());
                }
                int itemId = shopMenu.getSelectedValue();
                if (itemId != -1) {
                    shopItem = Item.get(itemId);
                }
                // If the shop has no items, shopItem keeps its previous value.
                if (shopItem != null) {
                    selectedName = shopItem.name;
                    selectedDescription = shopItem.description;
                    selectedDetail = shopItem.getDetail();
                }
                shopGrid = new int[3][3];
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        shopGrid[i][j] = -1;
                    }
                }
                setCursorToRect(currentLayout[1], true);
                gridRow = 0;
                menuIndex = 0;
                shopCursorX = 0;
                shopCursorY = 0;
                gridScroll = 0;
                refineNoMoney = false;
                messageOpen = false;
                sceneActive = true;
                labelScroll = 0;
                idleFrames = 0;
                labelScrollEnd = false;
                break;
            }
            case 12:
                // Refine: all five inputs start empty, refineOpen switches the bag into picker
                // mode, and the cursor snaps to material slot 0.
                refineLayout = getLayout(refineBgId);
                setCursorToRect(refineLayout[1], true);
                itemIcons = Game.animations[71];
                itemSpriteParams = new short[2];
                returnToMain = false;
                messageOpen = false;
                sceneActive = true;
                pendingBack = false;
                refineConfirm = false;
                refineSlot = 0;
                refineInputs = new int[5];
                for (int i = 0; i < 5; i++) {
                    refineInputs[i] = -1;
                }
                refineOpen = true;
                resetScroll();
                break;
        }
    }

    /**
     * Moves to screen the same way pushScreen does but runs no initialisation, so an existing
     * screen resumes with its fields unchanged. The refine picker uses it to return to screen 12.
     */
    private static void ensureTopScreen(int screen) {
        boolean found = false;
        for (int i = 0; i <= stackTop; i++) {
            if (screenStack[i] == screen) {
                found = true;
                stackTop = i;
                currentScreen = screenStack[stackTop];
                if (stackTop > 0) {
                    prevScreen = screenStack[stackTop - 1];
                } else {
                    prevScreen = -1;
                }
                break;
            }
        }

        if (!found) {
            prevScreen = currentScreen;
            currentScreen = screen;
            screenStack[++stackTop] = currentScreen;
        }
    }

    /**
     * Pops the top screen without popScreen's cleanup, so flags such as refineOpen and loaded
     * layouts stay in place. stackTop does not go below -1.
     */
    private static void popScreenQuiet() {
        prevScreen = currentScreen;
        stackTop--;
        if (stackTop >= 0) {
            currentScreen = screenStack[stackTop];
            return;
        }
        currentScreen = -1;
        if (stackTop < -1) {
            stackTop = -1;
        }
    }

    /**
     * Pops the top screen, then releases fields of the screen that was removed (prevScreen), for
     * example its layouts, the about images or refineOpen. Popping an empty stack leaves both
     * currentScreen and stackTop at -1.
     */
    public static void popScreen() {
        prevScreen = currentScreen;
        stackTop--;
        if (stackTop >= 0) {
            currentScreen = screenStack[stackTop];
        } else {
            currentScreen = -1;
            if (stackTop < -1) {
                stackTop = -1;
            }
        }

        switch (prevScreen) {
            case 0:
                break;
            case 1:
                mainLayout = null;
                // Leaving the main menu turns the cursor trail back on.
                sceneActive = true;
                aboutImageA = null;
                aboutImageB = null;
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                loadLayout = null;
                tipScroll = 0;
                break;
            case 5:
                sceneActive = false;
                break;
            case 6:
                statusLayout = null;
                break;
            case 7:
                equipLayout = null;
                break;
            case 8:
                bagLayout = null;
                itemIcons = null;
                break;
            case 9:
                break;
            case 10:
                questLayout = null;
                break;
            case 11:
                itemIcons = null;
                break;
            case 12:
                refineOpen = false;
                break;
        }
    }

    /**
     * Stores the message texts that drawMessage shows and restarts its tick counter.
     */
    private static void showMessage(String text, String ok, String cancel, int timer) {
        messageTitle = text;
        messageTimer = -1;
        messageTicks = 0;
        messageOk = ok;
        messageCancel = cancel;
    }

    /**
     * Draws a full-screen page with a centred title and a body that scrolls upward 2 px per frame
     * from scrollOffset, inside a fixed rect at (5, 40) that is 230 by 240. Once the text has
     * moved more than its height plus 25 px above its start, it restarts at 280; for example, a
     * 200 px body restarts when scrollOffset drops below -225.
     */
    private static void drawMessageBox(Graphics g, String title, String body) {
        Game.fillScreen(g, 0);
        g.setColor(16777215);
        SaveStateFactory.drawString(g, title, 120, 10, 17, 16777215);
        int[] layout = {0, 5, 40, 230, 240};
        int lineHeight = drawWrappedTextInRect(g, body, scrollOffset, layout, 17);
        scrollOffset -= 2;
        int fontOffset = 10;
        int visibleHeight = 15;
        if (scrollOffset < -lineHeight - fontOffset - visibleHeight) {
            scrollOffset = 280;
        }
        SaveStateFactory.drawString(g, "返回", 236, 316, 40, 16777215);
    }

    /**
     * Equipment screen: background and title, the character animation (advanced each frame through
     * setFrame), icons of the four equipped slots at their rect centres, the selected item's
     * scrolling description, and the two-option popup when it is open.
     */
    private static void drawEquip(Graphics g) {
        drawTileEffect(g, 262400);
        currentRect = equipLayout[0];
        GameUtil.drawOutlinedText(g, "装       备", currentRect[1] + currentRect[3] / 2, currentRect[2] + 3, 17, 16187296, 6697830);
        int x = equipLayout[6][1] + equipLayout[6][3] / 2;
        int y = equipLayout[6][2] + equipLayout[6][4];
        itemSprites.draw(g, 0, equipIconParams[0], x, y, true);
        itemSprites.setFrame((short) 0, equipIconParams);

        for (int i = 0; i < 4; i++) {
            if (PlayerCharacter.current.equipmentIds[i] != -1) {
                iconX = equipLayout[i + 1][1] + equipLayout[i + 1][3] / 2;
                iconY = equipLayout[i + 1][2] + equipLayout[i + 1][4] / 2;
                itemIcons.drawFrame(g, PlayerCharacter.current.equipmentIds[i], itemSpriteParams, iconX, iconY, false);
            }
        }

        // The description needs both a selected item and a cursorIconId other than -1;
        // cursorIconId is assigned only by the HUD drawing.
        if (cursorIconId != -1 && selectedItem != null) {
            // '&' puts the description on its own line, and '$' draws the detail in the highlight
            // colour.
            selectedLabel = selectedItem.name + "&" + selectedItem.description + "$" + selectedItem.getDetail();
        } else {
            selectedLabel = null;
        }

        if (selectedLabel != null) {
            int textHeight = drawWrappedTextInRect(g, selectedLabel, labelScroll, equipLayout[5], 20);
            // Scrolls 3 px per frame and restarts at the box bottom once the text has fully left
            // the top.
            labelScroll -= 3;
            if (labelScroll < -textHeight) {
                labelScroll = equipLayout[5][4];
            }
        }

        if (equipPicking) {
            drawTileEffect(g, 262401);

            // The chosen option uses sprite set 262403 and the other option 262402.
            for (int i = 0; i < 2; i++) {
                if (bagIndex == i) {
                    drawSpriteCentered(g, 262403, equipSlotLayout[i]);
                } else {
                    drawSpriteCentered(g, 262402, equipSlotLayout[i]);
                }
                GameUtil.drawOutlinedText(g, equipOptions[i], equipSlotLayout[i][1] + equipSlotLayout[i][3] / 2, equipSlotLayout[i][2] + 3, 17, 0, 16777215);
            }
        }
    }

    /**
     * Restarts the idle delay, so description scrolling resumes only after about ten more updates.
     */
    private static void resetScroll() {
        labelScroll = 0;
        idleFrames = 0;
        labelScrollEnd = false;
    }

    /**
     * Fills the 6x4 bag cursor with the ids of Inventory.getItems() in order and keeps the array
     * for later lookups. It is called again after each inventory change.
     */
    private static void loadBagItems() {
        bagGridMenu.setSize(6, 4);
        bagItems = Inventory.getItems();
        int count = bagItems.length;
        for (int i = 0; i < count; i++) {
            bagGridMenu.add(bagItems[i].getId());
        }
    }

    /**
     * Keeps the bag cursor row inside a three-row window, copies the visible 3x4 ids into shopGrid
     * and sends the cursor to that cell's rect. For example, row 5 with gridScroll 3 and column 2
     * gives gridRow 2 and cell 2 * 4 + 2 = 10, drawn at bagLayout[11] because entry 0 is the
     * title.
     */
    private static void updateShopView() {
        if (shopCursorX > gridScroll + 2) {
            gridScroll++;
        }
        if (shopCursorX < gridScroll) {
            gridScroll--;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                shopGrid[i][j] = bagGridMenu.getCell(gridScroll + i, j);
            }
        }
        gridRow = shopCursorX - gridScroll;
        int cursorCell = (gridRow << 2) + shopCursorY;
        setCursorToRect(bagLayout[cursorCell + 1], false);
    }

    /**
     * Returns the bagItems entry whose id equals the id under the cursor (the last one if several
     * match), or null when none does.
     */
    private static Item findSelectedItem() {
        Item found = null;
        int count = bagItems.length;
        for (int i = 0; i < count; i++) {
            if (bagGridMenu.getCell(shopCursorX, shopCursorY) == bagItems[i].id) {
                found = bagItems[i];
            }
        }
        return found;
    }

    /**
     * Bag screen: the title, icons of the visible window with an "x count" badge when a count is
     * not 1, a scroll marker over six rows, the selected item's scrolling text and the money line.
     * The action popup and message box are drawn on top when open.
     */
    private static void drawItems(Graphics g) {
        drawTileEffect(g, 262656);
        currentRect = bagLayout[0];
        GameUtil.drawOutlinedText(g, "物       品", currentRect[1] + currentRect[3] / 2, currentRect[2] + 3, 17, 16187296, 6697830);
        byte rows = (byte) shopGrid.length;
        for (int i = 0; i < rows; i++) {
            byte cols = (byte) shopGrid[i].length;
            for (int j = 0; j < cols; j++) {
                // Cells are numbered row * 4 + column, then shifted by 1 past the title entry.
                int cellIndex = (i << 2) + j;
                iconX = bagLayout[cellIndex + 1][1] + bagLayout[cellIndex + 1][3] / 2;
                iconY = bagLayout[cellIndex + 1][2] + bagLayout[cellIndex + 1][4] / 2;
                if (shopGrid[i][j] != -1) {
                    int id = shopGrid[i][j];
                    Item item = null;
                    int count = bagItems.length;
                    for (int k = 0; k < count; k++) {
                        if (id == bagItems[k].id) {
                            item = bagItems[k];
                        }
                    }
                    itemIcons.drawFrame(g, shopGrid[i][j], itemSpriteParams, iconX, iconY, false);
                    if (item.count != 1) {
                        GameUtil.drawOutlinedText(g, "x" + item.count, iconX + 7, iconY + 2, 17, 16776960, 223);
                    }
                }
            }
        }

        // Six is the row count that loadBagItems gives the bag cursor.
        drawScrollMarker(g, 6, shopCursorX, bagLayout[13]);
        int itemId = bagGridMenu.getSelectedValue();
        if (itemId != -1) {
            Item item = Item.get(itemId);
            selectedLabel = item.name + "&" + item.description + "$" + item.getDetail();
        } else {
            selectedLabel = null;
        }

        if (selectedLabel != null) {
            int height = drawWrappedTextInRect(g, selectedLabel, labelScroll, bagLayout[14], 20);
            // The text stays still until the idle counter in updateScreen sets labelScrollEnd.
            if (labelScrollEnd) {
                labelScroll -= 3;
                if (labelScroll < -height) {
                    labelScroll = bagLayout[14][4];
                }
            }
        }

        SaveStateFactory.drawString(g, "当前银两：" + PlayerCharacter.current.stats[12], bagLayout[15][1] + 7, bagLayout[15][2] + 6, 20, 0);
        if (bagOpen) {
            // Popup rects are currentLayout entries 0-4; the one at bagIndex is drawn with the
            // highlighted sprite set.
            drawTileEffect(g, 262658);

            for (int i = 0; i < 5; i++) {
                if (i == bagIndex) {
                    drawSpriteCentered(g, 262660, currentLayout[i]);
                } else {
                    drawSpriteCentered(g, 262659, currentLayout[i]);
                }
                SaveStateFactory.drawString(g, bagLabels[i], currentLayout[i][1] + currentLayout[i][3] / 2, currentLayout[i][2] + 3, 17, 0);
            }
        }

        if (messageOpen) {
            drawMessage(g);
        }
    }

    /**
     * Raises by one the level of every skill in the current group whose id appears in unlocked, up
     * to 10. A skill that reaches 10 applies its one-time bonus to PlayerCharacter.current. After
     * each raise the group is checked: if every skill in it is at 10 the group advances (capped at
     * 2) and the new group's skills are marked unlocked; otherwise the current group's skills are
     * marked unlocked again.
     */
    public static void applyUnlocks(byte[] unlocked) {
        for (int i = 0; i < Skill.groups[skillGroup].length; i++) {
            for (int j = 0; j < unlocked.length; j++) {
                // Skills already at 10 are skipped, so the bonus below is applied only on the
                // raise that reaches 10.
                if (Skill.groups[skillGroup][i] != unlocked[j] || skillLevels[Skill.groups[skillGroup][i]] >= 10) {
                    continue;
                }
                skillLevels[Skill.groups[skillGroup][i]]++;
                if (skillLevels[Skill.groups[skillGroup][i]] >= 10) {
                    skillLevels[Skill.groups[skillGroup][i]] = 10;
                    switch (Skill.groups[skillGroup][i]) {
                        case 1:
                            PlayerCharacter.current.activeSkills[0].bonus += 100;
                            break;
                        case 2:
                            PlayerCharacter.current.bonuses[8] += 30;
                            break;
                        case 3:
                            PlayerCharacter.current.bonuses[6] += 30;
                            break;
                        case 4:
                            PlayerCharacter.current.bonuses[7] += 50;
                            break;
                        case 5:
                            PlayerCharacter.current.bonuses[14] += 10;
                            break;
                        case 6:
                            PlayerCharacter.current.activeSkills[1].bonus += 200;
                            break;
                        case 7:
                            PlayerCharacter.current.bonuses[1] += 500;
                            PlayerCharacter.current.bonuses[3] += 50;
                            break;
                        case 8:
                            PlayerCharacter.current.bonuses[5] += 80;
                            break;
                        case 9:
                            PlayerCharacter.current.bonuses[5] += 100;
                            PlayerCharacter.current.bonuses[6] += 50;
                            PlayerCharacter.current.bonuses[8] += 50;
                            break;
                    }
                }

                // total counts only skills at 10, so it equals count * 10 exactly when all are
                // mastered. For example, three skills at 10, 10 and 9 give 20, short of 30.
                int count = Skill.groups[skillGroup].length;
                int total = 0;
                for (int k = 0; k < count; k++) {
                    if (skillLevels[Skill.groups[skillGroup][k]] >= 10) {
                        total += skillLevels[Skill.groups[skillGroup][k]];
                    }
                }

                // when the group is mastered the next group (if any) gets unlocked
                if (total >= count * 10 && ++skillGroup > 2) {
                    // Reached only when group 2 was already mastered; this keeps skillGroup at 2.
                    skillGroup = 2;
                } else {
                    // skillGroup may have just advanced, in which case this marks the new group.
                    // The surrounding loops read skillGroup on every pass, so the rest of this
                    // call also works on the new group.
                    int groupCount = Skill.groups[skillGroup].length;
                    for (int k = 0; k < groupCount; k++) {
                        skillUnlocked[Skill.groups[skillGroup][k]] = 1;
                        unlockedSkill = new Skill(Skill.groups[skillGroup][k] + 1);
                        // Unlocking id 6 also passes the new Skill to equipSkill.
                        if (Skill.groups[skillGroup][k] == 6) {
                            PlayerCharacter.current.equipSkill(unlockedSkill);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the skill tip and restarts the idle delay. It also zeroes GameUtil.columns and
     * GameUtil.rows.
     */
    private static void resetSkillState() {
        GameUtil.columns = 0;
        GameUtil.rows = 0;
        idleFrames = 0;
        skillFocus = 0;
        skillTipX = 0;
        skillTipY = 0;
        skillTipText = null;
        skillTipVisible = false;
    }

    /**
     * Restores the collapsed skill list: slots 0-2 hold the header codes -2, -3 and -4, and slots
     * 3-8 are empty (-1).
     */
    private static void initSkillSlots() {
        for (int i = 0; i < 3; i++) {
            skillSlots[i] = -i - 2;
        }

        for (int i = 3; i < 9; i++) {
            skillSlots[i] = -1;
        }
    }

    /**
     * Skill screen: walks skillSlots from top to bottom from skillLayout[1], drawing headers 30 px
     * apart and skills 25 px apart. It records the tip anchor at the focused row, then draws the
     * tip bubble.
     */
    private static void drawSkills(Graphics g) {
        drawTileEffect(g, 262912);
        currentRect = skillLayout[0];
        GameUtil.drawOutlinedText(g, "技        能", currentRect[1] + currentRect[3] / 2, currentRect[2] + 3, 17, 16187296, 6697830);
        currentRect = skillLayout[2];
        GameUtil.drawOutlinedText(g, "武        技", currentRect[1] + currentRect[3] / 2, currentRect[2] + 3, 17, 0, 16777215);
        int len = skillSlots.length;
        int x = skillLayout[1][1];
        int y = skillLayout[1][2];

        for (int i = 0; i < len; i++) {
            if (skillSlots[i] == -2) {
                drawSpriteAt(g, 262913, x, y);
                SaveStateFactory.drawString(g, "武  技  一  层", x + 10, y + 6, 20, 0);
                if (skillFocus == i) {
                    skillTipX = x + 70;
                    skillTipY = y + 17;
                }
                y += 30;
            } else if (skillSlots[i] == -3) {
                drawSpriteAt(g, 262913, x, y);
                SaveStateFactory.drawString(g, "武  技  二  层", x + 10, y + 6, 20, 0);
                if (skillFocus == i) {
                    skillTipX = x + 70;
                    skillTipY = y + 17;
                }
                y += 30;
            } else if (skillSlots[i] == -4) {
                drawSpriteAt(g, 262913, x, y);
                SaveStateFactory.drawString(g, "武  技  三  层", x + 10, y + 6, 20, 0);
                if (skillFocus == i) {
                    skillTipX = x + 70;
                    skillTipY = y + 17;
                }
                y += 30;
            } else if (skillSlots[i] != -1) {
                // Icon keys come in pairs per skill: 262915 + (id - 1) * 2 is the unlocked icon
                // and the next key the locked one. For example, id 3 uses 262919 or 262920.
                drawSpriteAt(g, 262914, x + 5, y);
                if (skillUnlocked[skillSlots[i]] == 1) {
                    drawSpriteAt(g, 262915 + (skillSlots[i] - 1 << 1), x + 5, y);
                } else {
                    drawSpriteAt(g, 262916 + (skillSlots[i] - 1 << 1), x + 5, y);
                }
                SaveStateFactory.drawString(g, Skill.getSkillName(skillSlots[i] + 1), x + 30, y, 20, 0);
                short level = skillLevels[skillSlots[i]];
                short max = 10;
                int barY = y + 13;
                int barX = x + 27;
                drawSpriteAt(g, 589827, barX, barY);
                // The level bar fills level * 67 / 10 px; for example, level 4 fills 26 px.
                GameUtil.drawDivider(g, barX + 6, barY + 3, level * 67 / max, 4, 4701918);
                drawText(g, level + "/" + 10, barX + 83, barY + 4, 0);
                if (skillFocus == i) {
                    skillTipX = x + 20;
                    skillTipY = y + 10;
                }
                y += 25;
            }
        }

        // The rect passed to drawSpeechBubble combines this anchor with the size computed in
        // updateScreen.
        if (skillTipVisible) {
            skillTipRect[1] = skillTipX;
            skillTipRect[2] = skillTipY;
            skillTipRect[3] = skillBoxW;
            skillTipRect[4] = skillBoxH;
            if (skillTipText != null) {
                GameUtil.drawSpeechBubble(g, skillTipRect, -2142781730, skillTipText);
            }
        }
    }

    /**
     * Quest screen: three row frames with the highlighted one at gridRow, names taken through
     * questSlots, a scroll marker over all quests, and the selected quest's description, which
     * scrolls once labelScrollEnd is set.
     */
    private static void drawQuests(Graphics g) {
        drawTileEffect(g, 263168);
        currentRect = questLayout[0];
        GameUtil.drawOutlinedText(g, "任        务", currentRect[1] + currentRect[3] / 2, currentRect[2] + 2, 17, 16187296, 6697830);
        int slots = questSlots.length;

        for (int k = 0; k < slots; k++) {
            if (gridRow == k) {
                drawSpriteCentered(g, 263171, questLayout[k + 1]);
            } else {
                drawSpriteCentered(g, 263170, questLayout[k + 1]);
            }
            if (questSlots[k] != -1) {
                GameUtil.drawOutlinedText(g, questNames[questSlots[k]], questLayout[k + 1][1] + questLayout[k + 1][3] / 2, questLayout[k + 1][2] + 6, 17, 16777215, 0);
            }
        }

        // The marker uses the absolute row (menuIndex), not the row within the window.
        drawScrollMarker(g, questCount, menuIndex, questLayout[5]);
        if (skillFocus != -1) {
            int height = drawWrappedTextInRect(g, questDescs[skillFocus], labelScroll, questLayout[4], 20);
            if (labelScrollEnd) {
                labelScroll -= 3;
                if (labelScroll < -height) {
                    labelScroll = questLayout[4][4];
                }
            }
        }
    }

    /**
     * Shop screen: 3x3 icons of the visible window, a scroll marker over six cursor rows, the
     * selected item's text, its price from attribute 13, the player's money and, when a flag is
     * set, the message box.
     */
    private static void drawShop(Graphics g) {
        drawTileEffect(g, 393216);
        currentRect = currentLayout[0];
        GameUtil.drawOutlinedText(g, "商        店", currentRect[1] + currentRect[3] / 2, currentRect[2] + 5, 17, 16187296, 6697830);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                currentRect = currentLayout[1 + i * 3 + j];
                if (shopGrid[i][j] >= 0) {
                    itemIcons.drawFrame(g, shopGrid[i][j], itemSpriteParams, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2, false);
                }
            }
        }

        drawScrollMarker(g, 6, shopCursorX, currentLayout[11]);
        String detail = null;
        if (selectedName != null && selectedDescription != null) {
            if (selectedDetail != null) {
                // The extra "&" leaves an empty line between the description and the highlighted
                // detail.
                detail = selectedName + "&" + selectedDescription + "&" + "$" + selectedDetail;
            } else {
                detail = selectedName + "&" + selectedDescription;
            }
        }

        if (detail != null) {
            // Unlike the other screens, this text is drawn at offset 0 and does not scroll.
            drawWrappedTextInRect(g, detail, 0, currentLayout[10], 20);
        }

        int cost = shopItem.getAttribute(13, 0);
        drawTextAligned(g, cost + "", currentLayout[12], 0, 0);
        SaveStateFactory.drawString(g, "当前剩余银两：", currentLayout[13][1], currentLayout[13][2], 20, 0);
        drawTextAligned(g, PlayerCharacter.current.stats[12] + "", currentLayout[14], 0, 1);
        // The non-short-circuit | evaluates both flags; either one keeps the box on screen.
        if (messageOpen | refineNoMoney) {
            drawMessage(g);
        }
    }

    /**
     * Refine screen update. It handles, in this order, an open message, a pending exit, a pending
     * refine and then navigation between slots 0-5, returning 0 in every case. Leaving and
     * refining are both requested on one call and carried out on the next.
     */
    private static int updateRefine() {
        idleFrames++;
        if (idleFrames > 10) {
            idleFrames = 10;
            labelScrollEnd = true;
        }

        if (messageOpen) {
            if (Input.isPressed(20608)) {
                messageOpen = false;
            }
            return 0;
        }

        // When returnToMain is true, the bag reopens as a picker through popScreenQuiet and
        // pushScreen(8), with refineOpen still set. When it is false, the refine screen is popped
        // with cleanup and play resumes.
        if (pendingBack) {
            pendingBack = false;
            if (returnToMain) {
                popScreenQuiet();
                pushScreen(8);
            } else {
                popScreen();
                PlayerCharacter.current.menuOpen = false;
                Game.setState((byte) 4);
            }
            return 0;
        }

        if (refineConfirm) {
            // All four material slots must be filled before recipes are checked; otherwise the
            // missing-material notice is shown.
            boolean ready = true;
            for (int i = 0; i < 4; i++) {
                if (refineInputs[i] < 0) {
                    ready = false;
                    break;
                }
            }

            if (ready) {
                int product = -1;

                // find a recipe whose four materials are all among the inputs
                for (int k = 0; k < 4; k++) {
                    boolean missing = false;
                    byte[] matched = new byte[4];

                    for (int m = 1; m < 5; m++) {
                        for (int n = 0; n < 4; n++) {
                            if (alchemyRecipes[k][m] == refineInputs[n]) {
                                matched[m - 1] = 1;
                            }
                        }
                    }

                    for (int m = 0; m < matched.length; m++) {
                        if (matched[m] == 0) {
                            missing = true;
                            break;
                        }
                    }

                    if (!missing) {
                        product = alchemyRecipes[k][0];
                        break;
                    }
                }

                // The product goes into slot 4 so that it is drawn. It is reset to -1 when the
                // player cannot pay.
                refineInputs[4] = product;
                if (refineInputs[4] >= 0) {
                    Item item = Item.get(refineInputs[4]);
                    int cost = item.getAttribute(13, 0);
                    // The price is the product's attribute 13, paid from stats[12]. On success the
                    // product is added and one of each material removed, emptying the four slots.
                    if (PlayerCharacter.current.stats[12] >= cost) {
                        PlayerCharacter.current.stats[12] -= item.getAttribute(13, 0);
                        Inventory.add(item);

                        for (int m = 0; m < 4; m++) {
                            Inventory.removeItem(refineInputs[m], 1);
                            refineInputs[m] = -1;
                        }

                        refineConfirm = false;
                        showMessage("炼化成功！", "确定", "", -1);
                        messageOpen = true;
                        return 0;
                    }
                    showMessage("金钱不足！", "确定", "", -1);
                    messageOpen = true;
                    refineConfirm = false;
                    refineInputs[4] = -1;
                    return 0;
                }
            }
            showMessage("材料不足！", "确定", "", -1);
            refineConfirm = false;
            messageOpen = true;
            return 0;
        }

        // Navigation follows a fixed table between slots: slot 4 can be reached from every
        // material slot, and slot 5 from slots 2 and 3. A direction with no entry for the current
        // slot leaves it unchanged.
        if (Input.isPressed(1)) {
            Input.clear();
            resetScroll();
            switch (refineSlot) {
                case 3:
                    refineSlot = 4;
                    break;
                case 4:
                    refineSlot = 0;
                    break;
                case 5:
                    refineSlot = 2;
                    break;
            }
        }

        if (Input.isPressed(4)) {
            Input.clear();
            resetScroll();
            switch (refineSlot) {
                case 2:
                    refineSlot = 4;
                    break;
                case 4:
                    refineSlot = 1;
                    break;
                case 5:
                    refineSlot = 3;
                    break;
            }
        }

        if (Input.isPressed(8)) {
            Input.clear();
            resetScroll();
            switch (refineSlot) {
                case 1:
                    refineSlot = 4;
                    break;
                case 3:
                    refineSlot = 5;
                    break;
                case 4:
                    refineSlot = 2;
                    break;
            }
        }

        if (Input.isPressed(2)) {
            Input.clear();
            resetScroll();
            switch (refineSlot) {
                case 0:
                    refineSlot = 4;
                    break;
                case 2:
                    refineSlot = 5;
                    break;
                case 4:
                    refineSlot = 3;
                    break;
            }
        }

        // 20608 requests a refine on slot 5, opens the bag to pick that slot's material on slots
        // 0-3, and does nothing on product slot 4.
        if (Input.isPressed(20608)) {
            Input.clear();
            resetScroll();
            if (refineSlot == 5) {
                refineConfirm = true;
            } else if (refineSlot != 4) {
                returnToMain = true;
                pendingBack = true;
                sceneActive = false;
            }
        }

        // 40960 requests leaving the refine screen; where it goes depends on returnToMain as last
        // set.
        if (Input.isPressed(40960)) {
            Input.clear();
            resetScroll();
            pendingBack = true;
            sceneActive = false;
        }

        // Slot s uses rect s + 1 because entry 0 is the title.
        setCursorToRect(refineLayout[refineSlot + 1], false);
        return 0;
    }

    /**
     * Refine screen: the title, icons of the filled inputs and product, the refine button label,
     * the scrolling text of the item in the selected slot, the money line and, when open, the
     * message box.
     */
    private static void drawRefine(Graphics g) {
        drawTileEffect(g, refineBgId);
        currentRect = refineLayout[0];
        GameUtil.drawOutlinedText(g, "炼  化  店", currentRect[1] + currentRect[3] / 2, currentRect[2] + 4, 17, 16187296, 6697830);

        for (int i = 0; i < 5; i++) {
            if (refineInputs[i] >= 0) {
                iconX = refineLayout[i + 1][1] + refineLayout[i + 1][3] / 2;
                iconY = refineLayout[i + 1][2] + refineLayout[i + 1][4] / 2;
                itemIcons.drawFrame(g, refineInputs[i], itemSpriteParams, iconX, iconY, false);
            }
        }

        int selected = -1;
        GameUtil.drawOutlinedText(g, "炼化", refineLayout[6][1] + 10, refineLayout[6][2] + 5, 20, 0, 16777215);
        // Slot 5 is the button, so only slots 0-4 can show an item's text.
        if (refineSlot < 5) {
            selected = refineInputs[refineSlot];
        }

        if (selected != -1) {
            refineTarget = Item.get(selected);
        }

        String detail = null;
        if (selected != -1) {
            refineTarget = Item.get(selected);
            detail = refineTarget.name + "&" + refineTarget.description + "$" + refineTarget.getDetail();
        }

        if (detail != null) {
            int height = drawWrappedTextInRect(g, detail, labelScroll, refineLayout[7], 20);
            if (labelScrollEnd) {
                labelScroll -= 3;
                if (labelScroll < -height) {
                    labelScroll = refineLayout[7][4];
                }
            }
        }

        SaveStateFactory.drawString(g, "当前银两：", refineLayout[8][1] + 10, refineLayout[8][2] + 2, 20, 0);
        drawText(g, PlayerCharacter.current.stats[12] + "", refineLayout[8][1] + 74, refineLayout[8][2] + 7, 0);
        SaveStateFactory.drawString(g, "炼化所需：", 40, 153, 20, 0);
        // The required amount is drawn as the fixed text "1000".
        drawText(g, "1000", 45, 172, 0);
        if (messageOpen) {
            drawMessage(g);
        }
    }

    /**
     * Draws a panel layout centred on the screen, a portrait anchored at the bottom-left of rect 2
     * when portrait is non-negative, and, for layouts 524288 and 524289 with drawPartner set, an
     * indicator that bobs 0-4 px down.
     */
    public static final void drawPanel(Graphics g, int layoutId, int portrait, boolean drawPartner) {
        drawTileEffect(g, layoutId);
        int[][] layoutData = getLayout(layoutId);
        if (portrait >= 0) {
            Game.drawPortrait(g, portrait, layoutData[2][1], layoutData[2][2] + layoutData[2][4]);
        }

        if ((layoutId == 524288 || layoutId == 524289) && drawPartner) {
            currentRect = layoutData[3];
            int x = currentRect[1] + currentRect[3] / 2;
            int y = currentRect[2] + pressFrame;
            // A zero-sized rect makes drawSpriteCentered centre exactly on (x, y).
            drawParams[1] = x;
            drawParams[2] = y;
            drawParams[3] = 0;
            drawParams[4] = 0;
            drawSpriteCentered(g, 524290, drawParams);
            // pressFrame takes the values 0, 1, 2, 3 and 4 and then restarts, because the
            // post-increment test resets it only after 4 has been used.
            if (pressFrame++ > 3) {
                pressFrame = 0;
            }
        }
    }

    /**
     * Returns one rect of a layout: types 0 and 3 both give entry 0, types 1 and 2 give entries 1
     * and 2, and any other type gives null.
     */
    public static final int[] getLayoutRect(int layoutId, int type) {
        int[][] info = getLayout(layoutId);
        switch (type) {
            case 0:
                return info[0];
            case 1:
                return info[1];
            case 2:
                return info[2];
            case 3:
                return info[0];
        }
        return null;
    }

    /**
     * Returns entries 1 and 2 of layout 525056 in a three-slot array whose last slot stays null.
     */
    public static final int[][] getPanelLayout() {
        int[][] out = new int[3][];
        int[][] info = getLayout(525056);
        out[0] = info[1];
        out[1] = info[2];
        return out;
    }

    /**
     * Options screen: each label on a button sprite, the selected one in red (0xFF0000) with the
     * cursor sent to it, and the sound label built from the live state. The help page and the
     * return confirmation are drawn over it.
     */
    private static void drawOptions(Graphics g) {
        drawTileEffect(g, 327680);
        int count = helpLabels.length;
        for (int i = 0; i < count; i++) {
            int color;
            if (i == helpIndex) {
                // Setting the target on every frame has no effect once the cursor has arrived,
                // because setCursorTo returns when the position already matches.
                setCursorToRect(currentLayout[i], false);
                color = 16711680;
            } else {
                color = 0;
            }
            currentRect = currentLayout[i];
            String label = helpLabels[i];
            if (i == 2) {
                label = SoundManager.isEnabled() ? "声音 开" : "声音 关";
            }
            drawSpriteCentered(g, 327681, currentRect);
            SaveStateFactory.drawString(g, label, currentRect[1] + currentRect[3] / 2, currentRect[2] + (currentRect[4] - 15) / 2 + 2, 17, color);
        }

        if (helpOpen) {
            drawMessageBox(g, "帮助", "【基本操作】&移动&导向键或者数字键2/4/6/8&攻击和对话&导向键中间键或数字键5&数字键1/3主动技能 &数字键0挑 &数字键0+5空中连击&其它&左软键确认，右软键取消。&游戏中左软键调出系统菜单，&右软键调出游戏菜单。");
        }

        if (helpConfirm) {
            Game.fillScreen(g, 4710078);
            SaveStateFactory.drawString(g, "确认返回主菜单吗？", 120, 160, 65, 0);
            SaveStateFactory.drawString(g, "确定", 0, 320, 36, 0);
            SaveStateFactory.drawString(g, "返回", 240, 320, 40, 0);
        }
    }

    /**
     * Sets the character whose stats the status screen prints. The bars on that screen read
     * PlayerCharacter.current instead.
     */
    public static void setPlayer(PlayerCharacter value) {
        player = value;
    }

    /**
     * Draws the message box layout with the title centred and the ok and cancel texts at its
     * bottom-left and bottom-right corners. Returns true only when messageTimer is non-negative
     * and the tick counter has passed it.
     */
    private static boolean drawMessage(Graphics g) {
        drawTileEffect(g, 524544);
        int[][] boxLayout = getLayout(524544);
        currentRect = boxLayout[0];
        GameUtil.drawOutlinedText(g, messageTitle, currentRect[1] + currentRect[3] / 2, currentRect[2] + currentRect[4] / 2 - 7, 17, 16777215, 0);
        if (messageOk != null) {
            GameUtil.drawOutlinedText(g, messageOk, currentRect[1], currentRect[2] + currentRect[4], 36, 16777215, 0);
        }
        if (messageCancel != null) {
            GameUtil.drawOutlinedText(g, messageCancel, currentRect[1] + currentRect[3], currentRect[2] + currentRect[4], 40, 16777215, 0);
        }
        if (messageTimer < 0) {
            return false;
        }
        if (messageTicks++ > messageTimer) {
            return true;
        }
        return false;
    }

    /**
     * Draws text with digit sprites. Each character found in digitChars maps to the style's base
     * key plus its position; for example, style 0 turns '1' into 590337 and '/' into 590348. Any
     * other character is drawn in red with g.drawChar. Styles 1 and 3, and styles 2 and 4, share a
     * sprite base but keep their own strides.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int style) {
        int len = text.length();
        int drawX = x;
        for (int strIdx = 0; strIdx < len; strIdx++) {
            char ch = text.charAt(strIdx);
            int spriteKey = -1;
            for (int i = 0; i < digitChars.length; i++) {
                if (ch == digitChars[i]) {
                    switch (style) {
                        case 0:
                            spriteKey = i + 590336;
                            break;
                        case 1:
                            spriteKey = i + 590592;
                            break;
                        case 2:
                            spriteKey = i + 590848;
                            break;
                        case 3:
                            spriteKey = i + 590592;
                            break;
                        case 4:
                            spriteKey = i + 590848;
                            break;
                        case 5:
                            spriteKey = i + 591104;
                            break;
                        case 6:
                            spriteKey = i + 591360;
                            break;
                        case 7:
                            spriteKey = i + 591616;
                            break;
                    }
                }
            }

            if (spriteKey >= 0) {
                drawSpriteAt(g, spriteKey, drawX, y);
            } else {
                g.setColor(16711680);
                g.drawChar(ch, drawX, y, 17);
            }
            drawX += fontStrides[style][0];
        }
    }

    /**
     * Centres numeric text vertically in region and, by default, horizontally using style 0's 6 px
     * advance. Mode 1 aligns to currentRect's left edge and mode 2 to its right edge. For example,
     * "120" in a 60 px rect starts (60 - 18) / 2 = 21 px in.
     */
    private static void drawTextAligned(Graphics g, String text, int[] region, int align, int extra) {
        int len = text.length();
        // 7 is style 0's height; the extra 3 moves the text that much lower.
        int top = region[2] + (region[4] - fontStrides[0][1]) / 2 + 3;
        int left = region[1] + (region[3] - len * fontStrides[0][0]) / 2;
        switch (extra) {
            case 1:
                left = currentRect[1];
                break;
            case 2:
                left = currentRect[1] + currentRect[3] - len * fontStrides[0][0];
                break;
        }

        drawText(g, text, left, top, 0);
    }

    /**
     * Sends the cursor to a rect's centre, 5 px lower.
     */
    private static void setCursorToRect(int[] region, boolean snap) {
        int x = region[1] + region[3] / 2;
        int y = region[2] + region[4] / 2 + 5;
        setCursorTo(x, y, snap);
    }

    /**
     * Sets the cursor target. With snap, the cursor and every trail point jump there at once;
     * otherwise drawCursorTrail moves the cursor 30 px per frame along the direction computed
     * here. Nothing happens when the cursor is already at (x, y).
     */
    private static void setCursorTo(int x, int y, boolean snap) {
        if (cursorX == x && cursorY == y) {
            return;
        }

        if (snap) {
            cursorTargetX = x;
            cursorX = x;
            cursorTargetY = y;
            cursorY = y;
            for (int i = 0; i < cursorTrail.length; i++) {
                cursorTrail[i][0] = cursorX;
                cursorTrail[i][1] = cursorY;
            }
            return;
        }

        cursorTargetX = x;
        cursorTargetY = y;
        // The step is the length-30 vector at the angle from the cursor to the target, so the
        // direction stays fixed until the next call.
        cursorAngle = GameUtil.atan2Deg(cursorTargetX - cursorX, cursorTargetY - cursorY);
        cursorStepX = GameUtil.cosScaled(30, cursorAngle);
        cursorStepY = GameUtil.sinScaled(30, cursorAngle);
    }

    /**
     * Draws the three trail sprites (keys 590080-590082) oldest first, so the newest is on top. It
     * then moves the cursor toward its target, landing exactly when GameUtil.approxHypot reports
     * 30 or less and otherwise advancing one step. Finally the trail shifts back one place and
     * records the new position. Nothing happens while sceneActive is false.
     */
    private static void drawCursorTrail(Graphics g) {
        if (!sceneActive) {
            return;
        }

        for (int i = cursorTrail.length - 1; i >= 0; i--) {
            drawSpriteAt(g, i + 590080, cursorTrail[i][0], cursorTrail[i][1]);
        }

        int dist = GameUtil.approxHypot(cursorTargetX - cursorX, cursorTargetY - cursorY);
        if (dist > 0) {
            if (dist <= 30) {
                cursorX = cursorTargetX;
                cursorY = cursorTargetY;
            } else {
                cursorX += cursorStepX;
                cursorY += cursorStepY;
            }
        }

        for (int i = cursorTrail.length - 1; i >= 0; i--) {
            if (i - 1 >= 0) {
                cursorTrail[i][0] = cursorTrail[i - 1][0];
                cursorTrail[i][1] = cursorTrail[i - 1][1];
            }
        }

        cursorTrail[0][0] = cursorX;
        cursorTrail[0][1] = cursorY;
    }

    /**
     * Draws the press-to-continue prompt with a key sprite that alternates between two sets.
     * pressBlink cycles -2, -1, 0, 1, 2, so set 197121 shows on 2 of every 5 frames and set 197122
     * on the other 3.
     */
    public static void drawPressContinue(Graphics g) {
        GameUtil.drawOutlinedText(g, "按", 94, 190, 20, 16777215, 6369797);
        GameUtil.drawOutlinedText(g, "键继续", 122, 190, 20, 16777215, 6369797);
        pressBlink++;
        if (pressBlink > 2) {
            pressBlink = -2;
        }

        if (pressBlink > 0) {
            drawSpriteAt(g, 197121, 113, 196);
        } else {
            drawSpriteAt(g, 197122, 113, 196);
        }
    }
}
