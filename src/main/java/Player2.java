/**
 * A character of the level other than the hero. [17] is its kind: 2 an enemy, 3 someone who talks
 * and gives a quest, 4 a shopkeeper, 5 a refiner, 6 a save point. Enemies read [18] health, [19]
 * attack, [20] defence, [21] experience, [22] money, [23] the item they may drop, [24] its chance
 * in percent, [25] how far they see; the others [18] their dialogue and [19] their quest or shop.
 * An enemy stands or wanders until it sees the hero, comes at it, and attacks in reach when it
 * holds the turn (Game.turn), one attacker at a time.
 */
public class Player2 extends Unit {
    public void initialize() {
        loadStats();
    }

    /**
     * Back to its place and its full health.
     */
    public final void loadStats() {
        reset((short) 0);
        stats = new int[16];
        stats[1] = constants[18];
        stats[2] = constants[18];
        stats[5] = constants[19];
        stats[6] = constants[20];
        target = PlayerCharacter.current;
    }

    public boolean tick(short phase) {
        // The action's drift goes along values[15]: sideways drift for directions 0 and 1,
        // vertical for 2 and 3; a negative drift moves the opposite way.
        int drift = values[15] < 2 ? pendingDx : pendingDy;
        if (drift != 0) {
            moveBy(drift > 0 ? values[15] : (short) Entity.opposite(values[15]), Math.abs(drift));
        }
        refreshEffects();
        switch (phase) {
            case 0:
                if (seesTarget()) {
                    setPhase((short) 3);
                    scheduleAction((short) 2, facingDir);
                } else {
                    chooseIdle();
                }
                return true;
            case 3:
                if (!seesTarget()) {
                    setPhase((short) 0);
                    scheduleAction((short) 0, facingDir);
                    return true;
                }
                moveTowardTarget();
                // In reach: within [12] sideways, the width of its attack strip, and [11] up or
                // down, the depth of its bounds.
                if (Math.abs(target.values[8] - values[8]) <= values[12] && Math.abs(target.values[9] - values[9]) <= values[11]) {
                    values[15] = facingDir;
                    // A turn below zero means no one attacks; taking it makes this enemy the only
                    // attacker until it passes the turn in phase 6 or on being hit.
                    if (Game.turn < 0) {
                        Game.turn = getId();
                        setPhase((short) 6);
                        scheduleAction((short) 3, facingDir);
                    } else if (values[7] != 0) {
                        scheduleAction((short) 0, facingDir);
                    }
                } else if (values[7] != 2) {
                    scheduleAction((short) 2, facingDir);
                }
                return true;
            case 6:
                if (canAct()) {
                    // The attack has played through: the turn passes on and it stands 15 ticks
                    // before looking again.
                    Game.nextTurn();
                    waitFor(15, (short) 0);
                }
                return true;
            case 13:
                if (canAct()) {
                    setPhase((short) 0);
                    scheduleAction((short) 0, facingDir);
                }
                return true;
            case 14:
                tickTimers();
                // Phase 14 lasts while the up-and-down drift is above zero; tickTimers lowers it
                // by one each tick.
                if (pendingDy <= 0) {
                    setPhase((short) 15);
                    scheduleAction((short) 9, facingDir);
                }
                return true;
            case 15:
                if (canAct()) {
                    // Flag 128 is set in onEncounter at no health; such an enemy goes to phase 18
                    // and is released instead of standing up.
                    if (hasFlag(128)) {
                        setPhase((short) 18);
                        scheduleAction((short) 13, facingDir);
                    } else {
                        setPhase((short) 0);
                        scheduleAction((short) 0, facingDir);
                    }
                }
                return true;
            case 18:
                if (canAct()) {
                    setFlag(256);
                    release();
                }
                return true;
            case 20:
                countdown();
                return true;
        }
        return false;
    }

    private boolean seesTarget() {
        // Range is a square of [25] on both axes, not a circle; a hero with flag 128 or without
        // flag 8 is never seen.
        return target != null && target.hasFlag(8) && !target.hasFlag(128)
                && Math.abs(target.values[8] - values[8]) < constants[25]
                && Math.abs(target.values[9] - values[9]) < constants[25];
    }

    /**
     * Stands or walks a few steps in a random direction, then looks again.
     */
    protected void chooseIdle() {
        values[15] = (short) GameUtil.randomBelow(4);
        // Left and right also turn it; up and down walk while keeping its facing.
        if (values[15] < 2) {
            facingDir = values[15];
        }
        // Waits at least 10 ticks, walking half the time, until countdown sends it back to phase 0
        // to look again.
        waitFor(10 + GameUtil.randomBelow(20), (short) (GameUtil.chance(50) ? 2 : 0));
    }

    /**
     * Takes the attacker's attack less its defence, at least 1; staggers or falls by the attack's
     * outcome, or at no health goes down and pays the hero its experience, money and, by chance,
     * its item.
     */
    protected void onEncounter(Unit other) {
        // Being hit ends its own attack turn, so another enemy may take it.
        if (Game.turn == getId()) {
            Game.nextTurn();
        }
        // Attack rolled to 9 against defence 10 gives -1, raised to 1: every hit costs at least
        // one health.
        int damage = other.jitterSpeed() - getDefense();
        if (damage <= 0) {
            damage = 1;
        }
        adjustHealth(-damage);
        addBubble(-damage, null);
        // Turns to face the attacker.
        facingDir = (short) (other.values[8] < values[8] ? 0 : 1);
        values[15] = facingDir;
        // At zero health flag 128 empties its bounds so it is not hit again, and the hero is paid
        // once.
        if (stats[2] <= 0) {
            setFlag(128);
            setPhase((short) 14);
            scheduleAction((short) 8, facingDir);
            PlayerCharacter hero = PlayerCharacter.current;
            hero.addExperience(constants[21]);
            hero.stats[12] += constants[22];
            // The dropped item goes into the bag and also rises as an icon 40 pixels above the
            // enemy.
            if (GameUtil.chance(constants[24])) {
                Inventory.add(Item.get(constants[23]));
                Mover.add(constants[23], values[8], values[9] - 40);
            }
            return;
        }
        // Outcome 0 leaves its current action playing.
        switch (other.getOutcome()) {
            case 1:
                setPhase((short) 13);
                scheduleAction((short) 6, facingDir);
                break;
            case 2:
                setPhase((short) 13);
                scheduleAction((short) 7, facingDir);
                break;
            case 3:
                setPhase((short) 14);
                scheduleAction((short) 8, facingDir);
                break;
        }
    }

    /**
     * Its attack frame (channel 0, effect 1) hits the hero in reach.
     */
    protected void applyEffect(byte channel, byte type) {
        // Only channel 0, effect 1 frames strike; the hero gets the hit effect, then takes the
        // damage.
        if (channel == 0 && type == 1 && target.isTargetVisible(this)) {
            target.sprite = new Effect2(Game.effectTable, (short) 0, 1, false);
            target.onEncounter(this);
        }
    }

    /**
     * A wanderer that walks into a wall picks another way.
     */
    protected void transitionTo(byte type, byte arg) {
        // Only a wanderer waiting in phase 20 turns away; a blocked chase keeps pushing toward the
        // hero.
        if (type == 2 && values[3] == 20) {
            chooseIdle();
        }
    }
}
