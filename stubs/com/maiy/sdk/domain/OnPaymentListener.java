// Stand-in for the game platform's SDK, which can't be had: the payment's answer.
package com.maiy.sdk.domain;

public interface OnPaymentListener {
    void paymentSuccess(PaymentCallbackInfo paymentCallbackInfo);

    void paymentError(PaymentErrorMsg paymentErrorMsg);
}
