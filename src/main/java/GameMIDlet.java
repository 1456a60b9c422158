import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas, shows it and runs its thread. Pausing and resuming go
 * through the canvas's onLeave and onEnter hooks, and destroying it through exitGame.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.midlet = this;
            String version = getAppProperty("MIDlet-Version");
            if (version != null) {
                canvas.versionText = version;
            }
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.onEnter();
        }
    }

    protected void pauseApp() {
        canvas.onLeave();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.exitGame();
    }
}
