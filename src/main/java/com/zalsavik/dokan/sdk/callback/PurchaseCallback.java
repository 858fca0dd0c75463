/*
 * Reports how a purchase ended: either a token and status, or a cancel.
 */
package com.zalsavik.dokan.sdk.callback;

public interface PurchaseCallback {
    void onComplete(String token, int status);

    void onCancel();
}
