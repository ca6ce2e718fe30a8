/*
 * MIDlet entry point: the constructor creates and shows the GameCanvas and reads JAD attributes
 * for the service id and the score URL, and the lifecycle callbacks pass control to the canvas.
 */
package sword;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sword extends MIDlet {
    Display display;
    static Sword instance;
    private GameCanvas game;

    public Sword() {
        instance = this;
        this.game = new GameCanvas(this);
        this.display = Display.getDisplay(this);
        this.display.setCurrent(this.game);
        // A non-numeric Game-ServiceID throws before uploadEnabled is assigned, leaving serviceId
        // 0; uploading is enabled only for a nonzero id.
        try {
            String idStr = getAppProperty("Game-ServiceID");
            GameCanvas.serviceId = 0;
            if (idStr != null) {
                GameCanvas.serviceId = Integer.parseInt(idStr);
            }
            if (getAppProperty("Game-ScoreURL") != null) {
                ScoreUploader.baseUrl = getAppProperty("Game-ScoreURL");
            }
            GameCanvas.uploadEnabled = false;
            if (GameCanvas.serviceId != 0) {
                GameCanvas.uploadEnabled = true;
            }
        } catch (Exception e) {}
    }

    public void destroyApp(boolean b) {
        this.game.shutdown();
    }

    public void pauseApp() {
        this.game.pauseGame();
    }

    /**
     * Runs destroyApp's shutdown before notifyDestroyed, then clears instance.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startApp() {
        this.game.resumeGame();
    }
}
