/*
 * Drives fights through Phone, which advances the game one frame per call and keeps what each
 * frame paints. The tests then read the hero's and enemies' numbered stats, values and flags to
 * check hits, damage bubbles, skills, experience, the arena waves, defeat and detaching. Each test
 * starts with Phone.newGame. The two helpers stand the hero beside a unit and press fire, so no
 * test depends on walking or on where a unit has wandered.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CombatTest {
    // Puts the hero just left of the unit, on its line, facing it.
    private static void faceFromLeft(PlayerCharacter hero, Entity unit) {
        // 26 to the left on the horizontal value, on the same vertical value; direction 1 faces
        // right, toward the unit.
        hero.values[8] = (short) (unit.values[8] - 26);
        hero.values[9] = unit.values[9];
        hero.setDirection((short) 1);
    }

    // Attacks with fire a unit left with one point of health until it falls, then waits until it
    // is gone.
    private static void defeat(PlayerCharacter hero, Player2 enemy) {
        // Up to ten swings while the fallen flag 128 is unset. Each round first waits up to 60
        // frames for the hero's values[3] to return to 0, so the fire press can start a new
        // attack. It then sets the unit's health to 1 so that one hit is enough.
        for (int tries = 0; tries < 10 && !enemy.hasFlag(128); tries++) {
            for (int i = 0; i < 60 && hero.values[3] != 0; i++) {
                Phone.frame();
            }
            enemy.stats[2] = 1;
            faceFromLeft(hero, enemy);
            Phone.keys(Phone.FIRE);
            Phone.frames(4);
        }
        // Waits up to 60 frames for flag 256. The loop also ends if flag 128 clears, as when the
        // arena brings a wave's unit back instead of removing it.
        for (int i = 0; i < 60 && !enemy.hasFlag(256) && enemy.hasFlag(128); i++) {
            Phone.frame();
        }
    }

    @Test
    public void attacksBringAnEnemyDownWithItsDamageShownAndPayExperienceAndMoney() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        Player2 enemy = (Player2) Game.getEntity(8);
        enemy.constants[24] = 100;
        // The other field enemy, which may wander into the swings, is out of this fight.
        Game.getEntity(9).release();
        int money = hero.stats[12];
        boolean bubbleShown = false;
        // Up to 20 swings, each followed by ten frames. Each frame is scanned for a number in the
        // 10-wide bubble font that starts with '-'.
        for (int i = 0; i < 20 && !enemy.hasFlag(128); i++) {
            faceFromLeft(hero, enemy);
            Phone.keys(Phone.FIRE);
            for (int f = 0; f < 10; f++) {
                Phone.frame();
                bubbleShown |= Phone.numbers(10).stream().anyMatch(n -> n.startsWith("-"));
            }
        }
        assertTrue(bubbleShown);
        assertTrue(enemy.hasFlag(128));
        // The unit falls first (flag 128) and is marked gone (flag 256) only after 40 more frames.
        Phone.frames(40);
        assertTrue(enemy.hasFlag(256));
        // A defeat pays a fresh hero 20 experience and 50 money; the level test relies on the same
        // 20.
        assertEquals(20, hero.stats[10]);
        assertEquals(money + 50, hero.stats[12]);
        // The defeated unit also leaves item 8 in the bag.
        assertNotNull(Inventory.find(8));
        assertEquals(0xE0C020, Phone.rgb(41, 27));
    }

    @Test
    public void anEnemyInReachHitsTheHeroAndTheHealthBarFalls() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        Player2 enemy = (Player2) Game.getEntity(8);
        boolean bubbleShown = false;
        // An idle enemy wanders off at random: the hero keeps beside it until it strikes.
        for (int i = 0; i < 200 && hero.stats[2] == hero.stats[1]; i++) {
            faceFromLeft(hero, enemy);
            Phone.frame();
            bubbleShown |= Phone.numbers(10).stream().anyMatch(n -> n.startsWith("-"));
        }
        // Reaching here with health still full means 200 frames passed without a hit.
        assertTrue(hero.stats[2] < hero.stats[1]);
        // One more frame, since the bubble may first appear in the frame after the hit.
        Phone.frame();
        bubbleShown |= Phone.numbers(10).stream().anyMatch(n -> n.startsWith("-"));
        assertTrue(bubbleShown);
        assertEquals(0x404040, Phone.rgb(118, 7));
    }

    @Test
    public void skillOneCostsEnergyAndWithTooLittleTheNoticeShowsAndNothingStarts() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        Phone.keys(Canvas.KEY_NUM1);
        // On a fresh hero, skill one sets values[3] to 6 and values[7] to 4 and takes 20 energy,
        // from 70 to 50.
        assertEquals(6, hero.values[3]);
        assertEquals(4, hero.values[7]);
        assertEquals(50, hero.stats[4]);
        // With 19 energy, one short of that cost, the press starts nothing (values[3] stays 0) and
        // the energy is unchanged.
        hero.stats[4] = 19;
        // Twenty frames let the first skill run out, so the 0 checked below comes from the
        // refusal.
        Phone.frames(20);
        Phone.keys(Canvas.KEY_NUM1);
        assertEquals(0, hero.values[3]);
        assertEquals(19, hero.stats[4]);
        assertTrue(Phone.shows("内力不足"));
    }

    @Test
    public void theRisingStrikeLiftsTheHeroAndFiveInTheAirStartsTheAirCombo() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        int ground = hero.values[9];
        // Key 0 starts state 9. A smaller vertical value after three frames means the hero has
        // risen, since screen y grows downward.
        Phone.keys(Canvas.KEY_NUM0);
        assertEquals(9, hero.values[3]);
        Phone.frames(3);
        assertTrue(hero.values[9] < ground);
        int energy = hero.stats[4];
        // Fire while airborne switches to state 7, sets values[7] to 20 and costs 15 energy.
        Phone.keys(Phone.FIRE);
        Phone.frame();
        assertEquals(7, hero.values[3]);
        assertEquals(20, hero.values[7]);
        assertEquals(energy - 15, hero.stats[4]);
        // Up to 200 frames for the combo to end; the hero must then be back on the starting line.
        for (int i = 0; i < 200 && hero.values[3] != 0; i++) {
            Phone.frame();
        }
        assertEquals(0, hero.values[3]);
        assertEquals(ground, hero.values[9]);
    }

    @Test
    public void experienceRaisesTheLevelWithItsEffectAndTheStatusShowsTheNewStats() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        // 25 experience plus the 20 a defeat pays makes 45. Level 1 needs 30, so the hero reaches
        // level 2 with 15 left.
        hero.stats[10] = 25;
        defeat(hero, (Player2) Game.getEntity(8));
        assertEquals(2, hero.stats[9]);
        assertEquals(15, hero.stats[10]);
        // Opens the game menu's first entry, the status screen, and paints it.
        Phone.keys(Phone.RIGHT_SOFT, Phone.FIRE);
        Phone.frame();
        assertTrue(Phone.numbers().contains("2"));
        // One line ends in '/860' (100 + 60 + 700), and experience reads 15 out of the 60 needed
        // at level 2.
        assertTrue(Phone.numbers().stream().anyMatch(n -> n.endsWith("/" + (100 + 60 + 700))));
        assertTrue(Phone.numbers().contains("15/60"));
    }

    @Test
    public void theArenaBringsItsWavesBackWhileTheirCountsLastThenEndsAndRestoresTheView() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        Stage arena = (Stage) Game.getEntity(12);
        // Stepping to (780, 240) sets off the arena in one frame: its values[3] becomes 1, the
        // hero is moved to 870 and the camera to 840.
        hero.values[8] = 780;
        hero.values[9] = 240;
        Phone.frame();
        assertEquals(1, arena.values[3]);
        assertEquals(870, hero.values[8]);
        assertEquals(840, Camera.getX());
        // Entities 10 and 11 are the two waves, flagged 8 and 16.
        Player2 first = (Player2) Game.getEntity(10);
        Player2 second = (Player2) Game.getEntity(11);
        assertTrue(first.hasFlag(8) && second.hasFlag(16));
        // The first defeat of a wave brings it back (flag 8 kept, not gone), and the second
        // removes it, so each wave here lasts two rounds.
        defeat(hero, first);
        Phone.frame();
        assertTrue(first.hasFlag(8) && !first.hasFlag(256));
        defeat(hero, first);
        Phone.frame();
        assertTrue(first.hasFlag(256));
        defeat(hero, second);
        Phone.frame();
        defeat(hero, second);
        // Once both waves are spent, the arena's flag 8 clears. The hero is placed at 1120 and the
        // camera 120 to its left, at 1000.
        Phone.frames(2);
        assertFalse(arena.hasFlag(8));
        assertEquals(1120, hero.values[8]);
        assertEquals(1120 - 120, Camera.getX());
    }

    @Test
    public void losingAllHealthShowsTheDefeatThenTheMainMenu() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        Player2 enemy = (Player2) Game.getEntity(8);
        // One point of health so the enemy's next hit ends the fight. The hero is repositioned
        // only while alive, and the loop stops as soon as the defeat text shows.
        hero.stats[2] = 1;
        hero.stats[8] = 0;
        for (int i = 0; i < 300 && !Phone.shows("战斗失败"); i++) {
            if (hero.stats[2] > 0) {
                faceFromLeft(hero, enemy);
            }
            Phone.frame();
        }
        assertTrue(hero.hasFlag(256));
        assertTrue(Phone.shows("战斗失败"));
        // Fifty frames after the defeat text, the main menu's first entry shows.
        Phone.frames(50);
        assertTrue(Phone.shows("新游戏"));
    }

    @Test
    public void leavingWhatTheHeroIsAttachedToRestoresItsVariantAndSkills() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        Skill skill = hero.activeSkills[0];
        Entity owner = Game.getEntity(4);
        // Attaching sets the static variant to 1. Phase 25 and one frame detach the hero,
        // returning variant to 0 and slot 0 to the very same Skill object.
        hero.attachTo(owner, (byte) 1);
        assertEquals(1, PlayerCharacter.variant);
        hero.setPhase((short) 25);
        Phone.frame();
        assertEquals(0, PlayerCharacter.variant);
        assertSame(skill, hero.activeSkills[0]);
    }

    @Test
    public void damageIsAttackLessDefenceAndAtLeastOne() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        Player2 enemy = (Player2) Game.getEntity(8);
        Phone.keys(Phone.FIRE);
        // With attack (stats[5]) at 0 the hit still takes 1 from 60, the floor of one.
        hero.stats[7] = 0;
        hero.stats[5] = 0;
        enemy.stats[2] = 60;
        enemy.onEncounter(hero);
        assertEquals(59, enemy.stats[2]);
        // With attack 30 the damage falls in 20 to 29: 30 with a spread of 5 either way, less 5,
        // with the upper end excluded.
        hero.stats[5] = 30;
        enemy.stats[2] = 60;
        enemy.onEncounter(hero);
        int damage = 60 - enemy.stats[2];
        assertTrue(damage >= 30 - 5 - 5 && damage < 30 + 5 - 5);
    }

    @Test
    public void experienceTakesItsBonusCrossesLevelsAndStopsAtForty() throws Exception {
        PlayerCharacter hero = Phone.newGame();
        // 100 experience plus the bonus of 20 gives 120. Then 30 takes level 1 to 2 and 60 takes
        // level 2 to 3, leaving 30 at level 3.
        hero.stats[14] = 20;
        hero.addExperience(100);
        assertEquals(3, hero.stats[9]);
        assertEquals(120 - 30 - 60, hero.stats[10]);
        // At level 40, five more experience leaves the level at 40 and experience at 1200.
        Inventory.setLevel(hero, 40);
        hero.addExperience(5);
        assertEquals(40, hero.stats[9]);
        assertEquals(1200, hero.stats[10]);
    }
}
