/**
 * A view of the map. [17] holds the id of the entity it keeps in the middle of the screen, or -1
 * to look at its own point. Only the current camera moves the view; the view stays inside the map.
 */
public final class Camera extends Entity {
    private static Camera current;
    private static int viewX;
    private static int viewY;

    public boolean tick(short phase) {
        // Cameras that are not current leave the view alone.
        if (current != this) {
            return false;
        }
        Entity target = constants[17] >= 0 ? Game.getEntity(constants[17]) : null;
        int x = target != null ? target.values[8] : values[8];
        // Centres 40 pixels above the target's feet.
        int y = target != null ? target.values[9] - 40 : values[9];
        // The screen is 240x320. On an 800-wide map, x 780 gives min(660, 560) = 560. On maps
        // narrower than the screen, the view stays at 0.
        viewX = Math.max(0, Math.min(x - 120, Game.currentMap.getPixelWidth() - 240));
        viewY = Math.max(0, Math.min(y - 160, Game.currentMap.getPixelHeight() - 320));
        return true;
    }

    public static int getX() {
        return viewX;
    }

    public static int getY() {
        return viewY;
    }

    /**
     * Makes the camera current; unless deferred, the view moves to it now rather than on its
     * next frame.
     */
    public static void setTarget(Camera camera, boolean deferred) {
        current = camera;
        if (!deferred && camera != null) {
            camera.tick((short) 0);
        }
    }
}
