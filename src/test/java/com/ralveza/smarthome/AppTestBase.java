package com.ralveza.smarthome;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import im.delight.android.ddp.db.Document;
import standin.HostApplication;
import standin.SmarthomeServer;
import standin.Start;

/** Starts MainActivity as Android does, against the stand-in server reset to its seed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String USER = "ivan", PASSWORD = "dacha2024";
    /**
     * The server is shared by all tests, so it is reset before each one.
     */
    final SmarthomeServer server = HostApplication.server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void resetServer() {
        server.reset();
    }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        Start.idle(1000);
    }

    void signIn(String user, String password) {
        Start.signIn(activity, user, password);
    }

    /** Starts, signs in as the seed's user and waits for the tabs and the device. */
    void signIn() throws Exception {
        start(null);
        signIn(USER, PASSWORD);
        waitFor(this::showsTheHome);
    }

    /** The tabs are shown, under the title of the seed's device. */
    boolean showsTheHome() {
        // The title must match the device's caption, so waiting on this also waits for the devices
        // document to arrive.
        return shows(R.id.container) && activity.getTitle().equals("Дача на Озёрной");
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        Start.waitFor(condition);
    }

    boolean shows(int id) {
        // The id must exist in the current layout, or findViewById gives null and this throws.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The view of tab i, after switching to it. */
    View tab(int i) {
        ViewPager pager = activity.findViewById(R.id.container);
        pager.setCurrentItem(i);
        Start.idle(0);
        // FragmentPagerAdapter tags its fragments as "android:switcher:<pager id>:<position>". A
        // tab's fragment exists only after the pager has switched to it, hence setCurrentItem
        // first.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + i).getView();
    }

    static String text(View view, int id) {
        return Start.text(view.findViewById(id));
    }

    /** The dialog just opened. */
    static AlertDialog dialog() {
        Start.idle(0);
        // Gives the most recently shown dialog, so call it right after the click that opens the
        // dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void apply(AlertDialog dialog) {
        // Clicks the positive button as a user would, so the dialog's own click handling runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle(0);
    }

    Document device() {
        return activity.getMeteor().getDatabase().getCollection("devices").findOne();
    }
}
