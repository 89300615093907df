import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's ad manager, which cannot be had: it shows no ad. At start it hands
 * over to the game at once; at the end it ends the MIDlet.
 */
public class VservManager {

    public static boolean startMainApp;
    MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((UVserv) midlet).startMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
