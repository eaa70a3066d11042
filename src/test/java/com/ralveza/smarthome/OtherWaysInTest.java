/*
 * Tests the ways into the app other than the login form: view links carrying a user and password
 * or a token, a login token kept across process restarts, reconnection after the server drops its
 * connections, a toolbar gesture that flips test mode and exits, and recreation of the activity.
 * Each test starts from the server reset by AppTestBase and waits for conditions, because data
 * arrives asynchronously.
 */
package com.ralveza.smarthome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

import standin.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class OtherWaysInTest extends AppTestBase {

    static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("smarthome://open/" + path));
    }

    /** A new start of the app's process: the application is created again, then MainActivity. */
    void restart() {
        // Runs the application's onCreate again on the same object and then builds a fresh
        // activity; the default SharedPreferences, where the login token is kept, are left as they
        // are.
        RuntimeEnvironment.getApplication().onCreate();
        start(null);
    }

    @Test
    public void linkWithUserAndPasswordSignsIn() throws Exception {
        start(link("login/" + USER + "/" + PASSWORD));
        waitFor(this::showsTheHome);
    }

    @Test
    public void linkWithASmarthomeTokenSignsInAndAnUnknownOneBringsTheLogin() throws Exception {
        start(link("token/sh-7f3c9a2e5b1d4f60a8c2e9b7d1f4a6c3"));
        waitFor(this::showsTheHome);
        // The second start in the same test sees the same server state, and the unknown token must
        // end on the login form rather than the home.
        start(link("token/unknown"));
        waitFor(() -> shows(R.id.login_fragment_container));
    }

    @Test
    public void aNewStartSignsInWithTheKeptTokenUntilLogout() throws Exception {
        signIn();
        restart();
        waitFor(this::showsTheHome);
        // Logging out has to forget the kept token, otherwise the restart that follows would sign
        // in again.
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        waitFor(() -> shows(R.id.login_fragment_container));
        restart();
        waitFor(() -> shows(R.id.login_fragment_container));
    }

    @Test
    public void aDroppedConnectionShowsProgressUntilTheWatchdogReconnects() throws Exception {
        signIn();
        server.dropConnections();
        waitFor(() -> shows(R.id.login_progress));
        // Lets two seconds of main-looper time pass so that the reconnect can happen before the
        // final check.
        Start.idle(2000);
        waitFor(() -> shows(R.id.container) && !shows(R.id.login_progress));
    }

    @Test
    public void quickToolbarClicksFlipTestModeAndEndTheProcess() throws Exception {
        start(null);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(preferences.getBoolean("test", false));
        SecurityManager manager = System.getSecurityManager();
        // Turns System.exit into a SecurityException carrying "exit <status>", and the empty
        // checkPermission lets the previous manager be put back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            // Twelve quick clicks leave test mode as it is; the thirteenth flips it and exits with
            // status 1, so fail is reached only if the process goes on.
            for (int i = 0; i < 12; i++) {
                activity.findViewById(R.id.toolbar).performClick();
            }
            assertTrue(preferences.getBoolean("test", false));
            activity.findViewById(R.id.toolbar).performClick();
            fail("the process goes on");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            System.setSecurityManager(manager);
        }
        // With true as the default, a missing key would fail here, so false has to have been
        // written.
        assertFalse(preferences.getBoolean("test", true));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void turningTheDeviceKeepsTheVisibleView() throws Exception {
        signIn();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // recreate imitates turning the device; the settings view must stay in front of the tabs.
        activity = controller.recreate().get();
        Start.idle(0);
        assertTrue(shows(R.id.settings_fragment_container));
        assertFalse(shows(R.id.container));
    }
}
