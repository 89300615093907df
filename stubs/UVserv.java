import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's MIDlet base class, which cannot be had: it shows no ads. The
 * constructor runs constructorMainApp and startApp runs start; the SDK's real classes would hand
 * over to startMainApp once the start ad is done.
 */
public abstract class UVserv extends MIDlet {

    public UVserv() {
        constructorMainApp();
    }

    protected void startApp() {
        start();
    }

    public abstract void startMainApp();

    public abstract void pauseMainApp();

    public abstract void constructorMainApp();

    protected abstract void start();
}
