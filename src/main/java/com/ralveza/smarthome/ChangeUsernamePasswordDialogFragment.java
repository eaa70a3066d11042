/*
 * One dialog with three text fields serves both a username change and a password change, chosen by
 * the type argument (USERNAME or PASSWORD). onCreateDialog sets the title, input types and hints
 * for that type and pre-fills the current name in username mode. On Apply the two new-value fields
 * must match and be non-empty, otherwise a toast explains why. When they pass, it calls
 * "user.name" with the new name or "changePassword" with old and new password on
 * SettingsFragment.mMeteor, and a ResultListener toasts success or failure.
 */
package com.ralveza.smarthome;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import im.delight.android.ddp.ResultListener;

public class ChangeUsernamePasswordDialogFragment extends DialogFragment {

    /**
     * Either USERNAME or PASSWORD; any other value gives a dialog with no title whose Apply sends
     * nothing.
     */
    private int mType;
    /**
     * Each EditText sits inside a TextInputLayout, and hints are set on the layout rather than on
     * the field.
     */
    private TextInputLayout mOldTIL;
    private EditText mOld;
    private TextInputLayout mNewTIL;
    private EditText mNew;
    private TextInputLayout mNew2TIL;
    private EditText mNew2;
    /**
     * Used only to pre-fill the old-value field in username mode.
     */
    private String mUsername;

    public static final int USERNAME = 0, PASSWORD = 1;

    /**
     * The username is stored as given and may be null; it matters only for USERNAME.
     */
    static ChangeUsernamePasswordDialogFragment newInstance(int type, String username) {
        ChangeUsernamePasswordDialogFragment f = new ChangeUsernamePasswordDialogFragment();

        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("username", username);

        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.change_username_password_dialog, null);

        mOldTIL = view.findViewById(R.id.oldTIL);
        mOld = view.findViewById(R.id.old);
        // The password ids are reused for the new-username fields in username mode.
        mNewTIL = view.findViewById(R.id.passwordTIL);
        mNew = view.findViewById(R.id.password);
        mNew2TIL = view.findViewById(R.id.password2TIL);
        mNew2 = view.findViewById(R.id.password2);

        mType = getArguments().getInt("type");
        mUsername = getArguments().getString("username");

        if (mType == USERNAME) {
            builder.setTitle("Смена имени пользователя");
            // Plain text so names stay visible; password mode below masks all three fields.
            mOld.setInputType(InputType.TYPE_CLASS_TEXT);
            mOldTIL.setHint("Текущее имя пользователя");
            mNew.setInputType(InputType.TYPE_CLASS_TEXT);
            mNewTIL.setHint("Новое имя пользователя");
            mNew2.setInputType(InputType.TYPE_CLASS_TEXT);
            mNew2TIL.setHint("Новое имя пользователя");
            // Only pre-filled; this old-name value is never sent or compared.
            mOld.setText(mUsername);
        }
        else if (mType == PASSWORD) {
            builder.setTitle("Смена пароля");
            mOld.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mOldTIL.setHint("Текущий пароль");
            mNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mNewTIL.setHint("Новый пароль");
            mNew2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mNew2TIL.setHint("Повтор нового пароля");
        }

        // Set the layout for the dialog
        builder.setView(view)
                // Add action buttons
                .setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Captured as final so the result listeners can show toasts after the call
                        // returns.
                        final Context ctx = ((Dialog) dialog).getContext();
                        // Mismatch is checked first, so two empty fields ("" and "") pass it and
                        // are caught by the empty check below.
                        if (!mNew.getText().toString().equals(mNew2.getText().toString())) {
                            if (mType == USERNAME)
                                Toast.makeText(ctx, "Введенные имена не совпадают", Toast.LENGTH_SHORT).show();
                            else if (mType == PASSWORD)
                                Toast.makeText(ctx, "Введенные пароли не совпадают", Toast.LENGTH_SHORT).show();
                        }
                        else if (mNew.getText().toString().isEmpty()) {
                            if (mType == USERNAME)
                                Toast.makeText(ctx, "Имя не может быть пустым", Toast.LENGTH_SHORT).show();
                            else if (mType == PASSWORD)
                                Toast.makeText(ctx, "Пароль не может быть пустым", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // A username change sends only the new name; the old-name field plays
                            // no part in the call.
                            if (mType == USERNAME)
                                SettingsFragment.mMeteor.call("user.name",
                                        new Object[]{mNew.getText().toString()}, new ResultListener() {
                                    @Override
                                    public void onSuccess(String result) {
                                        Toast.makeText(ctx, "Имя пользователя успешно изменено",
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onError(String error, String reason, String details) {
                                        // error, reason and details are dropped; the user sees
                                        // only a generic message.
                                        Toast.makeText(ctx, "Ошибка смены имени пользователя",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            else if (mType == PASSWORD)
                                SettingsFragment.mMeteor.call("changePassword",
                                        new Object[]{mOld.getText().toString(), mNew.getText().toString()}, new ResultListener() {
                                            @Override
                                            public void onSuccess(String result) {
                                                // The result string is ignored; only which callback
                                                // runs decides the message.
                                                Toast.makeText(ctx, "Пароль успешно изменен",
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onError(String error, String reason, String details) {
                                                Toast.makeText(ctx, "Ошибка смены пароля",
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                        }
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
