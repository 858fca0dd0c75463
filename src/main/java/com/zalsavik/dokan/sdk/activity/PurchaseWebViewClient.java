/*
 * Keeps PurchaseActivity's bar and address field in step with the web view. For each link it
 * intercepts, it shows the bar only when the URL contains the gateway host text, hides it
 * otherwise, and writes the URL into the field in two colors.
 */
package com.zalsavik.dokan.sdk.activity;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PurchaseWebViewClient extends WebViewClient {

    PurchaseActivity activity;
    EditText urlField;
    LinearLayout bottomBar;

    public PurchaseWebViewClient(PurchaseActivity activity, EditText urlField, LinearLayout bottomBar) {
        this.activity = activity;
        this.urlField = urlField;
        this.bottomBar = bottomBar;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        System.out.println("****** PurchaseWebViewClient.shouldOverrideUrlLoading: link<" + url + ">");

        if(url.contains("shaparak.ir")) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }


        Spannable s = new SpannableString(url);
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#7bb241")), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#555555")), 8, url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        urlField.setText(s);


        // Returning the base result leaves the actual loading to the web view; the client only
        // updates the display.
        return super.shouldOverrideUrlLoading(view, url);
    }

}
