/*
 * Gives page scripts, under the name DokanBridge, a fixed SDK version of 22 and whether the device
 * currently has a network connection.
 */
package com.zalsavik.dokan.sdk.bridge;

import android.webkit.JavascriptInterface;

import com.zalsavik.dokan.sdk.activity.PurchaseActivity;
import com.zalsavik.dokan.sdk.image.NetworkUtils;

public class SdkBridge {
    private PurchaseActivity activity;

    public SdkBridge(PurchaseActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public int getSDKVersion() {
        return 22;
    }

    @JavascriptInterface
    public boolean isInternetConnected() {
        return NetworkUtils.isConnected(activity);
    }
}
