/*
 * Covers the people the hero talks to: the elder who gives quest 1, the shop, the refiner and
 * entity 7, which saves. It also covers continuing from that save after a restart, starting a new
 * game over a save, and saving the hero to a stream and loading it into a fresh object. talkTo
 * stands the hero beside a person and presses fire instead of walking. fill and refine drive the
 * refining screen's four slots by fixed key paths.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class PeopleTest {
    // Walks nowhere: stands the hero just left of a person, facing it, and presses fire.
    private static void talkTo(PlayerCharacter hero, int id) {
        Entity person = Game.getEntity(id);
        // 30 to the left on the same line, facing right; the extra frame paints whatever the talk
        // opened.
        hero.values[8] = (short) (person.values[8] - 30);
        hero.values[9] = person.values[9];
        hero.setDirection((short) 1);
        Phone.keys(Phone.FIRE);
        Phone.frame();
    }

    // On the refining screen: from the top slot, go to slot n (0 up, 1 left, 2 right, 3 down) and
    // put the bag's item at cell c there.
    private static void fill(int slot, int cell) {
        // Each path leads from the top slot to slot n, and back[n] reverses it so the next call
        // starts at the top again. The RIGHT presses count bag cells from the first.
        int[][] path = {{}, {Phone.DOWN, Phone.LEFT}, {Phone.DOWN, Phone.RIGHT}, {Phone.DOWN, Phone.DOWN}};
        Phone.keys(path[slot]);
        Phone.keys(Phone.FIRE);
        Phone.frame();
        for (int i = 0; i < cell; i++) {
            Phone.keys(Phone.RIGHT);
        }
        Phone.keys(Phone.FIRE);
        int[][] back = {{}, {Phone.RIGHT, Phone.UP}, {Phone.LEFT, Phone.UP}, {Phone.UP, Phone.UP}};
        Phone.keys(back[slot]);
    }

    private static void refine() {
        // From the top slot, DOWN, DOWN, RIGHT reaches the refine command.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        Phone.frame();
    }

    @Test
    public void theElderTalksThenGivesAQuestThatTheQuestScreenLists() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        talkTo(hero, 4);
        assertTrue(Phone.shows("老者"));
        assertTrue(Phone.shows("年轻人，你终于来了。"));
        // Two pages of talk give no quest yet; the third FIRE closes the talk and adds quest 1.
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertTrue(Game.quests.isEmpty());
        Phone.keys(Phone.FIRE);
        assertFalse(Phone.shows("老者"));
        assertEquals(1, ((int[]) Game.quests.elementAt(0))[0]);
        // LEFT from the game menu's first entry wraps to the last, quests.
        Phone.keys(Phone.RIGHT_SOFT, Phone.LEFT, Phone.FIRE);
        Phone.frames(2);
        assertTrue(Phone.shows("讨伐擂台恶徒"));
    }

    @Test
    public void theShopSellsWhileTheMoneyLasts() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        talkTo(hero, 5);
        assertTrue(Phone.shows("商        店"));
        Phone.keys(Phone.FIRE);
        assertTrue(Phone.shows("确定购买小还丹？"));
        // Buying the potion leaves 1150. Item 3 then costs 600 and leaves 550, so a second item 3
        // is refused and the money stays the same.
        Phone.keys(Phone.FIRE);
        assertEquals(1150, hero.stats[12]);
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(550, hero.stats[12]);
        assertNotNull(Inventory.find(0));
        assertNotNull(Inventory.find(3));
        Phone.keys(Phone.FIRE, Phone.FIRE);
        assertTrue(Phone.shows("银两不足！"));
        assertEquals(550, hero.stats[12]);
        // This path ends on the notice 没有装备, and closing it leaves the money at 550.
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertTrue(Phone.shows("没有装备"));
        Phone.keys(Phone.FIRE);
        assertEquals(550, hero.stats[12]);
        Phone.keys(Phone.RIGHT_SOFT);
        assertFalse(hero.menuOpen);
    }

    @Test
    public void theRefinerTurnsFourMatchingMaterialsIntoTheirProductAndRefusesOthers() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        // The recipe items are added first so they fill bag cells 0 to 3, with the potion after
        // them.
        int[] recipe = {8, 11, 10, 16};
        for (int id : recipe) {
            Inventory.add(Item.get(id));
        }
        Inventory.add(Item.get(0));
        talkTo(hero, 6);
        assertTrue(Phone.shows("炼  化  店"));
        Phone.keys(Phone.FIRE);
        Phone.frame();
        // This first attempt is refused with 不可炼化！.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.shows("不可炼化！"));
        Phone.keys(Phone.FIRE, Phone.RIGHT_SOFT);
        for (int slot = 0; slot < 4; slot++) {
            // Slot n gets bag cell n, so each recipe item goes to its own slot.
            fill(slot, slot);
        }
        refine();
        assertTrue(Phone.shows("炼化成功！"));
        assertNotNull(Inventory.find(19));
        assertNull(Inventory.find(8));
        // Success gives product 19, uses up material 8 and leaves 200 money.
        assertEquals(200, hero.stats[12]);
        Phone.keys(Phone.FIRE);
        for (int id : new int[] {9, 12, 13, 14}) {
            Inventory.add(Item.get(id));
        }
        for (int slot = 0; slot < 4; slot++) {
            // Cells 2 to 5 now go in; the refiner refuses them with 材料不足！ and takes no money.
            fill(slot, 2 + slot);
        }
        refine();
        assertTrue(Phone.shows("材料不足！"));
        assertEquals(200, hero.stats[12]);
    }

    @Test
    public void aSaveComesBackOnContinueAfterARestart() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        Inventory.add(Item.get(3));
        Game.quests.addElement(new int[] {1});
        // 40 experience at level 1 gives level 2 with 10 left, after the 30 that level 1 needs.
        hero.addExperience(40);
        talkTo(hero, 7);
        assertTrue(Phone.shows("进度已经保存。"));
        int x = hero.values[8];
        Phone.keys(Phone.FIRE);
        // Restarts keeping the record store, then continues (RIGHT, FIRE). The hero is a new
        // object, so it is read again from PlayerCharacter.current.
        Phone.start(true);
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        Phone.frames(8);
        hero = PlayerCharacter.current;
        assertEquals(x, hero.values[8]);
        assertEquals(2, hero.stats[9]);
        assertEquals(10, hero.stats[10]);
        assertNotNull(Inventory.find(3));
        assertEquals(1, ((int[]) Game.quests.elementAt(0))[0]);
    }

    @Test
    public void aNewGameOverASaveAsksThenStartsFreshAndTheSaveIsGone() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        talkTo(hero, 7);
        Phone.keys(Phone.FIRE);
        Phone.start(true);
        // On a new game the main menu asks to delete the save. Confirming starts fresh at x 60,
        // and a later continue finds no save.
        Phone.keys(Phone.FIRE);
        assertTrue(Phone.shows("是否删除存档"));
        Phone.keys(Phone.FIRE);
        Phone.frames(8);
        assertEquals(60, PlayerCharacter.current.values[8]);
        Phone.start(true);
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        assertTrue(Phone.shows("没有有效的存档"));
    }

    @Test
    public void theHeroSavedAndLoadedKeepsStatsSkillsEquipmentAndBag() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        hero.equipItem(Item.get(3));
        Inventory.add(Item.get(8));
        // The star binding is cleared and skill level 4 is set so the stream must carry them.
        Inventory.starKeyItem = null;
        ScreenManager.skillLevels[1] = 4;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        hero.save(new DataOutputStream(bytes));
        PlayerCharacter copy = new PlayerCharacter();
        // The bag and skill level are cleared after saving, so what load restores can only come
        // from the stream.
        Inventory.bag.removeAllElements();
        ScreenManager.skillLevels[1] = 0;
        copy.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(hero.stats, copy.stats);
        assertArrayEquals(hero.values, copy.values);
        assertArrayEquals(hero.equipmentIds, copy.equipmentIds);
        assertArrayEquals(hero.bonuses, copy.bonuses);
        assertEquals(2, copy.activeSkills[0].getSkillId());
        assertEquals(4, ScreenManager.skillLevels[1]);
        assertEquals(1, Inventory.find(8).count);
    }
}
