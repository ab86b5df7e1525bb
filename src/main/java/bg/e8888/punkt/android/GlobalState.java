/*
 * Holds app-wide flags and a JSON colors object, reached through the MainActivity that owns this
 * instance. The activity is held by a weak reference, so this class never keeps it alive.
 */
package bg.e8888.punkt.android;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class GlobalState {

    private boolean isLoadingActive = false;

    private boolean isFromNotification = false;

    private boolean isGooglePlayAvailable = false;

    private static WeakReference<MainActivity> mainActivityReference;

    private JSONObject globalColors;

    public static synchronized void setMainActivity(MainActivity mainActivity) {
        mainActivityReference = new WeakReference<MainActivity>(mainActivity);
    }

    /**
     * While the activity is reachable, returns the activity's globalState. Otherwise it returns a
     * fresh instance with defaults, and writes to that instance are seen by no other caller.
     */
    public static synchronized GlobalState getInstance() {
        return mainActivityReference != null && mainActivityReference.get() != null
                ? mainActivityReference.get().globalState : new GlobalState();
    }

    public boolean isLoadingActive() {
        return isLoadingActive;
    }

    public void setLoading(boolean isLoadingActive) {
        this.isLoadingActive = isLoadingActive;
    }

    public boolean isFromNotification() {
        return isFromNotification;
    }

    public void setFromNotification(boolean isFromNotification) {
        this.isFromNotification = isFromNotification;
    }

    public boolean isGooglePlayAvailable() {
        return isGooglePlayAvailable;
    }

    public void setIsGooglePlayAvailable(boolean isAvailable) {
        isGooglePlayAvailable = isAvailable;
    }

    public JSONObject getGlobalColors() {
        return globalColors;
    }

    public void setGlobalColors(JSONObject globalColors) {
        this.globalColors = globalColors;
    }
}
