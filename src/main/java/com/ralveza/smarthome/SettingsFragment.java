/*
 * Shows the smart-home device's settings, kept in step with the Meteor client's local collections,
 * and sends each user change to the server as a Meteor method call. onViewCreated finds the views,
 * attaches the listeners and, when connected, fills the screen from the cached "devices" and
 * "firmwares" documents. setDocument and setFirmware can be called again later to refresh it; both
 * store values in fields and then run checkFirmware, which decides from those values which
 * firmware update views to show. The Meteor client is kept in a static field, so the nested phone
 * dialog and SingleChoiceDialogFragment can call methods through it.
 */
package com.ralveza.smarthome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import im.delight.android.ddp.Meteor;
import im.delight.android.ddp.db.Document;
import im.delight.android.ddp.db.Query;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {
    /**
     * Static and package-visible so dialog fragments can reach the client without a reference to
     * this fragment; it is reassigned on every onViewCreated.
     */
    protected static Meteor mMeteor;
    /**
     * Becomes true only at the end of onViewCreated; setDocument and setFirmware do nothing while
     * it is false, because the views they write to are still null.
     */
    private boolean initialized = false;
    private TextView mSettingsID;
    private TextView mBuildTime;
    private TextView mBuildTimeUpdate;
    private TextView mUpdateProcess;
    private TextView mRestart;

    private TextView mIndoorTempSensor;
    private TextView mOutdoorTempSensor;
    private TextView mPhoneNumber;

    private String mFirmwareBuildTimeStr;
    private String mDeviceBuildTimeStr;
    /**
     * The three build-time ints start at 0 and change only when the matching field is present, so
     * a missing field keeps the last value seen.
     */
    private int mFirmwareBuildTime;
    private int mDeviceBuildTime;
    private int mUpdateTo;
    /**
     * The spinner position last read from the device document for each programming button; it lets
     * the spinner listeners skip calls that would only echo the server's own value back.
     */
    private int[] mProgButtons;
    private Spinner mProgrammingButton1Spinner;
    private Spinner mProgrammingButton2Spinner;
    private Button mProgrammingButton1Button;
    private Button mProgrammingButton2Button;

    /**
     * Set by setDocument when the device document has no build_time_str; while true, checkFirmware
     * keeps all update views hidden.
     */
    private boolean mNoUpdate = false;

    private Button mButtonReboot;
    private Button mButtonUpdate;
    private Button mButtonChangeUsername;
    private Button mButtonChangePassword;
    private Button mButtonExit;

    private CheckBox mRegularSwitches;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be MainActivity, or this cast throws.
        mMeteor = ((MainActivity) getActivity()).getMeteor();

        mSettingsID = view.findViewById(R.id.settings_id_textview);
        mBuildTime = view.findViewById(R.id.settings_build_time_textview);
        mBuildTimeUpdate = view.findViewById(R.id.settings_build_time_update_textview);
        mUpdateProcess = view.findViewById(R.id.settings_update_process_textview);
        mRestart = view.findViewById(R.id.settings_restart_textview);

        mIndoorTempSensor = view.findViewById(R.id.settings_indoor_sensor_textview);
        mOutdoorTempSensor = view.findViewById(R.id.settings_outdoor_sensor_textview);
        mPhoneNumber = view.findViewById(R.id.settings_phone_number_textview);
        // Opens the phone dialog pre-filled with the number currently shown, in the child fragment
        // manager.
        mPhoneNumber.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                FragmentManager fm = getChildFragmentManager();
                PhoneDialogFragment.newInstance(mPhoneNumber.getText().toString()).show(fm, "dialog");
            }
        });

        mButtonReboot = view.findViewById(R.id.reboot_button);
        mButtonReboot.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                mMeteor.call("settings.restart", new Object[]{1});
            }
        });

        mButtonUpdate = view.findViewById(R.id.update_firmware_button);
        mButtonUpdate.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                mMeteor.call("settings.set_update_url");
            }
        });

        mRegularSwitches = view.findViewById(R.id.regular_switches_checkbox);
        mRegularSwitches.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                System.out.println("checkbox on changed");
                // Sends 1 or 0, the same encoding setDocument reads back from regular_switches.
                mMeteor.call("settings.set_regular_switches", new Object[]{isChecked ? 1 : 0});
            }
        });

        mProgrammingButton1Button = view.findViewById(R.id.settings_programming_button1_button);
        mProgrammingButton1Spinner = view.findViewById(R.id.settings_programming_button1_spinner);
        // One adapter feeds both spinners, so both offer the same choices in the same order, and
        // positions mean the same thing for each.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.programming_button_choises, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProgrammingButton1Spinner.setAdapter(adapter);
        mProgrammingButton2Button = view.findViewById(R.id.settings_programming_button2_button);
        mProgrammingButton2Spinner = view.findViewById(R.id.settings_programming_button2_spinner);
        mProgrammingButton2Spinner.setAdapter(adapter);

        // Arrays let the loop below wire both button and spinner pairs by index.
        final Button[] programmingButtons = new Button[]{mProgrammingButton1Button, mProgrammingButton2Button};
        final Spinner[] programmingSpinners = new Spinner[]{mProgrammingButton1Spinner, mProgrammingButton2Spinner};
        mProgButtons = new int[2];
        for (int i = 0; i < 2; ++i) {
            // A final copy of the loop index is needed for the anonymous listener; finalI 0 is
            // button 1 and finalI 1 is button 2.
            final int finalI = i;
            programmingSpinners[i].setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("On item selected " + finalI + " " + id);
                // Positions 0 and 1 need no extra choice, so the helper button is hidden; 2 and 3
                // show it with a picker for lights or wall plugs.
                switch (position) {
                    case 0:
                        programmingButtons[finalI].setVisibility(View.GONE);
                        break;
                    case 1:
                        programmingButtons[finalI].setVisibility(View.GONE);
                        break;
                    case 2: // Choose lights
                        programmingButtons[finalI].setText("Выбрать источники света");
                        programmingButtons[finalI].setVisibility(View.VISIBLE);
                        // Each selection replaces the helper button's click listener, so the
                        // button always opens the picker matching the current spinner position.
                        programmingButtons[finalI].setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Captions come from the lamp documents with num 0 to 5, in order,
                                // so captions[i] labels the lamp numbered i.
                                String captions[] = new String[6];
                                for (int i = 0; i < 6; ++i) {
                                    Query query = mMeteor.getDatabase().getCollection("lamps")
                                            .whereEqual("num", i);
                                    captions[i] = (String) query.findOne().getField("caption");
                                }

                                Query query = mMeteor.getDatabase().getCollection("devices");
                                Document document = query.findOne();
                                // The field name is built from the button number, so finalI 0
                                // reads prog_button1_lights.
                                ArrayList<Integer> values = (ArrayList<Integer>) document.getField(String.format("prog_button%d_lights", (finalI + 1)));
                                FragmentManager fm = getChildFragmentManager();
                                // The dialog receives the button number, the method to call, the
                                // number of items, their captions and the indices already chosen.
                                SelectCheckboxesDialogFragment.newInstance(finalI+1, "Выбор источников света",
                                        String.format("Пожалуйста, выберите источники света, которые будут управляться программируемой кнопкой %d:", (finalI + 1)),
                                        "settings.prog_button_lights", 6, captions, values).show(fm, "dialog");
                            }
                        });
                        break;
                    case 3: // Choose wallplugs
                        programmingButtons[finalI].setText("Выбрать розетки");
                        programmingButtons[finalI].setVisibility(View.VISIBLE);
                        programmingButtons[finalI].setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                String captions[] = new String[4];
                                for (int i = 0; i < 4; ++i) {
                                    Query query = mMeteor.getDatabase().getCollection("wallplugs")
                                            .whereEqual("num", i);
                                    captions[i] = (String) query.findOne().getField("caption");
                                }

                                Query query = mMeteor.getDatabase().getCollection("devices");
                                Document document = query.findOne();
                                ArrayList<Integer> values = (ArrayList<Integer>) document.getField(String.format("prog_button%d_wallplugs", (finalI + 1)));
                                FragmentManager fm = getChildFragmentManager();
                                SelectCheckboxesDialogFragment.newInstance(finalI+1, "Выбор розеток",
                                        String.format("Пожалуйста, выберите розетки, которые будут управляться программируемой кнопкой %d:", (finalI + 1)),
                                        "settings.prog_button_wallplugs", 4, captions, values).show(fm, "dialog");
                            }
                        });
                        break;
                }
                // setDocument stores the server's value in mProgButtons before calling
                // setSelection, so the selection event it causes matches and sends nothing. The
                // first layout selects position 0 while mProgButtons is still 0, so that event
                // sends nothing either. Only a real user change, such as stored 1 and picked 3,
                // calls settings.prog_button with (button number, 3).
                if (position != mProgButtons[finalI]) {
                    mMeteor.call("settings.prog_button", new Object[]{(finalI + 1), position});
                }
                }

                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        mButtonChangeUsername = view.findViewById(R.id.change_username_button);
        mButtonChangeUsername.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Takes the first cached user document that has a username; when there is none,
                // the dialog opens with an empty name.
                Query query = mMeteor.getDatabase().getCollection("users").whereNotNull("username");
                Document document = query.findOne();
                String username = "";
                if (document != null) {
                    username = (String) document.getField("username");
                }
                FragmentManager fm = getChildFragmentManager();
                ChangeUsernamePasswordDialogFragment.newInstance(ChangeUsernamePasswordDialogFragment.USERNAME, username)
                        .show(fm, "dialog");
            }
        });

        mButtonChangePassword = view.findViewById(R.id.change_password_button);
        mButtonChangePassword.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                FragmentManager fm = getChildFragmentManager();
                ChangeUsernamePasswordDialogFragment.newInstance(ChangeUsernamePasswordDialogFragment.PASSWORD, "")
                        .show(fm, "dialog");
            }
        });

        mButtonExit = view.findViewById(R.id.exit_button);
        mButtonExit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The hosting application must be SmarthomeApplication; logging out is left to it.
                SmarthomeApplication app = (SmarthomeApplication) getActivity().getApplication();
                app.Logout();
            }
        });

        // Both labels share one listener factory and differ only in the method they call.
        mIndoorTempSensor.setOnClickListener(getTempSensorsChoiceListener("settings.set_indoor_sensor"));
        mOutdoorTempSensor.setOnClickListener(getTempSensorsChoiceListener("settings.set_outdoor_sensor"));

        // The flag is set before the initial fill so setDocument and setFirmware accept it; when
        // offline, the screen waits for later calls to those methods.
        initialized = true;
        if (mMeteor.isConnected()) {
            Document document = mMeteor.getDatabase().getCollection("devices").findOne();
            if (document != null) {
                setDocument(document);
            }
            document = mMeteor.getDatabase().getCollection("firmwares").findOne();
            if (document != null) {
                setFirmware(document);
            }
        }
    }

    /**
     * Builds a listener that offers the device's 1-Wire sensor list with a placeholder at index 0,
     * preselecting the entry matching the clicked label's text.
     */
    private View.OnClickListener getTempSensorsChoiceListener(final String method) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Query query = mMeteor.getDatabase().getCollection("devices");
                Document document = query.findOne();
                // The list is copied before the placeholder is inserted, so the cached document's
                // list is not modified.
                ArrayList<String> values = new ArrayList<>((ArrayList<String>) document.getField("w1_sensors"));
                values.add(0, "Не задействован");
                FragmentManager fm = getFragmentManager();
                // With sensors [a, b] the choices become [placeholder, a, b]; a label showing b
                // preselects 2, the placeholder preselects 0, and text not in the list gives -1,
                // so no row is checked.
                SingleChoiceDialogFragment.newInstance(values.indexOf(((TextView) v).getText().toString()), method, values).show(fm, "Dialog");
            }
        };
    }

    /**
     * Hides all update views first, then shows at most one state: an update offer or a
     * scheduled-update note.
     */
    private void checkFirmware() {
        mUpdateProcess.setVisibility(View.GONE);
        mBuildTimeUpdate.setVisibility(View.GONE);
        mButtonUpdate.setVisibility(View.GONE);

        if (mNoUpdate) {
            return;
        }
        // With firmware 200 and update_to 100, the update button is offered; with update_to 200
        // and device 150, the scheduled note shows instead; when all three are 200, nothing shows.
        if (mFirmwareBuildTime > mUpdateTo) {
            mBuildTimeUpdate.setVisibility(View.VISIBLE);
            mButtonUpdate.setVisibility(View.VISIBLE);
        }
        else if (mFirmwareBuildTime != mDeviceBuildTime) {
            mUpdateProcess.setText("Запланировано обновление до версии: " + mFirmwareBuildTimeStr);
            mUpdateProcess.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the newest available firmware's build time and label and re-runs the update check;
     * calls before initialization or with null are ignored.
     */
    public void setFirmware(Document document) {
        if (initialized && document != null) {
            Object r = document.getField("build_time");
            if (r != null) {
                // The cast requires build_time to be stored as an Integer.
                mFirmwareBuildTime = (int) r;
            }
            r = document.getField("build_time_str");
            if (r != null) {
                mFirmwareBuildTimeStr = (String) r;
                mBuildTimeUpdate.setText("Обновление: " + mFirmwareBuildTimeStr);
            }
            checkFirmware();
        }
    }

    /**
     * Copies each field of the device document to its view, hiding views whose field is missing,
     * then re-runs the update check with the new device build time and update target.
     */
    public void setDocument(Document document) {
        if (initialized && document != null) {
            Object r = document.getField("id");
            if (r != null) {
                String IDs = (String) r;
                mSettingsID.setText(IDs);
            }

            // 0 shows the reboot button, 1 and 2 show a status text instead; another number leaves
            // both views as they were, and no field hides both.
            r = document.getField("restart");
            if (r != null) {
                int restart = (int) r;
                if (restart == 0) {
                    mButtonReboot.setVisibility(View.VISIBLE);
                    mRestart.setVisibility(View.GONE);
                } else if (restart == 1) {
                    mButtonReboot.setVisibility(View.GONE);
                    mRestart.setText("Запланирована перезагрузка");
                    mRestart.setVisibility(View.VISIBLE);
                } else if (restart == 2) {
                    mButtonReboot.setVisibility(View.GONE);
                    mRestart.setText("Выполняется перезагрузка");
                    mRestart.setVisibility(View.VISIBLE);
                }
            } else {
                mButtonReboot.setVisibility(View.GONE);
                mRestart.setVisibility(View.GONE);
            }

            // Without a device build string, updates are treated as unavailable and every update
            // view is hidden.
            r = document.getField("build_time_str");
            if (r != null) {
                mDeviceBuildTimeStr = (String) r;
                mBuildTime.setText("Текущая: " + mDeviceBuildTimeStr);
                mBuildTime.setVisibility(View.VISIBLE);
                mNoUpdate = false;
            } else {
                mUpdateProcess.setVisibility(View.GONE);
                mBuildTimeUpdate.setVisibility(View.GONE);
                mButtonUpdate.setVisibility(View.GONE);
                mBuildTime.setVisibility(View.GONE);
                mNoUpdate = true;
            }

            r = document.getField("build_time");
            if (r != null) {
                mDeviceBuildTime = (int) r;
            }

            r = document.getField("update_to");
            if (r != null) {
                mUpdateTo = (int) r;
            }

            r = document.getField("regular_switches");
            if (r != null) {
                int regularSwitches = (int) r;
                if (regularSwitches == 1) {
                    mRegularSwitches.setChecked(true);
                } else {
                    mRegularSwitches.setChecked(false);
                }
                mRegularSwitches.setVisibility(View.VISIBLE);
            } else {
                mRegularSwitches.setVisibility(View.GONE);
            }

            r = document.getField("phone_number");
            if (r != null) {
                String phone_number = (String) r;
                mPhoneNumber.setText(phone_number);
                mPhoneNumber.setVisibility(View.VISIBLE);
            } else {
                mPhoneNumber.setVisibility(View.GONE);
            }

            // Each stored value is written to mProgButtons before setSelection, which is what lets
            // the spinner listener tell this update apart from a user choice.
            r = document.getField("prog_button1");
            if (r != null) {
                mProgButtons[0] = (int) r;
                mProgrammingButton1Spinner.setSelection(mProgButtons[0]);
            }
            r = document.getField("prog_button2");
            if (r != null) {
                mProgButtons[1] = (int) r;
                mProgrammingButton2Spinner.setSelection(mProgButtons[1]);
            }

            // A missing or empty sensor id is shown as the placeholder label, the same text the
            // sensor chooser puts at index 0.
            r = document.getField("indoor_temp_sensor");
            if (r != null && !"".equals(r)) {
                mIndoorTempSensor.setText((String) r);
            } else {
                mIndoorTempSensor.setText("Не задействован");
            }
            r = document.getField("outdoor_temp_sensor");
            if (r != null && !"".equals(r)) {
                mOutdoorTempSensor.setText((String) r);
            } else {
                mOutdoorTempSensor.setText("Не задействован");
            }

            // Runs last so it sees the build times and update target set above.
            checkFirmware();
        }
    }


    /**
     * Static so the framework can recreate it; it calls the server through the outer class's
     * static Meteor client.
     */
    public static class PhoneDialogFragment extends DialogFragment {
        private EditText mPhoneNumber;
        private String mNum;

        static PhoneDialogFragment newInstance(String num) {
            PhoneDialogFragment fragment = new PhoneDialogFragment();
            Bundle args = new Bundle();
            args.putString("num", num);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            builder.setMessage("Введите номер телефона, который будет использоваться для SMS оповещений в формате 79123456789");
            builder.setTitle("Настройка номера телефона");

            View dialogView = inflater.inflate(R.layout.phone_number_dialog, null);
            mPhoneNumber = dialogView.findViewById(R.id.number);

            // The number is passed through the arguments bundle, so it survives recreation of the
            // dialog.
            mNum = getArguments().getString("num");
            if (mNum != null) {
                mPhoneNumber.setText(mNum);
            }

            builder.setView(dialogView)
                    .setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Sends the text exactly as typed; the negative button only closes the
                            // dialog.
                            mMeteor.call("settings.set_phone_number", new Object[]{mPhoneNumber.getText().toString()});
                        }
                    })
                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { }
                    });
            return builder.create();
        }
    }
}
