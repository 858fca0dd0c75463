/*
 * Object the purchase page's JavaScript calls through a WebView interface. Contact requests go
 * straight to PurchaseActivity. Completion and cancel are posted to the UI thread, reported to the
 * PurchaseCallback, and then close the activity.
 */
package com.zalsavik.dokan.sdk.bridge;

import android.webkit.JavascriptInterface;

import com.zalsavik.dokan.sdk.activity.PurchaseActivity;
import com.zalsavik.dokan.sdk.callback.PurchaseCallback;

public class PurchaseBridge {
    private PurchaseActivity activity;
    private PurchaseCallback callback;

    public PurchaseBridge(PurchaseActivity activity, PurchaseCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @JavascriptInterface
    public void requestContact() {
        activity.requestContact();
    }

    @JavascriptInterface
    public void onComplete(final String token, final int status) {
        // @JavascriptInterface methods run on a WebView thread, not the main one, so the callback
        // and finish are posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(token, status);
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void onCancel() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onCancel();
                activity.finish();
            }
        });
    }
}
