package com.brivivel.android.app.model.profile;

/**
 * action tells whether the call logged into an existing profile or registered a new one.
 */
public class LoginResponse {

    public enum Action {
        login,
        register
    }

    public Action action;
}
