/*
 * Drives the game through Phone in four JUnit scenarios: starting from the menu through loading,
 * walking while the view follows, stopping at blocked cells and the map's edge, and a double-tap
 * dash. Each reads the hero's position from values[8] and values[9] as x and y.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class WorldTest {
    @Test
    public void newGameLoadsWithABarAndATipThenShowsTheHeroAndTheHud() throws Exception {
        Phone.start();
        // get(null) works only because bgmPlayer is static; the menu's player is kept so its state
        // can be checked after FIRE leaves the menu.
        Field music = SoundManager.class.getDeclaredField("bgmPlayer");
        music.setAccessible(true);
        Player menuMusic = (Player) music.get(null);
        Phone.keys(Phone.FIRE);
        assertEquals(Player.CLOSED, menuMusic.getState());
        // Read before the first frame, so the next assertion shows that a single frame advances
        // it.
        int progress = Game.loadProgress;
        assertTrue(Phone.shows("载入中…"));
        assertTrue(Phone.texts.stream().anyMatch(t -> t.contains("小提示")));
        Phone.frame();
        assertTrue(Game.loadProgress > progress);
        // Eight frames in all end the loading; the arc is then still moving and settles within
        // fifteen more.
        Phone.frames(7);
        assertFalse(Phone.shows("载入中…"));
        assertFalse(GameUtil.isArcIdle());
        Phone.frames(15);
        assertTrue(GameUtil.isArcIdle());
        PlayerCharacter hero = PlayerCharacter.current;
        // The pixel 10 above the hero's point on screen must be CAST's first colour. The two fixed
        // pixels fall inside the HUD's rects (40,5,80,6) and (40,15,80,6), drawn in UI colours 3
        // and 4.
        assertEquals(0x3050C0, Phone.rgb(hero.values[8] - Camera.getX(), hero.values[9] - Camera.getY() - 10));
        assertEquals(0xD03030, Phone.rgb(41, 7));
        assertEquals(0x3060D0, Phone.rgb(41, 17));
    }

    @Test
    public void arrowsWalkTheHeroAndTheViewFollows() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        // A strip following the view with a step of 0 is drawn while the view moves.
        short[] strip = new short[23];
        strip[6] = 7;
        strip[16] = 2;
        strip[19] = 100;
        ScrollEffect.register(strip);
        int x = hero.values[8];
        Phone.hold(Phone.RIGHT, 30);
        assertTrue(hero.values[8] > x + 80);
        // The view keeps the hero 120 pixels from its left edge, half the 240-pixel screen.
        assertEquals(hero.values[8] - 120, Camera.getX());
        x = hero.values[8];
        Phone.hold(Phone.LEFT, 10);
        assertTrue(hero.values[8] < x);
        int y = hero.values[9];
        Phone.hold(Phone.UP, 6);
        assertTrue(hero.values[9] < y);
        y = hero.values[9];
        Phone.hold(Phone.DOWN, 6);
        assertTrue(hero.values[9] > y);
    }

    @Test
    public void blockedCellsAndTheMapsEdgeStopTheHero() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        Phone.hold(Phone.UP, 60);
        assertTrue(hero.values[9] >= 128 && hero.values[9] < 132);
        assertEquals(3, Game.currentMap.getTerrainAt(hero.values[8], hero.values[9] - 4));
        Phone.hold(Phone.LEFT, 40);
        // x - 4 lies off the map's left edge, which getTerrainAt must report as 3, the same as the
        // blocked cell above.
        assertTrue(hero.values[8] >= 0 && hero.values[8] < 4);
        assertEquals(3, Game.currentMap.getTerrainAt(hero.values[8] - 4, hero.values[9]));
    }

    @Test
    public void aDoubleTapDashes() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        Phone.keys(Phone.RIGHT, Phone.RIGHT);
        // Two RIGHT presses put the hero in state 4, after which a single frame moves it 8 pixels.
        assertEquals(4, hero.values[3]);
        int x = hero.values[8];
        Phone.frame();
        assertEquals(x + 8, hero.values[8]);
    }
}
