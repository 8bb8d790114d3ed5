/*
 * Runs the game's frame loop: run calls init once, then each frame update advances the current
 * state, repaint and serviceRepaints draw it, and the thread sleeps out the rest of the frame.
 * Loading a level is spread over five frames by loadStep, which reads anim.bin once, then the
 * stage's map, entities and dialogues, then puts a continued game's hero and quests in place.
 * During play, play routes the keys to the menus, to talking or to the hero, and updates each
 * active entity; drawWorld sorts entities and effects through DrawQueue. All state is static and
 * shared with ScreenManager, Camera and the entities; a continued game needs loadRecord, then
 * loadGame, then the loading state, in that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and its frame loop. States: 2 main menu, 3 loading a level, 4 play, 5
 * defeat. ScreenManager's screens draw over the world; while the hero's menuOpen is set they take
 * the keys and the world waits. The save is record 1 of the record store "ssrg".
 */
public final class Game extends Canvas {
    /**
     * Length of one frame in milliseconds, about 15 frames a second.
     */
    private static final int FRAME_MS = 66;
    private static final String SAVE_STORE = "ssrg";

    public static boolean running = true;
    public static boolean exitPromptShown;
    public static boolean hasSave;
    public static boolean resourceShort;
    public static int loadProgress;
    public static int shopId;
    public static int spriteCount;
    /**
     * run prints this when update throws.
     */
    public static int debugStep;
    // Id of the enemy whose attack is under way, -1 while none is.
    public static int turn = -1;
    public static Animation[] animations;
    public static Entity[] entities = new Entity[0];
    public static TileMap currentMap;
    public static Entity focusTarget;
    public static Animation effectTable;
    /**
     * Each element is an int[] holding one quest id; giveQuest keeps the ids unique.
     */
    public static Vector quests = new Vector();

    private static byte state;
    /**
     * Frames since the last setState; the defeat state leaves after 45 of them.
     */
    private static int stateTicks;
    private static int levelId;
    /**
     * Stays open from the loading step that reads the map to the one that builds the entities,
     * since both read the same stream in order; buildEntities closes it.
     */
    private static DataInputStream levelData;
    private static byte[] savedRecord;
    /**
     * The saved record, positioned after the level id so that startLevel can read the hero and the
     * quests.
     */
    private static DataInputStream savedGame;
    private static String[][] dialogues;
    /**
     * Non-null while a dialogue is shown; play then only advances its lines. talkLine counts the
     * lines spoken after the speaker's name.
     */
    private static Player2 talker;
    private static int talkLine;
    private static int shakeSize;
    private static int flashColor;
    private static long effectEnd;
    private static int slowFactor = 1;
    private static long slowEnd;

    /**
     * The drawing code fills a fixed 240x320 area, so the canvas takes the whole display.
     */
    public Game() {
        setFullScreenMode(true);
    }

    public void run() {
        init();
        while (running) {
            // Taken before update, so that the wait below also subtracts the time spent updating
            // and painting.
            long start = System.currentTimeMillis();
            try {
                update();
            } catch (RuntimeException e) {
                System.err.println("debug step " + debugStep);
                // Rethrown after the step is printed, so the loop and the thread end.
                throw e;
            }
            repaint();
            // Blocks until paint has run, so update and paint never overlap and the frame time
            // includes drawing.
            serviceRepaints();
            // Example: a 20 ms frame waits 66 - 20 = 46 ms; under a slow-down of factor 3 it waits
            // 198 - 20 = 178 ms. A frame that took longer than its length does not wait.
            long wait = (start < slowEnd ? FRAME_MS * slowFactor : FRAME_MS) - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    static void init() {
        ScreenManager.loadData();
        ScreenManager.loadMissingImages();
        Skill.loadData();
        SoundManager.loadSounds();
        try {
            ItemInfo.load(GameUtil.openResource("quest.bin"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        DrawQueue.init();
        try {
            // Opening with create set to false throws when no store exists yet; the catch then
            // reports no save.
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            hasSave = store.getNumRecords() > 0;
            store.closeRecordStore();
        } catch (Exception e) {
            hasSave = false;
        }
        setState((byte) 2);
    }

    static void update() {
        if (Dialog.visible) {
            // 20608 is fire, key 5 and the left soft key together, and 40960 includes the right
            // soft key's 8192; any of them closes the dialog.
            if (Input.isPressed(20608 | 40960)) {
                Dialog.show(false);
            }
        } else {
            switch (state) {
                case 2:
                    ScreenManager.updateScreen();
                    break;
                case 3:
                    loadStep();
                    break;
                case 4:
                    play();
                    break;
                case 5:
                    // Returns to the main menu on the 46th frame, about three seconds, or earlier
                    // on a confirm key.
                    if (++stateTicks > 45 || Input.isPressed(20608)) {
                        setState((byte) 2);
                    }
                    break;
            }
        }
        Input.clear();
    }

    /**
     * Layers are painted back to front: world, screens, talk panel, defeat notice, arc wipe, flash
     * tint, then the dialog on top of all.
     */
    protected void paint(Graphics g) {
        if (state == 4 || state == 5) {
            drawWorld(g);
        }
        ScreenManager.drawScreen(g);
        if (talker != null) {
            drawTalk(g);
        }
        if (state == 5) {
            GameUtil.fillFullScreen(g, 0, 0, 240, 320, 0xA0000000);
            SaveStateFactory.drawString(g, "战斗失败", 120, 150, 17, 0xFF4040);
        }
        GameUtil.drawArcAnimation(g);
        if (System.currentTimeMillis() < effectEnd) {
            // Keeps flashColor's RGB and gives it a fixed top byte, for as long as the shake
            // lasts.
            GameUtil.fillFullScreen(g, 0, 0, 240, 320, 0x60000000 | flashColor);
        }
        if (Dialog.visible) {
            Dialog.paint(g, 240, 320);
        }
    }

    protected void keyPressed(int keyCode) {
        Input.press(maskOf(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Input.release(maskOf(keyCode));
    }

    /**
     * Number, star and pound keys map directly, so keys 2, 8, 4 and 6 share the direction bits
     * with the navigation keys; other codes go to getGameAction, whose IllegalArgumentException
     * for a code with no action gives 0.
     */
    private int maskOf(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM5:
                return 128;
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_STAR:
                return 1024;
            case KEY_POUND:
                return 2048;
            case -6:
                return 4096;
            case -7:
                return 8192;
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 16384;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    public static void setState(byte s) {
        state = s;
        stateTicks = 0;
        switch (s) {
            case 2:
                // The current screen is popped first, so the title screen replaces it rather than
                // stacking over it.
                ScreenManager.popScreen();
                ScreenManager.pushScreen(1);
                playMusic(3);
                break;
            case 3:
                loadProgress = 0;
                SoundManager.stopMusic();
                ScreenManager.pushScreen(4);
                break;
            case 4:
                // Play starts on the world, with no menu taking the keys.
                PlayerCharacter.current.menuOpen = false;
                ScreenManager.pushScreen(5);
                playMusic(1);
                break;
            case 5:
                playMusic(6);
                break;
        }
    }

    private static void playMusic(int track) {
        SoundManager.stopMusic();
        SoundManager.playMusic(track, true);
    }

    /**
     * One step of loading per frame, a quarter of the bar each; then the arc wipe opens on play.
     */
    private static void loadStep() {
        try {
            switch (loadProgress) {
                case 0:
                    if (animations == null) {
                        loadAnimations();
                    }
                    break;
                case 25:
                    levelData = GameUtil.openResource("stage" + levelId + ".bin");
                    spriteCount = levelData.readShort();
                    // The sprite slots are allocated from the count read first, and the old map is
                    // released before the new one replaces it.
                    TileMap.sprites = new Sprite[spriteCount];
                    if (currentMap != null) {
                        currentMap.release();
                    }
                    currentMap = TileMap.load(levelData.readShort());
                    break;
                case 50:
                    buildEntities();
                    break;
                case 75:
                    startLevel();
                    break;
            }
        } catch (IOException e) {
            // A failed step is only printed; loading still moves on and reaches play.
            e.printStackTrace();
        }
        loadProgress += 25;
        // loadProgress runs 0, 25, 50, 75, 100; the call at 100 does no work and raises it to 125,
        // which ends loading.
        if (loadProgress > 100) {
            ScreenManager.popScreen();
            GameUtil.setArcMode((byte) -1);
            setState((byte) 4);
        }
    }

    /**
     * anim.bin: the image all animations cut their frames from (an int byte count and the PNG),
     * a short count, then per slot a presence boolean and the animation. Slot 70 holds the
     * effects, 71 the item icons.
     */
    private static void loadAnimations() throws IOException {
        DataInputStream in = GameUtil.openResource("anim.bin");
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        // All slots share this one image; only their frame rects differ.
        Image image = Image.createImage(png, 0, png.length);
        animations = new Animation[in.readShort()];
        for (int i = 0; i < animations.length; i++) {
            if (in.readBoolean()) {
                animations[i] = Animation.load(in, image);
            }
        }
        in.close();
        effectTable = animations[70];
    }

    /**
     * stage<n>.bin after its sprite count and map id: a short entity count, then per entity its
     * record (a short length and the shorts; [1] picks the class: 0 PlayerCharacter, 1 Player2,
     * 2 Bullet, 3 Stage, 4 Camera, 5 a background strip for ScrollEffect), then the dialogues
     * (a short count, then per dialogue a short line count and the lines, the first the speaker's
     * name).
     */
    private static void buildEntities() throws IOException {
        // Effects, the turn and the talker are cleared first, so none of them carries over from
        // the previous level.
        ScrollEffect.clearAll();
        Effect2.clearAll();
        turn = -1;
        talker = null;
        entities = new Entity[levelData.readShort()];
        for (int i = 0; i < entities.length; i++) {
            short[] record = new short[levelData.readShort()];
            for (int j = 0; j < record.length; j++) {
                record[j] = levelData.readShort();
            }
            Entity e;
            switch (record[1]) {
                case 0:
                    e = new PlayerCharacter();
                    break;
                case 1:
                    e = new Player2();
                    break;
                case 2:
                    e = new Bullet();
                    break;
                case 3:
                    e = new Stage();
                    break;
                case 4:
                    e = new Camera();
                    break;
                default:
                    // A background strip gets no entity, so its slot in entities stays null; every
                    // loop over entities checks for null.
                    ScrollEffect.register(record);
                    continue;
            }
            e.constants = record;
            // Copies the record into values in phase 0 before initialize runs, so initialize sees
            // a live record.
            e.reset((short) 0);
            // Marks the hero; when several records have [17] equal to 1, the last one read is the
            // hero.
            if (e instanceof PlayerCharacter && record[17] == 1) {
                PlayerCharacter.current = (PlayerCharacter) e;
            }
            e.initialize();
            entities[i] = e;
        }
        dialogues = new String[levelData.readShort()][];
        for (int i = 0; i < dialogues.length; i++) {
            dialogues[i] = new String[levelData.readShort()];
            for (int j = 0; j < dialogues[i].length; j++) {
                dialogues[i][j] = levelData.readUTF();
            }
        }
        levelData.close();
    }

    /**
     * Puts a continued game's hero and quests in place and points the first camera at the hero.
     */
    private static void startLevel() throws IOException {
        PlayerCharacter hero = PlayerCharacter.current;
        if (savedGame != null) {
            // Reads in the order saveGame wrote: hero, quest count, then each quest id.
            hero.load(savedGame);
            quests.removeAllElements();
            for (int i = savedGame.readShort(); i > 0; i--) {
                quests.addElement(new int[] {savedGame.readShort()});
            }
            // Cleared so that the next level loaded does not read the save again.
            savedGame = null;
        }
        focusTarget = hero;
        ScreenManager.setPlayer(hero);
        // Only the first camera in entity order is made current, and it moves the view at once.
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] instanceof Camera) {
                Camera.setTarget((Camera) entities[i], false);
                break;
            }
        }
    }

    private static void play() {
        PlayerCharacter hero = PlayerCharacter.current;
        // While a menu is open, ScreenManager takes the frame and the world waits.
        if (hero.menuOpen) {
            ScreenManager.updateScreen();
            return;
        }
        if (talker != null) {
            // lines[0] is the speaker's name, so a dialogue of n lines speaks n - 1. Example: 4
            // lines give talkLine 0, 1, 2, and the press that raises it to 3 ends the talk.
            if (Input.isPressed(20608) && ++talkLine >= dialogues[talker.constants[18]].length - 1) {
                // A person of kind 3 gives the quest in [19] when the talk ends; giveQuest skips
                // one the hero already has.
                if (talker.values[17] == 3) {
                    giveQuest(talker.constants[19]);
                }
                talker = null;
            }
            return;
        }
        if (Input.isPressed(4096 | 8192)) {
            hero.menuOpen = true;
            // The left soft key opens screen 2, the right one screen 3.
            ScreenManager.pushScreen(Input.isPressed(4096) ? 2 : 3);
            return;
        }
        // Fire or key 5 starts a talk only while the hero is in phase 0.
        if (Input.isPressed(16512) && hero.values[3] == 0) {
            Player2 npc = findTalker(hero);
            if (npc != null) {
                talkTo(hero, npc);
                return;
            }
        }
        // The hero reads its keys before the entities are updated, the hero included when its flag
        // 8 is set.
        hero.handleInput();
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] != null && entities[i].hasFlag(8)) {
                entities[i].update();
            }
        }
        if (resourceShort) {
            resourceShort = false;
            // The notice is added once per frame in which the flag was raised; clearing it stops
            // it repeating.
            Effect.add("内力不足", hero.values[8], hero.values[9] - 60);
        }
        // Defeat once the hero has the gone flag.
        if (hero.hasFlag(256)) {
            setState((byte) 5);
        }
    }

    /**
     * A person (kind 3 and up) the hero faces, close enough to talk to.
     */
    private static Player2 findTalker(PlayerCharacter hero) {
        for (int i = 0; i < entities.length; i++) {
            Entity e = entities[i];
            if (e instanceof Player2 && e.values[17] >= 3 && e.hasFlag(16)) {
                int dx = e.values[8] - hero.values[8];
                // The person must be within 40 pixels across and 16 up or down, on the side the
                // hero faces. Example: hero at x 100 facing left, person at x 70: dx is -30,
                // negative, so it matches.
                if (Math.abs(dx) <= 40 && Math.abs(e.values[9] - hero.values[9]) <= 16 && (dx < 0) == (hero.facingDir == 0)) {
                    return (Player2) e;
                }
            }
        }
        return null;
    }

    private static void talkTo(PlayerCharacter hero, Player2 npc) {
        // Kinds 4 and 5 open a shop or screen 12 instead of talking; kind 6 saves and then talks;
        // other kinds only talk.
        switch (npc.values[17]) {
            case 4:
                shopId = npc.constants[19];
                hero.menuOpen = true;
                ScreenManager.pushScreen(11);
                return;
            case 5:
                hero.menuOpen = true;
                ScreenManager.pushScreen(12);
                return;
            case 6:
                saveGame();
                break;
        }
        talker = npc;
        talkLine = 0;
    }

    private static void giveQuest(int id) {
        for (int i = 0; i < quests.size(); i++) {
            if (((int[]) quests.elementAt(i))[0] == id) {
                return;
            }
        }
        quests.addElement(new int[] {id});
    }

    private static void drawTalk(Graphics g) {
        String[] lines = dialogues[talker.constants[18]];
        ScreenManager.drawPanel(g, 524288, talker.values[6], true);
        int[] name = ScreenManager.getPanelLayout()[0];
        SaveStateFactory.drawString(g, lines[0], name[1], name[2], 20, 0xFFFF80);
        g.setColor(0xFFFFFF);
        // talkLine + 1 skips the speaker's name in lines[0].
        ScreenManager.drawWrappedTextInRect(g, lines[talkLine + 1], 0, ScreenManager.getLayoutRect(524288, 1), 20);
        ScreenManager.drawPressContinue(g);
    }

    private static void drawWorld(Graphics g) {
        int dx = 0;
        int dy = 0;
        if (System.currentTimeMillis() < effectEnd) {
            // Example: a shake size of 10 moves the view by up to 5 pixels each way, a new offset
            // every frame.
            dx = GameUtil.randomRange(-shakeSize, shakeSize) / 2;
            dy = GameUtil.randomRange(-shakeSize, shakeSize) / 2;
        }
        g.translate(dx, dy);
        fillScreen(g, 0x8CC8F0);
        ScrollEffect.drawGroup(g, 0);
        // The queue is emptied before this frame's entities and effects are added; the map itself
        // is drawn directly, below them.
        DrawQueue.reset();
        currentMap.draw(g, Camera.getX(), Camera.getY());
        for (int i = 0; i < entities.length; i++) {
            Entity e = entities[i];
            if (e != null && e.hasFlag(16)) {
                DrawQueue.add(e.getId(), (byte) 0, e.values[8], e.values[9], (short) 1);
            }
        }
        Effect2.queueAll();
        Effect.queueAll();
        DrawQueue.drawAll(g);
        ScrollEffect.drawGroup(g, 1);
        // The shake is undone here, so screens and panels painted after the world do not shake.
        g.translate(-dx, -dy);
    }

    /**
     * Saves the level, the hero (with the bag's save state) and the quests.
     */
    private static void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(levelId);
            PlayerCharacter.current.save(out);
            out.writeShort(quests.size());
            for (int i = 0; i < quests.size(); i++) {
                out.writeShort(((int[]) quests.elementAt(i))[0]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            // A new store's first record gets id 1, so later saves overwrite record 1 and the
            // store never holds more than one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
            hasSave = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadRecord(String name, int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // On failure savedRecord keeps whatever it held before.
            savedRecord = store.getRecord(id);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the level from the record that loadRecord fetched; the rest is put in place once the
     * level is loaded.
     */
    public static void loadGame() {
        try {
            savedGame = new DataInputStream(new ByteArrayInputStream(savedRecord));
            levelId = savedGame.readShort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearSave() {
        try {
            // Deletes the whole store; the next save creates it again and adds record 1.
            RecordStore.deleteRecordStore(SAVE_STORE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        hasSave = false;
    }

    /**
     * A new game on the level given: no quests, no skill progress.
     */
    public static void resetGame(int level) {
        levelId = level;
        savedGame = null;
        quests.removeAllElements();
        ScreenManager.skillGroup = 0;
        // Clears the ten skill slots.
        for (int i = 0; i < 10; i++) {
            ScreenManager.skillLevels[i] = 0;
            ScreenManager.skillUnlocked[i] = 0;
        }
    }

    public static Entity getEntity(int id) {
        // ids are indexes into entities; any id out of range, such as -1, gives null.
        return id >= 0 && id < entities.length ? entities[id] : null;
    }

    /**
     * Puts the hero at a point of the map.
     */
    public static void setPosition(int x, int y) {
        // Coordinates are cast to short, like the rest of the record.
        PlayerCharacter.current.values[8] = (short) x;
        PlayerCharacter.current.values[9] = (short) y;
    }

    public static void fillScreen(Graphics g, int rgb) {
        g.setColor(rgb);
        g.fillRect(0, 0, 240, 320);
    }

    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * The standing frame of an animation set as a speaker's portrait, its bottom centre at x, y.
     */
    public static void drawPortrait(Graphics g, int id, int x, int y) {
        // Frame 0 of action 0.
        animations[id].draw(g, 0, 0, x, y, false);
    }

    /**
     * Shakes the view by up to half of size pixels and tints it with rgb for ms milliseconds.
     */
    public static void playEffect(int size, int ms, int rgb) {
        // drawWorld and paint both test effectEnd, so the shake and the tint end together; a new
        // call replaces the one under way.
        shakeSize = size;
        flashColor = rgb;
        effectEnd = System.currentTimeMillis() + ms;
    }

    /**
     * Slows the frames by factor for ms milliseconds; (0, 0) ends a slow-down.
     */
    public static void startTimer(int factor, int ms) {
        // A factor below 1 is raised to 1; run compares each frame's start with slowEnd.
        slowFactor = Math.max(1, factor);
        slowEnd = System.currentTimeMillis() + ms;
    }

    /**
     * Frees the turn, so the next enemy in reach may attack.
     */
    public static void nextTurn() {
        turn = -1;
    }
}
