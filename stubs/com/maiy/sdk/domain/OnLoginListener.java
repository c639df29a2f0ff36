// Stand-in for the game platform's SDK, which can't be had: the login's answer.
package com.maiy.sdk.domain;

public interface OnLoginListener {
    void loginSuccess(LogincallBack logincallBack);

    void loginError(LoginErrorMsg loginErrorMsg);
}
