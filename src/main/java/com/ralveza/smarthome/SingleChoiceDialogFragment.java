/*
 * Shows a single-choice list taken from its arguments, with one row preselected, and calls the
 * named Meteor method with the chosen string when the user applies. Tapping a row only updates
 * mSelected; nothing is sent until the positive button. It calls through SettingsFragment's static
 * Meteor client, so that fragment must have set it first.
 */
package com.ralveza.smarthome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SingleChoiceDialogFragment extends DialogFragment {
    /**
     * Index of the checked row; the positive button reads it.
     */
    private int mSelected = 0;
    CharSequence[] mVariants;

    public static final String METHOD = "method";
    public static final String DATA = "items";
    public static final String SELECTED = "selected";

    String mMethod;

    static SingleChoiceDialogFragment newInstance(int selected, String method, ArrayList<String> items) {
        SingleChoiceDialogFragment dialog = new SingleChoiceDialogFragment();
        Bundle b = new Bundle();
        b.putStringArrayList(DATA, items);
        b.putInt(SELECTED, selected);
        b.putString(METHOD, method);
        dialog.setArguments(b);
        return dialog;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle("Выбор датчика");
        dialogBuilder.setCancelable(true);
        dialogBuilder.setNegativeButton("Отменить", null);
        dialogBuilder.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Item 0 means "not used" and is sent as an empty string
                CharSequence val = "";
                // With selected -1 and no row tapped, the test fails and the empty string is sent.
                if (mSelected > 0) {
                    val = mVariants[mSelected];
                }
                SettingsFragment.mMeteor.call(mMethod, new Object[]{val});
            }
        });

        // The arguments are read after the positive listener is built, which works because that
        // listener runs only on a click, once mVariants and mMethod are set.
        List<String> list = (List) b.get(DATA);
        mMethod = (String) b.get(METHOD);
        mSelected = b.getInt(SELECTED);
        mVariants = list.toArray(new CharSequence[list.size()]);

        // A preselected index of -1 shows the list with no row checked.
        dialogBuilder.setSingleChoiceItems(mVariants, mSelected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mSelected = whichButton;
            }
        });

        return dialogBuilder.create();
    }
}
