/*
 * Lets the user edit a caption and sends it to the server as a Meteor method call whose name the
 * caller supplies. The two short factories fix the dialog title and prompt and pass either -1 or a
 * button index to the full factory, which stores everything in the arguments bundle.
 * onCreateDialog reads the bundle back, pre-fills the text field and wires Apply to call
 * SettingsFragment.mMeteor with the caption alone (index -1) or with index and caption. Cancel
 * only closes the dialog.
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
import android.widget.EditText;

public class CaptionDialogFragment extends DialogFragment {

    private String mTitle;
    private String mMessage;
    private String mMethod;
    private int mIndex;
    private String mCaption;
    private EditText mCaptionEditText;

    /**
     * Caption not tied to a button: index -1 makes Apply send only the text.
     */
    static CaptionDialogFragment newInstance(String method, String caption) {
        return CaptionDialogFragment.newInstance(
                "Заголовок приложения",
                "Пожалуйста, введите новый заголовок:",
                method,
                -1,
                caption);
    }

    /**
     * Button caption: Apply sends the index ahead of the text, e.g. {2, "Lamp"}.
     */
    static CaptionDialogFragment newInstance(String method, int index, String caption) {
        return CaptionDialogFragment.newInstance(
                "Имя кнопки",
                "Введите новое имя для кнопки:",
                method,
                index,
                caption);
    }

    /**
     * Values go into the arguments bundle so they outlive framework re-creation of the fragment;
     * onCreateDialog reads them back under these same keys.
     */
    static CaptionDialogFragment newInstance(String title, String message, String method, int index, String caption) {
        CaptionDialogFragment f = new CaptionDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("method", method);
        args.putInt("index", index);
        args.putString("caption", caption);

        f.setArguments(args);

        return f;
    }



    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Null parent because the AlertDialog supplies the container through setView.
        View view = inflater.inflate(R.layout.caption_dialog, null);
        mCaptionEditText = view.findViewById(R.id.caption);
        mTitle = getArguments().getString("title");
        mMessage = getArguments().getString("message");

        builder.setMessage(mMessage);
        builder.setTitle(mTitle);
        mMethod = getArguments().getString("method");
        // getInt gives 0 for a missing key, but every factory here sets it.
        mIndex = getArguments().getInt("index");
        mCaption = getArguments().getString("caption");
        // A null caption leaves the field with whatever text the layout defines.
        if (mCaption != null)
            mCaptionEditText.setText(mCaption);
        // Set the layout for the dialog
        builder.setView(view)
                // Add action buttons
                .setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                    // The field's text is sent as is, including an empty string; nothing is
                    // validated here.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Index -1 means the caption is not tied to a button
                        if (mIndex == -1)
                            SettingsFragment.mMeteor.call(mMethod, new Object[]{mCaptionEditText.getText().toString()});
                        else
                            SettingsFragment.mMeteor.call(mMethod, new Object[]{mIndex, mCaptionEditText.getText().toString()});
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }
}
