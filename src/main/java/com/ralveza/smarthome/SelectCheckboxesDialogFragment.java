/*
 * Shows up to six checkboxes, labelled and pre-checked from its arguments, and on Apply sends
 * their states as a list of 1s and 0s to a Meteor method. newInstance stores every value in the
 * fragment arguments, so they survive recreation, and onCreateDialog reads them back, binds the
 * checkbox views and hides the unused ones. The call goes through the static
 * SettingsFragment.mMeteor.
 */
package com.ralveza.smarthome;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import java.util.ArrayList;

/**
 * Диалоговое окно выбора
 */
public class SelectCheckboxesDialogFragment extends DialogFragment {

    // флажки выбора
    private CheckBox[] mCheckBoxes;
    /**
     * Заголовок диалога
     */
    private String mCaption;

    /**
     * Текст сообщения
     */
    private String mText;

    /**
     * Метод, который будет вызван при нажатии ОК
     */
    private String mMethod;

    /**
     * mNum is sent as the first method argument; mCount is how many checkboxes are used and must
     * not exceed six or the lengths of mCaptions and mValues.
     */
    private int mNum;
    private int mCount;
    private String[] mCaptions;
    private ArrayList<Integer> mValues;

    /**
     * Values in the list use 1 for checked and any other number for unchecked; either array may be
     * null.
     */
    static SelectCheckboxesDialogFragment newInstance(int num, String caption, String text, String method, int count, String[] captions, ArrayList<Integer> values) {
        SelectCheckboxesDialogFragment f = new SelectCheckboxesDialogFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        args.putString("caption", caption);
        args.putString("text", text);
        args.putString("method", method);
        args.putInt("count", count);
        args.putStringArray("captions", captions);
        args.putIntegerArrayList("values", values);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is passed because the builder attaches the view to the dialog.
        View selectBooleanDialogFragmentView = inflater.inflate(R.layout.select_checkboxes_dialog, null);

        // Six slots match the checkbox IDs numbered 1 to 6 in the layout.
        mCheckBoxes = new CheckBox[6];

        for (int i = 0; i < 6; i++) {
            // Index i is bound to the ID named ...checkbox(i + 1), looked up by name at runtime.
            String CheckBoxID = "settings_programming_button2_checkbox" + (i + 1);
            mCheckBoxes[i] = selectBooleanDialogFragmentView.findViewById(getResources().getIdentifier(CheckBoxID, "id", getActivity().getPackageName()));
        }

        mCaption = getArguments().getString("caption");
        mText = getArguments().getString("text");
        builder.setMessage(mText);
        builder.setTitle(mCaption);

        mNum = getArguments().getInt("num");
        mMethod = getArguments().getString("method");
        mCount = getArguments().getInt("count");
        mCaptions = getArguments().getStringArray("captions");
        mValues = getArguments().getIntegerArrayList("values");

        // A box is checked only when its value equals 1; a count over six or over the array
        // lengths throws an index exception here.
        for (int i = 0; i < mCount; i++) {
            if (mCaptions != null) {
                mCheckBoxes[i].setText(mCaptions[i]);
            }
            if (mValues != null) {
                mCheckBoxes[i].setChecked(mValues.get(i) == 1);
            }
        }
        // hide non user buttons
        for (int i = mCount; i < 6; i++) {
            mCheckBoxes[i].setVisibility(View.GONE);
        }

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(selectBooleanDialogFragmentView)
                // Add action buttons
                .setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ArrayList<Integer> values = new ArrayList<Integer>(6);
                        for (int i = 0; i < mCount; i++) {
                            // States go in box order; with count 3 and the first and third
                            // checked, the method receives mNum and [1, 0, 1].
                            values.add(mCheckBoxes[i].isChecked() ? 1 : 0);
                        }
                        // call meteor method
                        SettingsFragment.mMeteor.call(mMethod, new Object[]{mNum, values});
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; no method is called.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
