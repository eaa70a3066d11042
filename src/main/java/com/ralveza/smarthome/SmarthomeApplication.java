/*
 * Keeps one Meteor DDP connection for the whole app and reports login state to a single
 * DDPLoginCallback. onCreate picks the server, registers this object as the connection callback
 * and connects. A self-reposting Handler task reconnects after a disconnect. Automatic login on
 * connect, token login and username login all end the same way: success subscribes to the
 * publications and reports true, failure reports false. Until a screen sets its own callback, this
 * object is the callback and stores the last result for setLoginCallback to replay once.
 */
package com.ralveza.smarthome;

import android.app.Application;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import im.delight.android.ddp.Meteor;
import im.delight.android.ddp.MeteorCallback;
import im.delight.android.ddp.MeteorSingleton;
import im.delight.android.ddp.ResultListener;
import im.delight.android.ddp.db.memory.InMemoryDatabase;

import java.util.HashMap;
import java.util.Map;

public class SmarthomeApplication extends Application implements MeteorCallback, DDPLoginCallback, ResultListener {

    private Meteor mMeteor;
    /**
     * Set by onDisconnect and cleared by the watchdog once it has called connect, so each
     * disconnect triggers one reconnect attempt.
     */
    private boolean mNeedReconnect = false;
    private DDPLoginCallback mLoginCallback;
    /**
     * True after a failed or missing automatic login, a login error or a logout; false after any
     * successful login.
     */
    private boolean mLoginError = false;
    // result of a login that finished before a callback was set
    private boolean mLoginCallbackResult = false;
    /**
     * Only onLogin of this object sets this, and that runs only while mLoginCallback is still this
     * object.
     */
    private boolean mLoginCallbackCalled = false;

    public void setLoginCallback(DDPLoginCallback loginCallback) {
        mLoginCallback = loginCallback;
        // The flag is cleared before the replay, so a stored result is delivered to just one new
        // callback; later results go straight to it.
        if(mLoginCallbackCalled) {
            mLoginCallbackCalled = false;
            mLoginCallback.onLogin(mLoginCallbackResult);
        }
    }

    public boolean isLoginError() {
        return mLoginError;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("App created");

        // reconnect watchdog, runs every 2 seconds
        final Handler handler = new Handler();
        // The first run comes 2 seconds after onCreate, by which time mMeteor has been created;
        // each run reposts itself, so it polls every 2 seconds while the process lives.
        handler.postDelayed(new Runnable() {
            public void run() {
                System.out.println("App watchdog");
                if(mNeedReconnect && mMeteor != null) {
                    mMeteor.connect();
                    mNeedReconnect = false;
                }
                handler.postDelayed(this, 2000);
            }
        }, 2000);

        // test mode?
        boolean test = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("test", false);
        // In test mode the server URL comes from the "server" preference, with a default when it
        // is unset.
        if(test) {
            Toast.makeText(getBaseContext(), "Test mode", Toast.LENGTH_SHORT).show();
            // on local machine
            mMeteor = MeteorSingleton.createInstance(this, PreferenceManager.getDefaultSharedPreferences(this).getString("server", "ws://192.168.1.10:3000/websocket"), new InMemoryDatabase());
        } else {
            // on production server
            mMeteor = MeteorSingleton.createInstance(this, "wss://203.0.113.10/websocket", new InMemoryDatabase());
        }
        Meteor.setLoggingEnabled(true);
        mMeteor.addCallback(this);
        // Assigned before connect so onConnect always has a target, even if no screen has
        // registered yet.
        mLoginCallback = this;

        mMeteor.connect();
    }

    public void onDisconnect() {
        // The counter is printed and then incremented, so the first disconnect prints 0.
        System.out.println("App Disconnected " + mMeteor.isConnected() + (disconnect_count++));
        mNeedReconnect = true;
    }
    private int disconnect_count = 0;

    public void onException(Exception e) {
        System.out.println("App Exception");
        if(e != null) {
            e.printStackTrace();
        }
    }
    /**
     * Called only after a successful login, so these subscriptions are made as the logged-in user.
     */
    private void subscribe() {
        mMeteor.subscribe("lamps");
        mMeteor.subscribe("wallplugs");
        mMeteor.subscribe("sensors");
        mMeteor.subscribe("doors");
        mMeteor.subscribe("climates");
        mMeteor.subscribe("devices");
        mMeteor.subscribe("dev_status");
        mMeteor.subscribe("firmwares");
    }
    public void onConnect(boolean signedInAutomatically) {
        System.out.println("App Connected");
        System.out.println("Is logged in: " + mMeteor.isLoggedIn());
        System.out.println("User ID: " + mMeteor.getUserId());
        // Not being signed in automatically counts as a login error, so the callback learns it
        // must ask for credentials.
        if(signedInAutomatically) {
            System.out.println("App Successfully logged in automatically");
            mLoginError = false;
            subscribe();
            mLoginCallback.onLogin(true);
        } else {
            mLoginError = true;
            mLoginCallback.onLogin(false);
        }
    }

    public void LoginWithSmarthomeToken(String token) {
        Map<String, Object> authData = new HashMap<>();
        authData.put("smarthomeToken", token);
        // Sends a login method call with the map {smarthomeToken: token}; this object's onSuccess
        // or onError receives the result.
        mMeteor.call("login", new Object[] { authData }, this);
    }
    public void Login(String login, String password) {
        mMeteor.loginWithUsername(login, password, this);
    }

    public void Logout() {
        // A successful logout is reported as onLogin(false) so listeners show the logged-out
        // state; logout errors change nothing.
        mMeteor.logout(new ResultListener(){
            public void onSuccess(String result) {
                mLoginError = true;
                mLoginCallback.onLogin(false);
            }

            public void onError(String error, String reason, String details) {

            }
        });
    }

    public void onDataAdded(String collectionName, String documentID, String newValuesJson) {
        System.out.println("App Data added to <" + collectionName + "> in document <" + documentID + ">");
        System.out.println("    Added: " + newValuesJson);
    }

    public void onDataChanged(String collectionName, String documentID, String updatedValuesJson, String removedValuesJson) {
        System.out.println("App Data changed in <" + collectionName + "> in document <" + documentID + ">");
        System.out.println("    Updated: " + updatedValuesJson);
        System.out.println("    Removed: " + removedValuesJson);
    }

    public void onDataRemoved(String collectionName, String documentID) { }

    //DDPLoginCallback
    public void onLogin(boolean successfully) {
        // Holds the result for setLoginCallback instead of acting on it.
        mLoginCallbackCalled = true;
        mLoginCallbackResult = successfully;
    }

    /**
     * Shared result handler for both token login and username and password login.
     */
    public void onSuccess(String result) {
        System.out.println("Successfully logged in: " + result);
        System.out.println("Is logged in: " + mMeteor.isLoggedIn());
        System.out.println("User ID: " + mMeteor.getUserId());
        mLoginError = false;
        subscribe();
        mLoginCallback.onLogin(true);
    }

    public void onError(String error, String reason, String details) {
        System.out.println("Could not log in: " + error + " / " + reason + " / " + details);
        mLoginError = true;
        mLoginCallback.onLogin(false);
    }
}
