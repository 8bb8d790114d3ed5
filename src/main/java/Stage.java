/*
 * Runs an encounter: when the current player character triggers event 0, enter takes up to four
 * configured Player2 entities plus those in extras, resets them, moves to a configured position,
 * sets the camera target and starts an effect. Event 1 then polls those slots, respawning each
 * finished entity while its count lasts. Once all are finished together it releases them, sets the
 * second camera target, resets the phase and moves to a second position. initialize must run
 * before enter, which reads the stats it fills, and enter before event 1 or release, which use the
 * slots it builds.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class Stage extends Entity {
    /**
     * Indices 0 to 3 hold the entities named by stats[1], [3], [5] and [7], or null where an id
     * does not resolve to a Player2; later indices hold extras, and slotCounts keeps each slot's
     * remaining respawns.
     */
    private Player2[] slots;
    private byte[] slotCounts;
    /**
     * Entries are cast to Player2 in enter and get a respawn count of 0, so they finish after
     * their first round.
     */
    public Vector extras = new Vector();

    /**
     * Copies configured entity ids, their respawn counts and position pairs from constants into
     * the stats slots that enter and event 1 read.
     */
    public final void initialize() {
        this.stats = new int[15];
        this.stats[1] = this.constants[17];
        this.stats[3] = this.constants[19];
        this.stats[5] = this.constants[21];
        this.stats[7] = this.constants[23];
        this.stats[2] = this.constants[18];
        this.stats[4] = this.constants[20];
        this.stats[6] = this.constants[22];
        this.stats[8] = this.constants[24];
        this.stats[13] = this.constants[29];
        this.stats[14] = this.constants[30];
        // stats[9] and stats[10] name the Camera entities targeted on entering and on finishing;
        // stats[11..12] and stats[13..14] are the matching positions given to Game.setPosition.
        this.stats[9] = this.constants[25];
        this.stats[10] = this.constants[26];
        this.stats[11] = this.constants[27];
        this.stats[12] = this.constants[28];
        this.setPhase((short) 0);
    }

    public final short queryState(short a) {
        return 0;
    }

    public final boolean tick(short event) {
        switch (event) {
            default:
                return false;
            case 0:
                // Event 0 returns true whether or not the player triggered the stage.
                if (isTriggeredBy(PlayerCharacter.current)) {
                    enter();
                }
                return true;
            // Each slot whose entity has flag 256 set is reset and respawned while its count
            // lasts; the stage finishes only when every slot has the flag at once and none came
            // back.
            case 1:
                boolean allDone = true;
                for (int i = 0; i < slots.length; i++) {
                    if (slots[i] != null) {
                        if (!slots[i].hasFlag(256)) {
                            allDone = false;
                        } else if (slotCounts[i] > 0) {
                            slots[i].loadStats();
                            slots[i].setFlag(8);
                            slots[i].setFlag(16);
                            slots[i].clearFlag(128);
                            slots[i].clearFlag(256);
                            slotCounts[i]--;
                            allDone = false;
                        }
                    }
                }
                if (allDone) {
                    release();
                    Camera.setTarget((Camera) Game.getEntity(stats[10]), false);
                    setPhase((short) 0);
                    Game.setPosition(stats[13], stats[14]);
                }
                return true;
        }
    }

    public final byte getLevel(short a) {
        return 0;
    }

    public final void enter() {
        this.setFlag(8);
        this.setPhase((short) 1);
        // Both arrays are rebuilt on each enter, four fixed slots plus one per extra, so extras
        // must be filled before entering.
        slots = new Player2[(extras.size() + 4)];
        slotCounts = new byte[(extras.size() + 4)];
        // i runs 1, 3, 5, 7, mapping to slots 0 to 3 with the count from the next stat; for i = 5
        // the slot is 2 and its count is stats[6].
        for (int i = 1; i <= 8; i += 2) {
            if (Game.getEntity(stats[i]) != null && (Game.getEntity(stats[i]) instanceof Player2)) {
                Player2 slot = (Player2) Game.getEntity(stats[i]);
                slot.clearFlag(256);
                slot.setFlag(8);
                slot.setFlag(16);
                slot.stats[2] = slot.stats[1];
                slot.stats[4] = slot.stats[3];
                slots[(i - 1) / 2] = slot;
                slotCounts[(i - 1) / 2] = (byte) stats[i + 1];
            }
        }
        int slotIndex = 4;
        Enumeration e = extras.elements();
        while (e.hasMoreElements()) {
            Player2 extra = (Player2) e.nextElement();
            extra.clearFlag(256);
            extra.setFlag(8);
            extra.setFlag(16);
            extra.stats[2] = extra.stats[1];
            extra.stats[4] = extra.stats[3];
            slots[slotIndex] = extra;
            slotCounts[slotIndex] = 0;
            slotIndex++;
        }
        Game.setPosition(stats[11], stats[12]);
        Camera.setTarget((Camera) Game.getEntity(stats[9]), false);
        Effect2.startEffect(Game.focusTarget, (short) 7, (short) 120, (short) 160, (short) 100, 1, false);
    }

    /**
     * Releases each filled slot and clears flags 8 and 16; slots must have been built by enter
     * first.
     */
    public final void release() {
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] != null) {
                this.slots[i].release();
            }
        }
        this.clearFlag(8);
        this.clearFlag(16);
    }
}
