// Stand-in for the game platform's SDK, which can't be had: a failed or cancelled login.
package com.maiy.sdk.domain;

public class LoginErrorMsg {
}
