/*
 * Shows the login form and, on each tap of the sign-in button, hands the typed login and password
 * to the hosting activity as plain strings through OnFragmentInteractionListener; this fragment
 * makes no checks and no calls of its own.
 */
package com.ralveza.smarthome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Экран авторизации: логин, пароль и кнопка входа, которая передаёт их активности
 */
public class LoginFragment extends Fragment {

    private EditText mLogin;
    private EditText mPassword;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String login, String password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mLogin = view.findViewById(R.id.login);
        mPassword = view.findViewById(R.id.password);
        // The activity is cast on every click, so a host that does not implement the listener
        // fails only at the first tap, with a ClassCastException; empty fields are passed on as
        // empty strings.
        view.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(
                        mLogin.getText().toString(), mPassword.getText().toString());
            }
        });
        return view;
    }
}
