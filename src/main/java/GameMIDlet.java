import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shows Game and runs its loop on a thread of its own; the MIDlet ends when the loop stops
 * (Game.running turned false).
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    private Game game;

    protected void startApp() {
        // startApp runs again after every pause; the null check keeps it to one Game and one loop
        // thread.
        if (game == null) {
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            new Thread(this).start();
        }
    }

    public void run() {
        game.run();
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Game.running = false;
    }
}
