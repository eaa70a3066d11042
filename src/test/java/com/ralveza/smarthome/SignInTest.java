/*
 * Checks that a wrong password keeps the login form, then that the seed's user gets five tabs in a
 * fixed order with upper-case titles and lamp buttons whose icon colour follows each lamp's state.
 */
package com.ralveza.smarthome;

import android.support.design.widget.TabLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestBase {

    @Test
    public void wrongPasswordBringsLoginBackAndTheSeedUserGetsTheTabs() throws Exception {
        start(null);
        assertTrue(shows(R.id.login_fragment_container));
        signIn(USER, "wrong");
        waitFor(() -> shows(R.id.login_fragment_container));

        signIn(USER, PASSWORD);
        waitFor(() -> shows(R.id.container) && shows(R.id.tabs));
        TabLayout tabs = activity.findViewById(R.id.tabs);
        String titles = "";
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles += tabs.getTabAt(i).getText() + " ";
        }
        assertEquals("ОСВЕЩЕНИЕ РОЗЕТКИ ОХРАНА ДАТЧИКИ КЛИМАТ ", titles);
        // Lamp states arrive after the tabs appear, so this waits on the sixth button before it
        // reads the first.
        waitFor(() -> text(tab(0), R.id.btn6).equals("{fa-lightbulb-o #a5a5a5} ВАННАЯ"));
        assertEquals("{fa-lightbulb-o #fbff00} ГОСТИНАЯ", text(tab(0), R.id.btn1));
    }
}
