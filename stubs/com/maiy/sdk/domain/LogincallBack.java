// Stand-in for the game platform's SDK, which can't be had: what a successful login hands back.
package com.maiy.sdk.domain;

public class LogincallBack {
    public String username;
}
