// Stand-in for the game platform's SDK, which can't be had: a completed payment.
package com.maiy.sdk.domain;

public class PaymentCallbackInfo {
}
