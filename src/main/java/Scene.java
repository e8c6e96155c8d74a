import javax.microedition.lcdui.Graphics;

/**
 * A scene run by GameCanvas: enterState when its sub-state (GameCanvas.currentSceneId) changes,
 * update once per frame and paintScene on every repaint.
 */
public interface Scene {
    /**
     * Called on every sub-state change, so it can run more than once for one Scene.
     */
    void enterState();

    void update();

    void paintScene(Graphics graphics);
}
