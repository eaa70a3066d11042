/*
 * Drives the settings screen: firmware update and reboot requests, the regular-switches checkbox,
 * the phone number, the programmable buttons, the choice of temperature sensors, username and
 * password changes, and signing out. Each test signs in as the seed's user and opens the screen
 * from the menu. It then acts either through the app's views and dialogs or by changing a document
 * on the server with server.update, and waits for the other side to follow, because data moves
 * over the connection asynchronously.
 */
package com.ralveza.smarthome;

import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * Set by openSettings; text(int) reads only the views inside this container.
     */
    View settings;

    void openSettings() throws Exception {
        signIn();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        settings = activity.findViewById(R.id.settings_fragment_container);
    }

    String text(int id) {
        return text(settings, id);
    }

    /** Fills the username or password dialog that the button opens, and applies it. */
    void change(int button, String old, String first, String second) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = dialog();
        // Callers pass null for the username dialog, which is filled without its current-value
        // field; the password dialog needs the current password there.
        if (old != null) {
            ((EditText) dialog.findViewById(R.id.old)).setText(old);
        }
        ((EditText) dialog.findViewById(R.id.password)).setText(first);
        ((EditText) dialog.findViewById(R.id.password2)).setText(second);
        apply(dialog);
    }

    @Test
    public void menuShowsTheSettingsAndBackReturnsToTheTabs() throws Exception {
        openSettings();
        assertTrue(shows(R.id.settings_fragment_container));
        assertFalse(shows(R.id.container));
        activity.onBackPressed();
        assertTrue(shows(R.id.container));
        assertFalse(shows(R.id.settings_fragment_container));
    }

    @Test
    public void newerFirmwareOffersTheUpdateThenShowsItScheduled() throws Exception {
        openSettings();
        // The update line appears only once the device's data has arrived, so this waits before
        // the plain assertion that follows.
        waitFor(() -> text(R.id.settings_build_time_update_textview).equals("Обновление: 09.03.2024 16:00"));
        assertEquals("SH-0001A7 Текущая: 14.11.2023 22:13",
                text(R.id.settings_id_textview) + " " + text(R.id.settings_build_time_textview));
        assertTrue(shows(R.id.update_firmware_button));
        activity.findViewById(R.id.update_firmware_button).performClick();
        waitFor(() -> shows(R.id.settings_update_process_textview));
        assertEquals("Запланировано обновление до версии: 09.03.2024 16:00", text(R.id.settings_update_process_textview));
        assertFalse(shows(R.id.update_firmware_button) || shows(R.id.settings_build_time_update_textview));
        // Setting build_time of device0 to 1710000000 on the server ends the scheduled state, and
        // the process line must hide again.
        server.update("devices", "device0", "build_time", 1710000000);
        waitFor(() -> !shows(R.id.settings_update_process_textview));
    }

    @Test
    public void rebootIsSentAndItsTextsFollowTheDevice() throws Exception {
        openSettings();
        waitFor(() -> shows(R.id.reboot_button));
        activity.findViewById(R.id.reboot_button).performClick();
        waitFor(() -> text(R.id.settings_restart_textview).equals("Запланирована перезагрузка"));
        assertFalse(shows(R.id.reboot_button));
        // A restart value of 2 on the device changes the text from scheduled to running.
        server.update("devices", "device0", "restart", 2);
        waitFor(() -> text(R.id.settings_restart_textview).equals("Выполняется перезагрузка"));
    }

    @Test
    public void regularSwitchesCheckboxFollowsAndSendsTheSetting() throws Exception {
        openSettings();
        CheckBox box = activity.findViewById(R.id.regular_switches_checkbox);
        // The seed starts with regular switches on; one click must store 0, and equals(0) compares
        // with an Integer, which is what Jackson gives for a small JSON number.
        waitFor(box::isChecked);
        box.performClick();
        waitFor(() -> device().getField("regular_switches").equals(0));
        server.update("devices", "device0", "regular_switches", 1);
        waitFor(box::isChecked);
    }

    @Test
    public void phoneNumberDialogSendsTheNewNumber() throws Exception {
        openSettings();
        waitFor(() -> text(R.id.settings_phone_number_textview).equals("79123456789"));
        activity.findViewById(R.id.settings_phone_number_textview).performClick();
        AlertDialog dialog = dialog();
        EditText number = dialog.findViewById(R.id.number);
        assertEquals("79123456789", number.getText().toString());
        number.setText("79990001122");
        apply(dialog);
        waitFor(() -> text(R.id.settings_phone_number_textview).equals("79990001122"));
    }

    @Test
    public void programmableButtonsChooseTheirLightsOrWallPlugs() throws Exception {
        openSettings();
        waitFor(() -> text(R.id.settings_programming_button1_button).equals("Выбрать источники света")
                && text(R.id.settings_programming_button2_button).equals("Выбрать розетки"));
        activity.findViewById(R.id.settings_programming_button1_button).performClick();
        AlertDialog dialog = dialog();
        CheckBox first = dialog.findViewById(R.id.settings_programming_button2_checkbox1);
        CheckBox third = dialog.findViewById(R.id.settings_programming_button2_checkbox3);
        assertEquals("Гостиная", first.getText().toString());
        assertTrue(first.isChecked() && !third.isChecked());
        third.setChecked(true);
        apply(dialog);
        // prog_button1_lights holds a 0 or 1 for each of six lights; the first and second are
        // already on, and checking the third makes the list 1, 1, 1, 0, 0, 0.
        waitFor(() -> device().getField("prog_button1_lights").equals(Arrays.asList(1, 1, 1, 0, 0, 0)));

        activity.findViewById(R.id.settings_programming_button2_button).performClick();
        dialog = dialog();
        // The wall-plug dialog reuses the same checkbox ids with the fifth hidden; unchecking the
        // first of four plugs gives 0, 0, 1, 0, so the seed had the first and third on.
        assertEquals(View.GONE, dialog.findViewById(R.id.settings_programming_button2_checkbox5).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.settings_programming_button2_checkbox1)).setChecked(false);
        apply(dialog);
        waitFor(() -> device().getField("prog_button2_wallplugs").equals(Arrays.asList(0, 0, 1, 0)));

        ((Spinner) activity.findViewById(R.id.settings_programming_button1_spinner)).setSelection(0);
        // Spinner item 0 stores prog_button1 as 0, and the button for choosing lights then hides.
        waitFor(() -> device().getField("prog_button1").equals(0));
        assertFalse(shows(R.id.settings_programming_button1_button));
    }

    @Test
    public void temperatureSensorsAreChosenFromTheDevicesList() throws Exception {
        openSettings();
        waitFor(() -> text(R.id.settings_indoor_sensor_textview).equals("28-0316a2791cff"));
        activity.findViewById(R.id.settings_outdoor_sensor_textview).performClick();
        // The outdoor dialog is applied unchanged here, and the later check that outdoor still
        // shows 28-0416b3a4c2ff confirms that its sensor stayed in place.
        apply(dialog());
        activity.findViewById(R.id.settings_indoor_sensor_textview).performClick();
        AlertDialog dialog = dialog();
        ListView list = dialog.getListView();
        // Four items: "Не задействован" at position 0, then the three sensors; the indoor sensor
        // is currently at position 1, and clicking position 3 picks 28-0517c4d5e6ff.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Не задействован", list.getAdapter().getItem(0).toString());
        assertEquals(1, list.getCheckedItemPosition());
        list.performItemClick(null, 3, 3);
        apply(dialog);
        waitFor(() -> text(R.id.settings_indoor_sensor_textview).equals("28-0517c4d5e6ff"));
        assertEquals("28-0416b3a4c2ff", text(R.id.settings_outdoor_sensor_textview));

        activity.findViewById(R.id.settings_outdoor_sensor_textview).performClick();
        dialog = dialog();
        dialog.getListView().performItemClick(null, 0, 0);
        apply(dialog);
        // Position 0 stores an empty string on the device, and the view shows "Не задействован"
        // for it.
        waitFor(() -> "".equals(device().getField("outdoor_temp_sensor")));
        assertEquals("Не задействован", text(R.id.settings_outdoor_sensor_textview));
    }

    @Test
    public void usernameChangesOnlyWhenBothNewNamesMatch() throws Exception {
        openSettings();
        activity.findViewById(R.id.change_username_button).performClick();
        // The current-name field holds the signed-in user; the next call to dialog() returns this
        // same latest dialog, so it can be closed.
        assertEquals(USER, ((EditText) dialog().findViewById(R.id.old)).getText().toString());
        dialog().dismiss();
        change(R.id.change_username_button, null, "petr", "pyotr");
        // These toasts are read right after apply without waitFor, so they must be shown within
        // that single idle.
        assertEquals("Введенные имена не совпадают", ShadowToast.getTextOfLatestToast());
        change(R.id.change_username_button, null, "", "");
        assertEquals("Имя не может быть пустым", ShadowToast.getTextOfLatestToast());
        change(R.id.change_username_button, null, "petr", "petr");
        waitFor(() -> "Имя пользователя успешно изменено".equals(ShadowToast.getTextOfLatestToast()));
        // The new name is read from the users collection the app holds, so it has to have come
        // back over the connection.
        assertEquals("petr", activity.getMeteor().getDatabase().getCollection("users").findOne().getField("username"));
    }

    @Test
    public void passwordChangeNeedsTheCurrentOneAndThenOnlyTheNewOneSignsIn() throws Exception {
        openSettings();
        activity.findViewById(R.id.change_password_button).performClick();
        // All three fields hide what is typed, as text inputs with the password variation.
        for (int field : new int[]{R.id.old, R.id.password, R.id.password2}) {
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    ((EditText) dialog().findViewById(field)).getInputType());
        }
        dialog().dismiss();
        change(R.id.change_password_button, "wrong", "new-secret", "new-secret");
        // A wrong current password ends in the error toast, and the second change below then uses
        // the real one.
        waitFor(() -> "Ошибка смены пароля".equals(ShadowToast.getTextOfLatestToast()));
        change(R.id.change_password_button, PASSWORD, "new-secret", "new-secret");
        waitFor(() -> "Пароль успешно изменен".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.exit_button).performClick();
        waitFor(() -> shows(R.id.login_fragment_container));
        signIn(USER, PASSWORD);
        // After the change the old password must leave the login form shown, and only new-secret
        // gets through.
        waitFor(() -> shows(R.id.login_fragment_container));
        signIn(USER, "new-secret");
        waitFor(() -> shows(R.id.container));
    }

    @Test
    public void exitButtonAndLogoutItemSignOut() throws Exception {
        openSettings();
        activity.findViewById(R.id.exit_button).performClick();
        waitFor(() -> shows(R.id.login_fragment_container) && !shows(R.id.settings_fragment_container));
        signIn(USER, PASSWORD);
        waitFor(() -> shows(R.id.container));
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        waitFor(() -> shows(R.id.login_fragment_container));
        // isLoggedIn reads the user id, which the result of the logout call clears.
        assertFalse(activity.getMeteor().isLoggedIn());
    }
}
