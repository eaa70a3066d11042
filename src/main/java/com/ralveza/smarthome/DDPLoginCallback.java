/*
 * Reports the result of a login attempt as a single boolean status.
 */
package com.ralveza.smarthome;

public interface DDPLoginCallback {
    public void onLogin(boolean status);
}
