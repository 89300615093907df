/*
 * Runs the app lifecycle through UVserv's hooks. start builds the game through startMainApp once
 * VservManager.startMainApp is true. Until then it builds a start configuration and hands it to a
 * VservManager, at most once, because the static flags are set and never cleared here.
 * startMainApp points ResourceReader at this instance before it creates the single GameCanvas, and
 * destroyApp undoes both steps: it stops the canvas thread and releases the reader.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class Miner extends UVserv {

    GameCanvas canvas;
    boolean started;
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isStartInstanceRunning;
    static boolean isEndInstanceRunning;

    @Override
    public final void startMainApp() {

        // started stops repeat calls from building a second canvas until constructorMainApp clears
        // it. The owner is set first because ResourceReader.open looks resources up through the
        // owner's class.
        if (!started) {
            ResourceReader.setOwner(this);
            canvas = new GameCanvas(this);
            started = true;
        }

    }

    @Override
    public final void pauseMainApp() {
        // Pausing stops nothing; it only flags GameCanvas for a repaint.
        GameCanvas.repaintNeeded = true;
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        // The null check lets destroyApp run before any canvas exists, or a second time.
        if (canvas != null) {
            canvas.stopThread();
        }
        canvas = null;
        ResourceReader.release();
    }

    final void showEndAd() {
        // The game is torn down and vservMidlet is set even when the end configuration was already
        // handed over.
        destroyApp(true);
        vservMidlet = this;
        // Show the end ad only once.
        if (isEndInstanceRunning) {
            return;
        }

        isEndInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");

        VservManager vservManager = new VservManager(vservMidlet, configHashTable);
        vservManager.showAtEnd();
    }

    public final void pauseApp() {
        // Pause events that arrive before the main app has started are ignored.
        if (!VservManager.startMainApp) {
            return;
        }
        pauseMainApp();
    }

    public void constructorMainApp() {
        canvas = null;
        started = false;
    }

    protected void start() {
        if (VservManager.startMainApp) {
            startMainApp();
        } else {

            // Show the start ad only once.
            if (isStartInstanceRunning) {
                return;
            }
            isStartInstanceRunning = true;
            configHashTable = new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("staticAdTemplate", "staticAd_start.txt");
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("showAds", "true");
            VservManager vservManager = new VservManager(this, configHashTable);
            vservManager.showAtStart();
        }

    }
}
