/*
 * Checks the main menu through Phone's frame-by-frame driver: the seven entries the arrow keys
 * walk, sound, help, about, exit, more games and continue. One test also has the MIDlet's own loop
 * paint the same pictures on the emulated device. Phone.start runs before each test, so each
 * begins on the first entry with no prompt open.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class MainMenuTest {
    @Before
    public void setUp() throws Exception {
        Phone.start();
    }

    /**
     * Counts RIGHT presses from 新游戏: 1 is continue, 2 more games, 3 sound, 4 help, 5 about and 6
     * exit.
     */
    private static void choose(int entry) {
        for (int i = 0; i < entry; i++) {
            Phone.keys(Phone.RIGHT);
        }
        Phone.keys(Phone.FIRE);
    }

    private static int[] pixels(BufferedImage picture) {
        // Reads the whole 240x320 frame, row by row, into one ARGB array of 240 ints per row.
        return picture.getRGB(0, 0, 240, 320, null, 0, 240);
    }

    // Waits up to two seconds for the phone's screen, painted by the MIDlet's own loop, to show
    // the picture.
    private static boolean screenShows(int[] picture) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            // The display image is null until the loop first paints; a match needs every pixel to
            // be equal.
            if (screen != null && Arrays.equals(picture, pixels((BufferedImage) screen.getImage()))) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void theMidletRunsTheLoopWhichPaintsTheMainMenuTakesKeysAndEndsWhenRunningStops() throws Exception {
        // Both pictures come from Phone's own frames: the menu as started, then the menu after one
        // RIGHT.
        int[] first = pixels(Phone.picture);
        Phone.keys(Phone.RIGHT);
        int[] second = pixels(Phone.picture);
        GameMIDlet midlet = new GameMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        // destroyed is a private field of MIDlet, read by reflection to see the loop end.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        midlet.startApp();
        try {
            assertTrue(screenShows(first));
            // The keys go straight to the game with no Phone frame, so only the MIDlet's loop can
            // paint the second picture.
            Phone.game.keyPressed(Phone.RIGHT);
            Phone.game.keyReleased(Phone.RIGHT);
            assertTrue(screenShows(second));
        } finally {
            // Clearing running in finally ends the loop even when an assertion fails; the code
            // then allows up to two seconds for destroyed to turn true.
            Game.running = false;
            for (int i = 0; i < 40 && !destroyed.getBoolean(midlet); i++) {
                Thread.sleep(50);
            }
        }
        assertTrue(destroyed.getBoolean(midlet));
    }

    @Test
    public void startsOnTheMainMenuAndTheArrowsWalkItsSevenEntries() {
        assertTrue(Phone.shows("新游戏"));
        // Seven RIGHT presses visit every entry and wrap back to 新游戏; UP from there steps back to
        // 退出.
        String[] entries = {"继续游戏", "更多游戏", "声音  关", "帮助", "关于", "退出", "新游戏"};
        for (String entry : entries) {
            Phone.keys(Phone.RIGHT);
            assertTrue(entry, Phone.shows(entry));
        }
        Phone.keys(Phone.UP);
        assertTrue(Phone.shows("退出"));
    }

    @Test
    public void soundTogglesAndItsLabelFollows() {
        boolean before = SoundManager.isEnabled();
        // Choosing sound flips the setting and its label; a second fire on the same entry flips
        // both back.
        choose(3);
        assertEquals(!before, SoundManager.isEnabled());
        assertTrue(Phone.shows(before ? "声音  关" : "声音  开"));
        Phone.keys(Phone.FIRE);
        assertEquals(before, SoundManager.isEnabled());
        assertTrue(Phone.shows(before ? "声音  开" : "声音  关"));
    }

    @Test
    public void helpScrollsUntilTheRightSoftKeyClosesIt() {
        choose(4);
        assertTrue(Phone.shows("帮助"));
        // The y at which 移动 is drawn falls over five frames, so the help text scrolls upward.
        int top = Phone.textY.get("移动");
        Phone.frames(5);
        assertTrue(Phone.textY.get("移动") < top);
        Phone.keys(Phone.RIGHT_SOFT);
        assertFalse(Phone.shows("移动"));
        assertTrue(Phone.shows("帮助"));
    }

    @Test
    public void aboutTurnsItsTwoPagesAndCloses() {
        // The centre pixel tells the screens apart: about's two pages differ there, UP returns to
        // the first page, and RIGHT_SOFT brings back the menu's own colour.
        int menu = Phone.rgb(120, 160);
        choose(5);
        int first = Phone.rgb(120, 160);
        Phone.keys(Phone.DOWN);
        int second = Phone.rgb(120, 160);
        assertNotEquals(first, second);
        Phone.keys(Phone.UP);
        assertEquals(first, Phone.rgb(120, 160));
        Phone.keys(Phone.RIGHT_SOFT);
        assertEquals(menu, Phone.rgb(120, 160));
    }

    @Test
    public void exitAsksThenShowsTheExitPromptWhichEndsTheGameOrOpensMoreGames() {
        choose(6);
        assertTrue(Phone.shows("是否退出游戏？"));
        // RIGHT_SOFT dismisses the question. FIRE asks again, and LEFT_SOFT confirms and brings up
        // the exit prompt.
        Phone.keys(Phone.RIGHT_SOFT);
        assertFalse(Phone.shows("是否退出游戏？"));
        Phone.keys(Phone.FIRE, Phone.LEFT_SOFT);
        assertTrue(Phone.shows("更多精彩游戏"));
        // From the exit prompt, LEFT_SOFT opens the portal notice. Closing that notice leaves the
        // game running, while RIGHT_SOFT on the exit prompt stops it.
        Phone.keys(Phone.LEFT_SOFT);
        assertTrue(Phone.shows("精彩游戏，敬请期待"));
        Phone.keys(Phone.RIGHT_SOFT);
        assertTrue(Game.running);
        Phone.keys(Phone.RIGHT_SOFT);
        assertFalse(Game.running);
    }

    @Test
    public void moreGamesOpensThePortalPrompt() {
        choose(2);
        assertTrue(Phone.shows("精彩游戏，敬请期待"));
        // Closing the portal notice returns to the menu with the dialog hidden.
        Phone.keys(Phone.RIGHT_SOFT);
        assertTrue(Phone.shows("更多游戏"));
        assertFalse(Dialog.visible);
    }

    @Test
    public void continueWithoutASaveSaysSo() {
        // Phone.start without keepSave has cleared any save, so continue finds none.
        choose(1);
        assertTrue(Phone.shows("没有有效的存档"));
        Phone.keys(Phone.RIGHT_SOFT);
        assertFalse(Phone.shows("没有有效的存档"));
    }
}
