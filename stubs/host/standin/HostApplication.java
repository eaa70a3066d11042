/*
 * Stand-in for the phone that the app runs on, here under Robolectric: the first time the app
 * starts, the phone's settings are put in test mode and point the app at the stand-in server on
 * this machine (started once), as a tester's phone would be set up.
 */
package standin;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralveza.smarthome.SmarthomeApplication;

public class HostApplication extends SmarthomeApplication {

    public static SmarthomeServer server;

    @Override
    public void onCreate() {
        if (server == null) {
            server = SmarthomeServer.startOnFreePort();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!preferences.contains("server")) {
            preferences.edit().putBoolean("test", true).putString("server", server.url()).commit();
        }
        super.onCreate();
    }
}
