/**
 * Player2 subclass whose encounter and idle hooks only call Player2's versions.
 */
public final class Bullet extends Player2 {
	protected final void onEncounter(Unit other) {
		super.onEncounter(other);
	}

	protected final void chooseIdle() {
		super.chooseIdle();
	}
}
