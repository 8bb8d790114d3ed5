/*
 * Drives the in-game menus after Phone.newGame: the system menu on the left soft key, and the game
 * menu on the right soft key. The game menu's five entries include status at 0, the bag at 2,
 * skills at 3 and quests at 4. Checks use painted text, the digit glyphs Phone collects, single
 * pixels, and fields of the hero and Inventory. Two tests change tables the game reads: one
 * through reflection, and one through ItemInfo.load on a stream built in the test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenusTest {
    /**
     * Opens the game menu, moves right entry times from the first entry, opens that entry and
     * gives it two frames to paint.
     */
    private static void openGameMenuEntry(int entry) {
        Phone.keys(Phone.RIGHT_SOFT);
        for (int i = 0; i < entry; i++) {
            Phone.keys(Phone.RIGHT);
        }
        Phone.keys(Phone.FIRE);
        Phone.frames(2);
    }

    // On the bag's selected item: open its list and run action n (0 use, 1 '*', 2 '#', 3 sell, 4 drop).
    private static void act(int n) {
        // FIRE opens the action list for the selected item; four UP presses move its cursor up
        // before n DOWN presses pick action n.
        Phone.keys(Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
        for (int i = 0; i < n; i++) {
            Phone.keys(Phone.DOWN);
        }
        Phone.keys(Phone.FIRE);
    }

    private static boolean inBag(int id) {
        return Inventory.find(id) != null;
    }

    @Test
    public void systemMenuContinuesHelpsTogglesSoundAndGoesBackToTheMainMenu() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        // Three UP presses and fire in the system menu pick the entry that returns to play.
        Phone.keys(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertFalse(hero.menuOpen);
        // One DOWN is help. After help closes, the next DOWN is sound, and the one after that
        // returns to the main menu, which asks first.
        Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.shows("移动"));
        Phone.keys(Phone.RIGHT_SOFT);
        assertFalse(Phone.shows("移动"));
        boolean sound = SoundManager.isEnabled();
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(!sound, SoundManager.isEnabled());
        assertTrue(Phone.shows(sound ? "声音 关" : "声音 开"));
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.shows("确认返回主菜单吗？"));
        Phone.keys(Phone.FIRE);
        assertTrue(Phone.shows("新游戏"));
    }

    @Test
    public void gameMenuWalksItsFiveEntriesOpensOneAndReturnsToPlay() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        Phone.keys(Phone.RIGHT_SOFT);
        for (int i = 0; i < 5; i++) {
            // The highlight colour sits under entry i at x = 32 + 38·i, so entry 4 is at 184; five
            // RIGHT presses wrap it back to entry 0 at 32.
            assertEquals(0xF0A030, Phone.rgb(30 + i * 38 + 2, 142));
            Phone.keys(Phone.RIGHT);
        }
        assertEquals(0xF0A030, Phone.rgb(32, 142));
        Phone.keys(Phone.FIRE);
        Phone.frame();
        assertTrue(Phone.shows("状        态"));
        // The first RIGHT_SOFT closes the status screen and the second closes the menu.
        Phone.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertFalse(hero.menuOpen);
    }

    @Test
    public void statusShowsLevelHealthEnergyExperienceTheFourStatsAndBars() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        // Half health splits the health bar on row 214: red at x 70 and grey at x 170.
        hero.stats[2] = hero.stats[1] / 2;
        openGameMenuEntry(0);
        String health = hero.stats[2] + "/" + hero.stats[1];
        // A fresh hero is level 1 with energy 70/70 and experience 0/30.
        assertTrue(Phone.numbers().containsAll(java.util.Arrays.asList("1", health, "70/70", "0/30",
            "" + hero.stats[7], "" + hero.stats[6], "" + hero.stats[5], "" + hero.stats[8])));
        assertEquals(0xD03030, Phone.rgb(70, 214));
        assertEquals(0x404040, Phone.rgb(170, 214));
    }

    @Test
    public void equipmentTakesOffOrDropsThePieceInASlot() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        int attack = hero.stats[5];
        // Item 3, in the bag's first cell, is equipped by use and adds 20 to attack (stats[5]).
        Inventory.add(Item.get(3));
        openGameMenuEntry(2);
        act(0);
        assertEquals(3, hero.equipmentIds[0]);
        assertEquals(attack + 20, hero.stats[5]);
        // Dismisses the notice, leaves the bag, moves one entry right and opens it; the pixel at
        // (120, 62) is then checked.
        Phone.keys(Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE);
        Phone.frame();
        assertEquals(0xA0A0C0, Phone.rgb(120, 62));
        Phone.keys(Phone.FIRE);
        assertTrue(Phone.shows("卸下") && Phone.shows("丢弃"));
        // DOWN, DOWN, UP ends on 卸下: the piece returns to the bag and the 20 comes off attack, so
        // the option list stops at its last entry instead of wrapping.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.UP, Phone.FIRE);
        assertEquals(-1, hero.equipmentIds[0]);
        assertEquals(attack, hero.stats[5]);
        assertTrue(inBag(3));
        // Re-equips the piece and removes the bag copy, so the drop that follows (FIRE, DOWN,
        // FIRE, on 丢弃) leaves the piece nowhere.
        hero.equipItem(Inventory.getItems()[0]);
        Inventory.removeItem(3, 1);
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(-1, hero.equipmentIds[0]);
        assertFalse(inBag(3));
    }

    @Test
    public void bagUsesAPotionAndBindsItToStarWhichUsesItInPlay() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        Inventory.add(Item.get(0));
        Inventory.add(Item.get(0));
        // From 100 health each potion adds 200: 300 after using one from the bag, and 500 after
        // the star key uses the second.
        hero.stats[2] = 100;
        openGameMenuEntry(2);
        assertTrue(Phone.texts.stream().anyMatch(t -> t.startsWith("x2")));
        act(0);
        assertEquals(300, hero.stats[2]);
        assertTrue(Phone.shows("使用成功！"));
        Phone.keys(Phone.FIRE);
        act(1);
        // Binding to '*' stores the item. Using the last piece through the key clears the binding
        // and empties the stack.
        assertEquals(0, Inventory.starKeyItem.id);
        Phone.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.keys(Canvas.KEY_STAR);
        assertEquals(500, hero.stats[2]);
        assertNull(Inventory.starKeyItem);
        assertFalse(inBag(0));
    }

    @Test
    public void bagRefusesToUseAMaterialOrBindEquipmentAndSellsAndDrops() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        // Two pieces of material 8 make one stack; item 3 sits in the next cell, reached with
        // RIGHT.
        Inventory.add(Item.get(8));
        Inventory.add(Item.get(8));
        Inventory.add(Item.get(3));
        openGameMenuEntry(2);
        act(0);
        assertTrue(Phone.shows("无法使用！"));
        Phone.keys(Phone.FIRE, Phone.RIGHT);
        act(1);
        assertTrue(Phone.shows("无法设置为快捷键！"));
        assertNull(Inventory.starKeyItem);
        Phone.keys(Phone.FIRE, Phone.LEFT);
        int money = hero.stats[12];
        act(3);
        // Selling the stack of two pays half of attribute 13 for each piece.
        assertEquals(money + 2 * Item.get(8).getAttribute(13, 0) / 2, hero.stats[12]);
        assertFalse(inBag(8));
        // Once the stack is sold, the drop removes item 3.
        act(4);
        assertFalse(inBag(3));
    }

    @Test
    public void skillsOpenATierWithLevelBarsAndTheDescriptionBubble() throws Exception {
        Phone.newGame();
        // Level 5 in tier slot 1 shows as '5/10'. The description bubble appears after 20 frames
        // and follows the cursor to the next skill.
        ScreenManager.skillLevels[1] = 5;
        openGameMenuEntry(3);
        Phone.keys(Phone.FIRE);
        assertTrue(Phone.shows("旋风斩") && Phone.shows("身法"));
        assertTrue(Phone.numbers().contains("5/10"));
        Phone.frames(20);
        assertTrue(Phone.texts.stream().anyMatch(t -> t.startsWith("数字键1")));
        Phone.keys(Phone.DOWN);
        Phone.frames(20);
        assertTrue(Phone.texts.stream().anyMatch(t -> t.startsWith("闪避时")));
        // The bubble's columns are 2 + floor(sqrt(characters * 2 / 3)): 13 characters give 4.
        assertEquals(2, GameUtil.isqrt(13 * 2 / 3));
    }

    @Test
    public void questsListTheHerosQuestsWithTheirDescription() throws Exception {
        Phone.newGame();
        Game.quests.addElement(new int[] {1});
        openGameMenuEntry(4);
        assertTrue(Phone.shows("讨伐擂台恶徒"));
        assertTrue(Phone.texts.stream().anyMatch(t -> t.startsWith("老者")));
        // Two records, the last with id 0, and both quests taken.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout ItemInfo.load reads: a short count, then for each record an id byte, a zero
        // byte, four UTF strings and four zero bytes; the quest screen shows the first string as
        // the name.
        out.writeShort(2);
        for (int id = 1; id >= 0; id--) {
            out.write(new byte[] {(byte) id, 0});
            out.writeUTF("任务" + id);
            out.writeUTF("说明" + id);
            out.writeUTF("");
            out.writeUTF("");
            out.write(new byte[4]);
        }
        ItemInfo.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Game.quests.addElement(new int[] {0});
        // Closing the menu and reopening quests lists both quests by the names just loaded.
        Phone.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        openGameMenuEntry(4);
        assertTrue(Phone.shows("任务1") && Phone.shows("任务0"));
    }

    @Test
    public void aPassiveSkillAddsEachOfItsStatPairsToTheBonuses() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        // Skill's static properties table is private, so it is reached by reflection and edited
        // for skill 6 before that skill is equipped.
        Field field = Skill.class.getDeclaredField("properties");
        field.setAccessible(true);
        short[][][] properties = (short[][][]) field.get(null);
        properties[6][6] = new short[] {-1};
        // Row 4 holds pairs of stat and amount: stat 5 gains 10 and stat 6 gains 20, both added to
        // the hero's bonuses.
        properties[6][4] = new short[] {5, 10, 6, 20};
        int attack = hero.bonuses[5];
        int defence = hero.bonuses[6];
        hero.equipSkill(new Skill(6));
        assertEquals(attack + 10, hero.bonuses[5]);
        assertEquals(defence + 20, hero.bonuses[6]);
    }
}
