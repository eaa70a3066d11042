/*
 * Covers the five tabs after signing in as the seed's user: lamps, wall plugs, door security,
 * sensors and climate. It also covers renaming a button and the home by long press, and the online
 * status buttons. Clicks in the app must show up in the button texts, and changes made on the
 * server with server.update must reach the views; every check waits, because both go over the
 * connection asynchronously.
 */
package com.ralveza.smarthome;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class TabsTest extends AppTestBase {

    @Test
    public void lampClickSwitchesItAndShowsTheNewState() throws Exception {
        signIn();
        // The tab's view is fetched once, and the lambdas below keep reading that same view as its
        // texts change.
        View lamps = tab(0);
        waitFor(() -> text(lamps, R.id.btn2).equals("{fa-lightbulb-o #a5a5a5} КУХНЯ"));
        lamps.findViewById(R.id.btn2).performClick();
        // Each click flips the lamp, so the second click brings back the grey #a5a5a5 icon.
        waitFor(() -> text(lamps, R.id.btn2).equals("{fa-lightbulb-o #fbff00} КУХНЯ"));
        lamps.findViewById(R.id.btn2).performClick();
        waitFor(() -> text(lamps, R.id.btn2).equals("{fa-lightbulb-o #a5a5a5} КУХНЯ"));
    }

    @Test
    public void wallPlugsShowTheirFourButtonsAndSwitch() throws Exception {
        signIn();
        View plugs = tab(1);
        waitFor(() -> text(plugs, R.id.btn4).equals("{fa-plug #a5a5a5} СТИРАЛЬНАЯ МАШИНА"));
        // Four wall plugs fill btn1 to btn4, and the fifth and sixth buttons are hidden.
        assertEquals(View.GONE, plugs.findViewById(R.id.btn5).getVisibility());
        assertEquals(View.GONE, plugs.findViewById(R.id.btn6).getVisibility());
        plugs.findViewById(R.id.btn2).performClick();
        // The television is yellow in the seed, so one click turns it grey.
        waitFor(() -> text(plugs, R.id.btn2).equals("{fa-plug #a5a5a5} ТЕЛЕВИЗОР"));
    }

    @Test
    public void doorShowsItsStateAndTheSecurityButtonLocks() throws Exception {
        signIn();
        View doors = tab(2);
        waitFor(() -> text(doors, R.id.security_btn).equals("{fa-unlock-alt #a5a5a5} ОХРАНА"));
        assertEquals("{fa-unlock-alt #a5a5a5} ВХОДНАЯ ДВЕРЬ", text(doors, R.id.btn1));
        doors.findViewById(R.id.security_btn).performClick();
        waitFor(() -> text(doors, R.id.security_btn).equals("{fa-lock #fbff00} ОХРАНА"));
        // A door state of 1 on the server shows the locked icon in yellow.
        server.update("doors", "door0", "state", 1);
        waitFor(() -> text(doors, R.id.btn1).equals("{fa-lock #fbff00} ВХОДНАЯ ДВЕРЬ"));
    }

    @Test
    public void sensorsShowOkOrAlarm() throws Exception {
        signIn();
        View sensors = tab(3);
        waitFor(() -> text(sensors, R.id.btn2).equals("{fa-check-circle #00ff00} ДЫМ"));
        // Setting sensor1's state to 0 turns its check mark into a red alarm.
        server.update("sensors", "sensor1", "state", 0);
        waitFor(() -> text(sensors, R.id.btn2).equals("{fa-exclamation-circle #ff0000} ДЫМ"));
    }

    @Test
    public void climateShowsTemperaturesAndPlusMinusChangeTheSetOne() throws Exception {
        signIn();
        View climate = tab(4);
        waitFor(() -> text(climate, R.id.textViewTempSetVal).equals("23 °C"));
        assertEquals("В доме 22.5 °C На улице -3.0 °C", text(climate, R.id.textViewTempCaption) + " "
                + text(climate, R.id.textViewTempCurVal) + " " + text(climate, R.id.textViewTempOutdoorCaption)
                + " " + text(climate, R.id.textViewTempOutdoorCurVal));
        climate.findViewById(R.id.buttonTempPlus).performClick();
        waitFor(() -> text(climate, R.id.textViewTempSetVal).equals("24 °C"));
        climate.findViewById(R.id.buttonTempMinus).performClick();
        // Each plus or minus click moves the set temperature by one degree: 23, then 24, then 22
        // after two minus clicks.
        climate.findViewById(R.id.buttonTempMinus).performClick();
        waitFor(() -> text(climate, R.id.textViewTempSetVal).equals("22 °C"));
    }

    @Test
    public void failedReadingsShowAnErrorAndUnusedSensorsHideTheirBlock() throws Exception {
        signIn();
        View climate = tab(4);
        server.update("climates", "climate0", "cur_temp", "85.0");
        // climate0 feeds the indoor reading and climate1 the outdoor one; both 85.0 and -100.0 are
        // shown as "ошибка".
        server.update("climates", "climate1", "cur_temp", "-100.0");
        waitFor(() -> text(climate, R.id.textViewTempCurVal).equals("ошибка")
                && text(climate, R.id.textViewTempOutdoorCurVal).equals("ошибка"));
        // An empty indoor sensor id on the device hides the whole indoor block, while the outdoor
        // block stays.
        server.update("devices", "device0", "indoor_temp_sensor", "");
        waitFor(() -> climate.findViewById(R.id.climates_layout_indoor).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, climate.findViewById(R.id.climates_layout_outdoor).getVisibility());
    }

    @Test
    public void longPressRenamesAButton() throws Exception {
        signIn();
        View lamps = tab(0);
        waitFor(() -> text(lamps, R.id.btn1).endsWith("ГОСТИНАЯ"));
        lamps.findViewById(R.id.btn1).performLongClick();
        AlertDialog dialog = dialog();
        EditText caption = dialog.findViewById(R.id.caption);
        assertEquals("ГОСТИНАЯ", caption.getText().toString());
        caption.setText("Зал");
        apply(dialog);
        // The button shows its caption in upper case, so "Зал" appears as ЗАЛ.
        waitFor(() -> text(lamps, R.id.btn1).equals("{fa-lightbulb-o #fbff00} ЗАЛ"));
    }

    @Test
    public void longPressOnTheToolbarRenamesTheHome() throws Exception {
        signIn();
        activity.findViewById(R.id.toolbar).performLongClick();
        AlertDialog dialog = dialog();
        EditText caption = dialog.findViewById(R.id.caption);
        assertEquals("Дача на Озёрной", caption.getText().toString());
        caption.setText("Дом у моря");
        apply(dialog);
        // The toolbar title follows the new caption, as the button did.
        waitFor(() -> activity.getTitle().equals("Дом у моря"));
    }

    @Test
    public void statusButtonsFollowTheUsersOnlineStatus() throws Exception {
        signIn();
        waitFor(() -> shows(R.id.statusButtonOnline) && !shows(R.id.statusButtonOffline));
        // The status field is a map, and its online flag decides which of the two buttons is
        // shown.
        server.update("users", "user0", "status", Collections.singletonMap("online", false));
        waitFor(() -> shows(R.id.statusButtonOffline) && !shows(R.id.statusButtonOnline));
    }
}
