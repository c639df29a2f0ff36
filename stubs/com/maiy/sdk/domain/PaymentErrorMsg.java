// Stand-in for the game platform's SDK, which can't be had: a payment that did not go through.
package com.maiy.sdk.domain;

public class PaymentErrorMsg {
}
