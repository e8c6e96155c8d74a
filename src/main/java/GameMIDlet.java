/*
 * Runs the app lifecycle: the first startApp shows a SplashCanvas and counts the start, and later
 * startApp calls reach only the empty resumeGame. initGame hands this MIDlet to CanvasUtils,
 * builds a GameCanvas and runs its update on a new thread; once update returns, the app exits.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet
extends MIDlet
implements Runnable {
    private GameCanvas gameView;
    public static int startCount = 0;

    public void startApp() {
        if (startCount == 0) {
            new SplashCanvas(this).startLoop();
            ++startCount;
        } else {
            this.resumeGame();
        }
    }

    public void pauseApp() {
        SoundManager.stop();
        GameCanvas.hidden = true;
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    public void run() {
        this.gameView.update();
        this.destroyApp(true);
    }

    public void initGame() {
        System.out.println();
        CanvasUtils.midlet = this;
        this.gameView = new GameCanvas();
        new Thread(this).start();
        System.out.println();
    }

    public void resumeGame() {
    }

    public void startGame() {
        this.initGame();
    }

    public void restartGame() {
        this.resumeGame();
    }
}
