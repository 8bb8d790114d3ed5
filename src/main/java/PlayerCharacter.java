/*
 * Drives the player-controlled unit: input handling, phase transitions, combat, equipment, skills
 * and persistence. handleInput runs first and turns key state into a requested direction
 * (lastIndex) and an action code (actionType). tick then acts on those for the given event code,
 * moving the unit and choosing the next phase through setPhase and scheduleAction. Skills and
 * items change the bonuses array, and recomputeStats folds those bonuses into stats. The static
 * variant is shared with Inventory lookups and is switched by attachTo and restored later in tick.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class PlayerCharacter extends Unit {

	/**
	 * Copied into values[6] when the variant is 0, while altBaseLimit is used for variant 1, in
	 * both initialize and setVariant.
	 */
	public static short baseLimit;
	public static short altBaseLimit;
	public static PlayerCharacter current;
	/**
	 * When set, the outgoing attack in jitterSpeed becomes 10000 and the incoming defense in
	 * onEncounter becomes 2000.
	 */
	public static boolean invincible = false;
	/**
	 * Counts frames whose move value is 6. When it is 1, the next frame with a nonzero move
	 * displaces the unit and resets it. A move-6 frame therefore takes effect one frame late.
	 */
	private int comboCount = 0;
	private Skill selectedSkill;
	/**
	 * Variant held by attachTo so that event 25 in tick can restore it.
	 */
	private byte previousVariant;
	/**
	 * Action code from the latest handleInput call, or 0 for none; it is cleared on every
	 * handleInput call.
	 */
	private byte actionType;
	/**
	 * Direction requested by input (0 to 3); tick turns the unit when it differs from values[15].
	 */
	private short lastIndex;
	protected Skill primarySkill;
	protected Skill specialSkill;
	/**
	 * Six slots. Slots 0 to 2 feed activeSkills in variant 0 and slots 3 to 5 in variant 1.
	 */
	private Skill[] skillPresets = new Skill[6];
	/**
	 * Key 32 uses slot 0, key 64 uses slot 1, and the press in states 9 to 11 uses slot 2.
	 */
	protected Skill[] activeSkills = new Skill[3];
	private int stateIndex;
	/**
	 * Up to ten units struck by the last channel-0 effect 1; effect 6 reads this array and needs
	 * it to exist already.
	 */
	private Unit[] nearbyActors;
	/**
	 * Hits landed within a streak; tick clears the count once more than 2000 ms pass after
	 * lastHitTime.
	 */
	private int hitCount;
	private long lastHitTime;
	/**
	 * Effect 8 opens a press window, effect 10 arms the skip ahead (jumpReady), and effect 9
	 * closes the window.
	 */
	protected boolean inAction;
	private boolean actionDone;
	private boolean jumpReady;
	/**
	 * Four equipment slots holding item ids, with -1 meaning empty.
	 */
	public int[] equipmentIds;
	public static byte variant;
	/**
	 * Entity bound through attachTo; event 25 releases it and clears its engaged flag.
	 */
	private Entity owner;

	public final boolean tick(short event) {
		if (System.currentTimeMillis() - lastHitTime > 2000L) {
			hitCount = 0;
		}
		// Only the first press inside an open window counts, because actionDone blocks later ones.
		// If jumpReady is also set, the animation skips forward to the first frame at or after the
		// current one whose frame id is 9.
		if (inAction && Input.isPressed(16512) && !actionDone) {
			actionDone = true;
			if (jumpReady) {
				int target = -1;
				Entity.cachedAnimation = getAnimation();
				for (int i = frameState[0]; i < Entity.cachedAnimation.frameCounts[values[7]]; i++) {
					if (Entity.cachedAnimation.getFrame(values[7], i) == 9) {
						target = i;
						break;
					}
				}
				frameState[0] = (short) target;
				frameState[1] = 0;
			}
		}
		short direction = values[15];
		// Horizontal drift only applies in directions 0 and 1 and vertical drift only in 2 and 3; a
		// negative amount moves the opposite way by its absolute value.
		if (Math.abs(pendingDx) > 0 && (direction == 0 || direction == 1)) {
			facingDir = direction;
			if (pendingDx > 0) {
				moveBy(values[15], pendingDx);
			} else if (pendingDx < 0) {
				moveBy((short) Entity.opposite(values[15]), -pendingDx);
			}
		}
		if (Math.abs(pendingDy) > 0 && (direction == 2 || direction == 3)) {
			if (pendingDy > 0) {
				moveBy(values[15], pendingDy);
			} else if (pendingDy < 0) {
				moveBy((short) Entity.opposite(values[15]), -pendingDy);
			}
		}
		// Each animation frame may carry a displacement; state 13 reverses its sign.
		int move = getAnimation().getMove(values[7], frameState[0]);
		if (values[3] == 13) {
			move = -move;
		}
		// Example: on a move-6 frame comboCount becomes 1 without moving. A following frame with
		// move 4 then moves the unit 4 along facingDir and resets the count.
		if (move != 0 && comboCount == 1) {
			comboCount = 0;
			if (move > 0) {
				moveBy(facingDir, move);
			} else if (move < 0) {
				moveBy((short) Entity.opposite(facingDir), -move);
			}
		}
		if (move == 6) {
			comboCount++;
		}
		// Event 20 only counts down, so effects are not refreshed on it.
		if (event != 20) {
			refreshEffects();
		}
		// The cases that return nothing (11, 14 to 18) and any unlisted code leave the switch and
		// return false.
		switch (event) {
			case 0 -> {
				if (lastIndex != values[15]) {
					setDirection(lastIndex);
					scheduleAction((short) pendingAction, facingDir);
				}
				// In the idle event: 1 walks (phase 3) and 2 runs (phase 4). 3 uses the special
				// skill, 4 the primary skill, and 5 to 8 use active skills 1 to 4. setPhase runs
				// even when selectSkill finds an empty slot and returns false.
				switch (actionType) {
					case 1 -> {
						setPhase((short) 3);
						scheduleAction((short) 2, facingDir);
					}
					case 2 -> {
						setPhase((short) 4);
						scheduleAction((short) 5, values[15]);
					}
					case 3 -> {
						selectSkill((byte) 5);
						setPhase((short) 9);
					}
					case 4 -> {
						setDirection(facingDir);
						selectSkill((byte) 0);
						setPhase((short) 6);
					}
					case 5 -> {
						selectSkill((byte) 1);
						setPhase((short) 6);
					}
					case 6 -> {
						selectSkill((byte) 2);
						setPhase((short) 6);
					}
					case 7 -> {
						selectSkill((byte) 3);
						setPhase((short) 6);
					}
					case 8 -> {
						selectSkill((byte) 4);
						setPhase((short) 6);
					}
				}
				return true;
			}
			case 1 -> {
				return true;
			}
			case 2 -> {
				if (canAct()) {
					setPhase((short) 3);
					scheduleAction((short) 2, values[15]);
				}
				return true;
			}
			case 3 -> {
				if (lastIndex != values[15]) {
					setDirection(lastIndex);
					scheduleAction((short) 2, facingDir);
				}
				switch (actionType) {
					case 0 -> {
						setPhase((short) 0);
						scheduleAction((short) 0, values[15]);
					}
					case 3 -> {
						setPhase((short) 9);
						scheduleAction((short) 18, values[15]);
					}
				}
				return true;
			}
			case 4 -> {
				if (lastIndex != values[15]) {
					setDirection(lastIndex);
					scheduleAction((short) 5, facingDir);
				}
				// actionType 11 only comes from a press while values[3] is 4.
				if (actionType == 11) {
					setPhase((short) 23);
					scheduleAction((short) 17, values[15]);
				}
				if (canAct()) {
					if (actionType == 11) {
						setPhase((short) 23);
						scheduleAction((short) 17, values[15]);
					} else {
						setPhase((short) 0);
						scheduleAction((short) 0, values[15]);
					}
				}
				return true;
			}
			case 5 -> {
				if (canAct()) {
					setPhase((short) 0);
					scheduleAction((short) 0, values[15]);
				}
				return true;
			}
			case 6 -> {
				if (lastIndex != values[15]) {
					setDirection(lastIndex);
					setPhase((short) 0);
					scheduleAction((short) 0, values[15]);
				}
				switch (actionType) {
					case 3 -> {
						setPhase((short) 9);
						scheduleAction((short) 18, values[15]);
					}
					default -> {
						if (canAct()) {
							setPhase((short) 0);
							scheduleAction((short) 0, values[15]);
						}
					}
				}
				return true;
			}
			case 7 -> {
				if (canAct()) {
					setPhase((short) 10);
					scheduleAction((short) 19, values[15]);
					// This case also advances the game turn.
					Game.nextTurn();
				}
				return true;
			}
			case 8 -> {
				if (canAct()) {
					setPhase((short) 9);
					scheduleAction((short) 18, values[15]);
				}
				return true;
			}
			case 9 -> {
				switch (actionType) {
					case 9 -> {
						selectSkill((byte) 3);
						setPhase((short) 7);
					}
				}
				tickTimers();
				if (canAct()) {
					setPhase((short) 10);
					scheduleAction((short) 19, values[15]);
				}
				return true;
			}
			case 10 -> {
				if (lastIndex != values[15]) {
					setDirection(lastIndex);
					scheduleAction((short) pendingAction, values[15]);
				}
				// Code 9 comes from the slot-2 press in states 9 to 11 and chains into
				// activeSkills[2] through selectSkill index 3. Otherwise phase 11 follows once
				// more than one action has run.
				switch (actionType) {
					case 9 -> {
						selectSkill((byte) 3);
						setPhase((short) 7);
						scheduleAction((short) 20, values[15]);
					}
					default -> {
						tickTimers();
						if (canAct() && actionCount > 1) {
							setPhase((short) 11);
							scheduleAction((short) 21, values[15]);
						}
					}
				}
				return true;
			}
			case 11 -> {
				if (lastIndex != values[15]) {
					setDirection(lastIndex);
					scheduleAction((short) pendingAction, values[15]);
				}
				switch (actionType) {
					case 9 -> {
						selectSkill((byte) 3);
						setPhase((short) 7);
					}
				}
				tickTimers();
				// pendingValue is recorded from values[9] by setPhase(9). Example: 40 is stored,
				// and once values[9] climbs to 43 it is clamped back to 40 and phase 12 follows.
				if (values[9] >= pendingValue) {
					values[9] = pendingValue;
					pendingValue = 0;
					setPhase((short) 12);
					scheduleAction((short) 10, values[15]);
				}
			}
			case 12 -> {
				if (canAct()) {
					setPhase((short) 0);
					scheduleAction((short) 0, values[15]);
				}
				return true;
			}
			case 13 -> {
				if (canAct() && actionCount > 1) {
					setPhase((short) 0);
					scheduleAction((short) 0, values[15]);
				}
				return true;
			}
			case 14 -> {
				tickTimers();
				// Phase 15 waits until the vertical drift has stopped or reversed.
				if (pendingDy <= 0) {
					setPhase((short) 15);
					scheduleAction((short) 9, values[15]);
				}
			}
			case 15 -> {
				tickTimers();
				if (canAct()) {
					// Flag 128 is set by onEncounter when health reaches zero; such a unit goes to
					// phase 18 instead of back to idle.
					if (hasFlag(128)) {
						setPhase((short) 18);
						scheduleAction((short) 13, values[15]);
						return false;
					}
					setPhase((short) 0);
					scheduleAction((short) 0, values[15]);
				}
			}
			case 16 -> {
				if (canAct()) {
					if (hasFlag(128)) {
						setPhase((short) 18);
						scheduleAction((short) 13, values[15]);
						return false;
					}
					setPhase((short) 17);
					scheduleAction((short) 12, values[15]);
				}
			}
			case 17 -> {
				if (canAct()) {
					setPhase((short) 0);
					scheduleAction((short) 0, values[15]);
				}
			}
			case 18 -> {
				if (canAct()) {
					// Leaving phase 18 sets flag 256 and clears flags 128, 16 and 8 before the
					// unit returns to idle.
					setFlag(256);
					clearFlag(128);
					clearFlag(16);
					clearFlag(8);
					setPhase((short) 0);
					scheduleAction((short) 0, values[15]);
				}
			}
			case 19 -> {
				moveTowardTarget();
				return true;
			}
			case 20 -> {
				countdown();
				return true;
			}
			case 22 -> {
				return true;
			}
			case 23 -> {
				if (lastIndex != values[15]) {
					setDirection(lastIndex);
					scheduleAction((short) 5, facingDir);
				}
				if (canAct()) {
					setPhase((short) 0);
					scheduleAction((short) 0, values[15]);
				}
				return true;
			}
			case 24 -> {
				if (canAct()) {
					setPhase((short) 0);
					scheduleAction((short) 0, values[15]);
				}
				return true;
			}
			case 25 -> {
				// Undoes attachTo. With an owner the unit resumes in phase 1, and without one in
				// phase 0.
				setVariant(previousVariant);
				if (owner != null) {
					owner.engaged = false;
					owner = null;
					setPhase((short) 1);
				} else {
					setPhase((short) 0);
				}
				scheduleAction((short) 0, values[15]);
				return true;
			}
		}
		return false;
	}

	/**
	 * Index 0 is the primary skill, 1 to 4 map to activeSkills[index - 1], and 5 is the special
	 * skill. It returns false and changes nothing when that slot is empty; otherwise it schedules
	 * the action stored at sample (5, 0) of the skill.
	 */
	private boolean selectSkill(byte index) {
		Skill skill = null;
		switch (index) {
			case 0 -> skill = primarySkill;
			case 1, 2, 3, 4 -> skill = activeSkills[index - 1];
			case 5 -> skill = specialSkill;
		}
		if (skill == null) {
			return false;
		}
		selectedSkill = skill;
		if (index == 2 || index == 1) {
			ScreenManager.applyUnlocks(new byte[]{1, 6});
		}
		scheduleAction(skill.sampleAt(5, 0), values[15]);
		return true;
	}

	/**
	 * Attack value is stats[5] plus the selected skill's sample (0, 0) plus a random -5 to 5, then
	 * possibly doubled with a chance of stats[7] in 1000. Example: 10 + 20 + 3 = 33, doubled to
	 * 66. selectedSkill must already be set.
	 */
	protected final int jitterSpeed() {
		int speed = stats[5]
				+ selectedSkill.sampleAt(0, 0)
				+ GameUtil.randomRange(-5, 5);
		if (invincible) {
			speed = 10000;
		}
		if (GameUtil.chanceOf(stats[7], 1000)) {
			Unit.alertShown = true;
			speed <<= 1;
		}
		return speed;
	}

	public final byte narrowToByte(short value) {
		return (byte) value;
	}

	/**
	 * Also closes any press window left open by effects 8 and 10.
	 */
	public final void reset(short value) {
		super.reset(value);
		inAction = false;
		jumpReady = false;
	}

	public final short passThrough(short value) {
		return value;
	}

	/**
	 * values[17] of 1 loads stats from Inventory, any other nonzero value applies fixed defaults,
	 * and 0 leaves stats at zero. stats[12] starts at 1200 in every case.
	 */
	public final void initialize() {
		stats = new int[16];
		bonuses = new short[16];
		equipmentIds = new int[4];
		for (int i = 0; i < 4; i++) {
			equipmentIds[i] = -1;
		}
		if (values[17] == 1) {
			Inventory.init(this);
		} else if (values[17] != 0) {
			stats[1] = 100;
			stats[2] = 100;
			stats[3] = 100;
			stats[4] = 100;
			stats[5] = 10;
			stats[6] = 15;
			stats[8] = 10;
			stats[7] = 10;
			stats[10] = 0;
			stats[11] = 100;
		}
		values[6] = (variant == 0) ? baseLimit : altBaseLimit;
		stats[12] = 1200;
	}

	/**
	 * Runs before tick each frame. It first clears actionType and defaults lastIndex to the
	 * current direction.
	 */
	public final void handleInput() {
		actionType = 0;
		lastIndex = (byte) values[15];
		switch (values[3]) {
			// In the idle state the else-if order sets priority: double tap beats press, press
			// beats hold, and left beats right. Skill keys deduct the stats[4] cost at sample (3,
			// 0) up front; if the cost is not covered, resourceShort is raised and actionType
			// stays 0.
			case 0 -> {
				if (Input.isDoubleTapped(4)) {
					facingDir = 0;
					lastIndex = 0;
					actionType = 2;
				} else if (Input.isDoubleTapped(8)) {
					facingDir = 1;
					lastIndex = 1;
					actionType = 2;
				} else if (Input.isPressed(4)) {
					facingDir = 0;
					lastIndex = 0;
				} else if (Input.isPressed(8)) {
					facingDir = 1;
					lastIndex = 1;
				} else if (Input.isHeld(4)) {
					facingDir = 0;
					lastIndex = 0;
					actionType = 1;
				} else if (Input.isHeld(8)) {
					facingDir = 1;
					lastIndex = 1;
					actionType = 1;
				} else if (Input.isHeld(1)) {
					lastIndex = 2;
					actionType = 1;
				} else if (Input.isHeld(2)) {
					lastIndex = 3;
					actionType = 1;
				} else if (Input.isPressed(16512)) {
					lastIndex = facingDir;
					actionType = 4;
				} else if (Input.isPressed(16)) {
					lastIndex = 2;
					actionType = 3;
					Input.reset();
				} else if (Input.isPressed(32)) {
					if (activeSkills[0] != null) {
						if (stats[4] < activeSkills[0].sampleAt(3, 0)) {
							Game.resourceShort = true;
						} else {
							stats[4] -= activeSkills[0].sampleAt(3, 0);
							actionType = 5;
						}
					}
				} else if (Input.isPressed(64)) {
					lastIndex = facingDir;
					if (activeSkills[1] != null) {
						if (stats[4] < activeSkills[1].sampleAt(3, 0)) {
							Game.resourceShort = true;
						} else {
							stats[4] -= activeSkills[1].sampleAt(3, 0);
							actionType = 6;
						}
					}
				}
			}
			case 4 -> {
				if (Input.isPressed(16512)) {
					actionType = 11;
				}
			}
			case 9, 10, 11 -> {
				if (Input.isPressed(16512) && activeSkills[2] != null) {
					if (stats[4] < activeSkills[2].sampleAt(3, 0)) {
						Game.resourceShort = true;
					} else {
						stats[4] -= activeSkills[2].sampleAt(3, 0);
						actionType = 9;
					}
				}
			}
			// These checks are independent, so later keys override earlier ones. Holding 8 and 2
			// together gives facingDir 1 and lastIndex 3.
			case 3 -> {
				if (Input.isHeld(4)) {
					facingDir = 0;
					lastIndex = 0;
					actionType = 1;
				}
				if (Input.isHeld(8)) {
					facingDir = 1;
					lastIndex = 1;
					actionType = 1;
				}
				if (Input.isHeld(1)) {
					lastIndex = 2;
					actionType = 1;
				}
				if (Input.isHeld(2)) {
					lastIndex = 3;
					actionType = 1;
				}
			}
		}
		// The star-key item works only in state 0, and the hash-key item only when star is not
		// pressed. Each use consumes one, and the slot is emptied once the count reaches 0.
		if (Input.isPressed(1024) && values[3] == 0) {
			if (Inventory.starKeyItem != null) {
				equipItem(Inventory.starKeyItem);
				Inventory.removeItem(Inventory.starKeyItem.id, 1);
				if (Inventory.starKeyItem.count <= 0) {
					Inventory.starKeyItem = null;
				}
			}
		} else if (Input.isPressed(2048) && Inventory.hashKeyItem != null) {
			equipItem(Inventory.hashKeyItem);
			Inventory.removeItem(Inventory.hashKeyItem.id, 1);
			if (Inventory.hashKeyItem.count <= 0) {
				Inventory.hashKeyItem = null;
			}
		}
	}

	/**
	 * Only type 2 with arg 3 reacts: state 11 moves to phase 12, and states 14 and 15 move to
	 * phase 16.
	 */
	protected final void transitionTo(byte type, byte arg) {
		switch (type) {
			case 2 -> {
				if (arg == 3) {
					if (values[3] == 11) {
						setPhase((short) 12);
						scheduleAction((short) 10, values[15]);
					} else if (values[3] == 15 || values[3] == 14) {
						setPhase((short) 16);
						scheduleAction((short) 11, values[15]);
					}
				}
			}
		}
	}

	/**
	 * values[15] accepts any of the four directions, but facingDir (used for mirroring and
	 * movement) changes only for 0 and 1. Up and down therefore keep the last horizontal facing.
	 */
	public final void setDirection(short x) {
		if (x == 0 || x == 1) {
			facingDir = (byte) x;
		}
		values[15] = x;
	}

	public final void render(Graphics canvas, int offsetX, int offsetY) {
		Entity.cachedAnimation = getAnimation();
		// The animation is mirrored while facingDir is 0.
		Entity.cachedAnimation.draw(canvas, values[7], frameState[0], offsetX, offsetY, facingDir == 0);
		if (Entity.overlayVisible) {
			drawOverlay();
		}
		// The overlay sprite is dropped once its draw call reports true.
		if (sprite != null && sprite.draw(canvas, offsetX, offsetY, values[4], values[15] == 0)) {
			sprite = null;
		}
		drawBubbles(canvas);
	}

	/**
	 * A skill is refused when an active slot already holds a skill of the same size(). A negative
	 * slot at sample (6, 0) marks a passive skill, whose extras are (stat index, amount) pairs.
	 * Example: {5, 3, 7, 2} adds 3 to bonuses[5] and 2 to bonuses[7]. Otherwise the preset is
	 * stored and presets 0 to 2 are recopied into activeSkills.
	 */
	public final void equipSkill(Skill skill) {
		if (skill != null) {
			for (int idx = 0; idx < 3; idx++) {
				if (activeSkills[idx] != null && activeSkills[idx].size() == skill.size()) {
					return;
				}
			}
			short slot = skill.sampleAt(6, 0);
			short[] additional = skill.getExtraValues(4);
			if (slot < 0) {
				// passive skill: adds its values to the stat bonuses instead of taking a slot
				int count = additional.length / 2;
				for (int i = 0; i < count; i++) {
					bonuses[additional[i * 2]] += additional[i * 2 + 1];
				}
				return;
			}
			skillPresets[slot] = skill;
			for (int idx = 0; idx < 3; idx++) {
				activeSkills[idx] = skillPresets[idx];
			}
		}
	}

	/**
	 * Stat lookups use variant and level stats[9]: table 2 feeds stats[1], 3 feeds stats[3], 0
	 * feeds stats[5], 1 feeds stats[6], 4 feeds stats[8] and 5 feeds stats[7]. Example: table 300
	 * plus bonus 50 gives a max of 1050, so a current stats[2] of 1100 is clamped to 1050.
	 */
	public final void recomputeStats() {
		short base = Inventory.getStat(variant, stats[9], 2);
		stats[1] = base + bonuses[1] + 700;
		if (stats[2] > stats[1]) {
			stats[2] = stats[1];
		}
		base = Inventory.getStat(variant, stats[9], 3);
		stats[3] = base + bonuses[3];
		if (stats[4] > stats[3]) {
			stats[4] = stats[3];
		}
		base = Inventory.getStat(variant, stats[9], 0);
		stats[5] = base + bonuses[5];
		base = Inventory.getStat(variant, stats[9], 1);
		stats[6] = base + bonuses[6];
		base = Inventory.getStat(variant, stats[9], 4);
		stats[8] = base + bonuses[8];
		base = Inventory.getStat(variant, stats[9], 5);
		stats[7] = base + bonuses[7];
		stats[13] = bonuses[13];
		stats[14] = bonuses[14];
	}

	/**
	 * Channel 0 carries gameplay cues and channel 1 screen flashes and timers.
	 */
	protected final void applyEffect(byte channel, byte effectType) {
		if (channel == 0) {
			switch (effectType) {
				case 1 -> {
					int count = 0;
					if (nearbyActors == null) {
						nearbyActors = new Unit[10];
					} else {
						for (int slotIdx = 0; slotIdx < nearbyActors.length; slotIdx++) {
							nearbyActors[slotIdx] = null;
						}
					}
					// A target counts when it has flag 8, is a Unit and is not a player. Each such
					// unit whose own isTargetVisible check passes against this unit takes a hit,
					// but only the first ten are stored.
					for (int i = 0; i < Game.entities.length; i++) {
						Entity entity = Game.entities[i];
						if (entity != null && entity.hasFlag(8) && entity instanceof Unit
								&& !(entity instanceof PlayerCharacter)) {
							Unit unit = (Unit) entity;
							if (unit.isTargetVisible(this)) {
								if (count < nearbyActors.length) {
									nearbyActors[count++] = unit;
								}
								unit.onEncounter(this);
								ScreenManager.applyUnlocks(new byte[]{8, 9});
								hitCount++;
								lastHitTime = System.currentTimeMillis();
							}
						}
					}
				}
				case 5 -> sprite = new Effect2(Game.effectTable, (short) queryTile((byte) 2), 1, false);
				case 6 -> {
					for (int i = 0; i < nearbyActors.length; i++) {
						Unit unit = nearbyActors[i];
						if (unit != null && unit.hasFlag(8)) {
							unit.sprite = new Effect2(Game.effectTable, (short) queryTile((byte) 2), 1, false);
						}
					}
				}
				case 7 -> Effect2.spawn(Game.effectTable, (short) queryTile((byte) 2), (short) 120, (short) 160, (short) 1, 1, false);
				case 8 -> {
					inAction = true;
					actionDone = false;
					jumpReady = false;
				}
				case 9 -> {
					inAction = false;
					// If the window closes with no press, the animation restarts from frame 0.
					if (!actionDone) {
						frameState[0] = 0;
						frameState[1] = 0;
					}
				}
				case 10 -> jumpReady = true;
			}
		} else if (channel == 1) {
			switch (effectType) {
				case 1 -> Game.playEffect(8, 100, 0);
				case 2 -> Game.playEffect(16, 100, 0);
				case 3 -> Game.playEffect(8, 100, 16777215);
				case 4 -> Game.playEffect(16, 100, 16777215);
				case 7 -> Game.startTimer(4, 10000);
				case 8 -> Game.startTimer(0, 0);
			}
		}
	}

	/**
	 * An evasion roll of stats[8] in 1000 comes first. A zero-size box is never hit. On overlap
	 * with the other unit's attack box, the unit turns to face the opposite of that unit's
	 * direction.
	 */
	public final boolean isTargetVisible(final Unit other) {
		if (other == null) {
			return false;
		}
		if (GameUtil.chanceOf(stats[8], 1000)) {
			ScreenManager.applyUnlocks(new byte[]{2});
			message = "\u95ea\u907f";
			addBubble(0, message);
			return false;
		}
		short[] selfBounds = getBounds();
		if (selfBounds[0] == selfBounds[2] && selfBounds[1] == selfBounds[3]) {
			return false;
		}
		if (GameUtil.rectsOverlap(other.getAttackBounds(), selfBounds)) {
			setDirection((short) ((other.values[15] == 0) ? 1 : 0));
			ScreenManager.applyUnlocks(new byte[]{3, 7});
			return true;
		}
		return false;
	}

	/**
	 * Damage is attack minus defense, with a minimum of 1 (attack 33 against defense 40 deals 1).
	 * Zero health leads to phase 15. Outcomes 1 and 2 lead to phase 13 and outcome 3 to phase 14;
	 * other outcomes only take the damage, and a downed unit is set to direction 2 and goes to
	 * phase 14.
	 */
	public final void onEncounter(final Unit other) {
		int attack = other.jitterSpeed();
		int defense = getDefense();
		if (invincible) {
			defense = 2000;
		}
		int damage = attack - defense;
		if (attack - defense <= 0) {
			damage = 1;
		}
		adjustHealth(-damage);
		addBubble(-damage, null);
		ScreenManager.applyUnlocks(new byte[]{9});
		if (stats[2] <= 0) {
			setFlag(128);
			setPhase((short) 15);
			scheduleAction((short) 9, values[15]);
			return;
		}
		if (isDown()) {
			setDirection((short) 2);
		} else {
			switch ((short) other.getOutcome()) {
				case 1 -> {
					setPhase((short) 13);
					scheduleAction((short) 6, values[15]);
					return;
				}
				case 2 -> {
					setPhase((short) 13);
					scheduleAction((short) 7, values[15]);
					return;
				}
				case 3 -> {
				}
				default -> {
					return;
				}
			}
		}
		setPhase((short) 14);
		scheduleAction((short) 8, values[15]);
	}

	public final void addMoney(int amount) {
		stats[12] += amount;
	}

	public final void addExperience(int amount) {
		// stats[14] is a percent bonus: 100 with a 20 bonus adds 120.
		stats[10] += amount * stats[14] / 100 + amount;
		int next;
		if (stats[0] < 0) {
			next = -1;
		} else {
			// Example: level 5 with 250 experience against thresholds of 200 and 300. Spending 200
			// leaves 50 at level 6, which is below 300. Level 6 is then applied with the effect.
			int level = stats[9];
			if (level < 40) {
				// consume experience level by level while it covers the next threshold
				while (stats[10] >= Inventory.getStat(stats[0], level, 6)) {
					stats[10] -= Inventory.getStat(stats[0], level, 6);
					if (++level >= 40) {
						break;
					}
				}
				next = level;
			} else {
				next = -1;
			}
		}
		// At the cap, or with a negative stats[0], experience is pinned to the level-40 threshold.
		if (next == -1) {
			stats[10] = Inventory.getStat(stats[0], 40, 6);
		}
		if (next > stats[9] && next <= 40) {
			Inventory.setLevel(this, next);
			Effect2.spawn(Game.effectTable, (short) 8, (short) 120, (short) 160, (short) 99, 1, false);
		}
	}

	public final boolean equipItem(final Item item) {
		short[][] itemStats = item.getStats();
		byte type = item.getType();
		// For consumables, a positive value restores that flat amount. A value of zero or less
		// restores that percent of the maximum: -25 against a max of 800 restores 200.
		if (type == 3) {
			if (itemStats[2][0] > 0) {
				adjustHealth(itemStats[2][0]);
			} else {
				adjustHealth(Math.abs(stats[1] * itemStats[2][0] / 100));
			}
			if (itemStats[3][0] > 0) {
				adjustEnergy(itemStats[3][0]);
			} else {
				adjustEnergy(Math.abs(stats[3] * itemStats[3][0] / 100));
			}
			return true;
		}
		if (type == 1) {
			byte slot = item.getSlot();
			if (equipmentIds[slot] == -1) {
				equipmentIds[slot] = item.getId();
			} else {
				unequipItem(equipmentIds[slot]);
				equipmentIds[slot] = item.getId();
			}
			itemStats = item.getStats();
			for (int i = 0; i < 8; i++) {
				switch (i) {
					case 0:
						if (itemStats[i][0] > 0) {
							bonuses[5] += itemStats[i][0];
						}
						break;
					case 1:
						if (itemStats[i][0] > 0) {
							bonuses[6] += itemStats[i][0];
						}
						break;
					case 4:
						bonuses[1] += itemStats[i][0];
						break;
					case 5:
						bonuses[3] += itemStats[i][0];
						break;
					case 6:
						bonuses[8] += itemStats[i][0];
						break;
					case 7:
						bonuses[7] += itemStats[i][0];
						break;
					case 8:
						bonuses[14] += itemStats[i][0];
						break;
				}
			}
			recomputeStats();
			return true;
		}
		return false;
	}

	/**
	 * Mirrors equipItem's bonus mapping, so equipping and then removing an item leaves bonuses
	 * unchanged. Every slot holding the id is cleared, and the method always returns false.
	 */
	public final boolean unequipItem(final int itemId) {
		Item item = Item.get(itemId);
		for (int o = 0; o < 4; o++) {
			if (equipmentIds[o] == itemId) {
				equipmentIds[o] = -1;
			}
		}
		short[][] itemStats = item.getStats();
		for (int j = 0; j < 8; j++) {
			switch (j) {
				case 0:
					if (itemStats[j][0] > 0) {
						bonuses[5] -= itemStats[j][0];
					}
					break;
				case 1:
					if (itemStats[j][0] > 0) {
						bonuses[6] -= itemStats[j][0];
					}
					break;
				case 4:
					bonuses[1] -= itemStats[j][0];
					break;
				case 5:
					bonuses[3] -= itemStats[j][0];
					break;
				case 6:
					bonuses[8] -= itemStats[j][0];
					break;
				case 7:
					bonuses[7] -= itemStats[j][0];
					break;
				case 8:
					bonuses[14] -= itemStats[j][0];
					break;
			}
		}
		recomputeStats();
		return false;
	}

	/**
	 * Variant 0 restores every stored preset 0 to 2. Variant 1 replaces only the slots that
	 * currently hold a skill with presets 3 to 5. Both restart the animation and recompute stats.
	 */
	private void setVariant(byte type) {
		variant = type;
		switch (type) {
			case 0:
				values[6] = baseLimit;
				for (int idx = 0; idx < 3; idx++) {
					if (skillPresets[idx] != null) {
						activeSkills[idx] = skillPresets[idx];
					}
				}
				break;
			case 1:
				values[6] = altBaseLimit;
				for (int idx = 0; idx < 3; idx++) {
					if (activeSkills[idx] != null) {
						activeSkills[idx] = skillPresets[idx + 3];
					}
				}
				break;
		}
		frameState[0] = 0;
		frameState[1] = 0;
		recomputeStats();
	}

	public final void setPhase(short x) {
		// Phase 9 records values[9] for the clamp in tick case 11, and phase 12 clears it.
		if (x == 9) {
			pendingValue = values[9];
			pendingActive = true;
		}
		if (x == 12) {
			pendingActive = false;
			pendingValue = 0;
		}
		super.setPhase(x);
	}

	public final void attachTo(Entity entity, byte mode) {
		previousVariant = variant;
		setVariant(mode);
		owner = entity;
	}

	/**
	 * The field order here must match load exactly. Skills are written as ids, with -1 for an
	 * empty slot.
	 */
	public final void save(DataOutputStream out) throws IOException {
		super.save(out);
		out.writeByte(variant);
		if (activeSkills == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeShort(activeSkills.length);
			for (int i = 0; i < activeSkills.length; i++) {
				if (activeSkills[i] != null) {
					out.writeShort(activeSkills[i].getSkillId());
				} else {
					out.writeShort(-1);
				}
			}
		}
		out.writeShort(skillPresets.length);
		for (int i = 0; i < skillPresets.length; i++) {
			if (skillPresets[i] != null) {
				out.writeShort(skillPresets[i].getSkillId());
			} else {
				out.writeShort(-1);
			}
		}
		out.writeByte(ScreenManager.skillGroup);
		for (int i = 0; i < 10; i++) {
			out.writeByte(ScreenManager.skillUnlocked[i]);
		}
		for (int i = 0; i < 10; i++) {
			out.writeShort(ScreenManager.skillLevels[i]);
		}
		GameUtil.writeIntArray(equipmentIds, out);
		GameUtil.writeShortArray(bonuses, out);
		if (primarySkill == null) {
			out.writeShort(-1);
		} else {
			out.writeShort(primarySkill.getSkillId());
		}
		if (specialSkill == null) {
			out.writeShort(-1);
		} else {
			out.writeShort(specialSkill.getSkillId());
		}
		out.writeByte(stateIndex);
		if (Inventory.saveState != null) {
			out.writeBoolean(true);
			Inventory.saveState.save(out);
		} else {
			out.writeBoolean(false);
		}
	}

	public final void load(DataInputStream in) throws IOException {
		super.load(in);
		variant = in.readByte();
		if (in.readBoolean()) {
			short size;
			activeSkills = new Skill[size = in.readShort()];
			for (int i = 0; i < size; i++) {
				short skillId;
				if ((skillId = in.readShort()) >= 0) {
					activeSkills[i] = new Skill(skillId);
				} else {
					activeSkills[i] = null;
				}
			}
		}
		// Presets are filled by the saved count into the fixed six-slot array.
		for (int i = 0, presetCount = in.readShort(); i < presetCount; i++) {
			short skillId;
			if ((skillId = in.readShort()) >= 0) {
				skillPresets[i] = new Skill(skillId);
			} else {
				skillPresets[i] = null;
			}
		}
		ScreenManager.skillGroup = in.readByte();
		for (int i = 0; i < 10; i++) {
			ScreenManager.skillUnlocked[i] = in.readByte();
		}
		for (int i = 0; i < 10; i++) {
			ScreenManager.skillLevels[i] = in.readShort();
		}
		equipmentIds = GameUtil.readIntArray(in);
		bonuses = GameUtil.readShortArray(in);
		short skillId;
		if ((skillId = in.readShort()) == -1) {
			primarySkill = null;
		} else {
			primarySkill = new Skill(skillId);
		}
		if ((skillId = in.readShort()) == -1) {
			specialSkill = null;
		} else {
			specialSkill = new Skill(skillId);
		}
		stateIndex = in.readByte();
		// The saved inventory state is rebuilt through the factory before its data is read.
		if (in.readBoolean()) {
			(Inventory.saveState = SaveStateFactory.create(this, (byte) 0)).load(in);
		}
	}
}
