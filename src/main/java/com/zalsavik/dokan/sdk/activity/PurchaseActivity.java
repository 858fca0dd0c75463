/*
 * Runs a purchase inside a WebView and reports the outcome through the static PurchaseCallback.
 * When a return link starts the activity, it parses the link's key=value pairs into a
 * PurchaseResult, calls onComplete or onCancel, and finishes without showing anything. Otherwise
 * it builds a bar and web view in code. It then chains asynchronous Dokan calls, merchant first
 * and then user, to form the store URL, load it, and attach the JavaScript bridges and
 * PurchaseWebViewClient. Contact picking for the page uses request code 10001 for the permission
 * request, the pick, and the result.
 */
package com.zalsavik.dokan.sdk.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalsavik.dokan.common.dto.MerchantInformationDto;
import com.zalsavik.dokan.common.dto.ResponseDto;
import com.zalsavik.dokan.common.dto.UserInformationDto;
import com.zalsavik.dokan.common.model.PurchaseResult;
import com.zalsavik.dokan.sdk.api.Dokan;
import com.zalsavik.dokan.sdk.bridge.PurchaseBridge;
import com.zalsavik.dokan.sdk.bridge.SdkBridge;
import com.zalsavik.dokan.sdk.callback.GetMerchantCallback;
import com.zalsavik.dokan.sdk.callback.GetUserCallback;
import com.zalsavik.dokan.sdk.callback.PurchaseCallback;
import com.zalsavik.dokan.sdk.exception.TokenNotFoundException;
import com.zalsavik.dokan.sdk.helper.UiHelper;
import com.zalsavik.dokan.sdk.image.ImageDownloadTask;
import com.zalsavik.dokan.sdk.image.NetworkUtils;

public class PurchaseActivity extends Activity {

    /**
     * Shared by all instances. handleDeepLink strips "<scheme>://" from the incoming URI, so this
     * must be set before a return link arrives.
     */
    private static String scheme;
    /**
     * Lets the anonymous callbacks in onCreate pass the activity, because inside them this names
     * the callback object.
     */
    final PurchaseActivity self = this;
    /**
     * Static and shared by every instance. Deep links and the back key call onComplete or onCancel
     * on it, and it is handed to PurchaseBridge, so it must be set before the activity starts.
     */
    public static PurchaseCallback callback;
    private WebView webView;
    private EditText urlField;
    private LinearLayout bottomBar;
    private LinearLayout rootLayout;

    public static void setCallback(PurchaseCallback callback) {
        PurchaseActivity.callback = callback;
    }

    public static void setScheme(String scheme) {
        PurchaseActivity.scheme = scheme;
    }

    /**
     * Splits the text on '&' and each item on '=', so "token=ab12&status=3&error=false" gives
     * token ab12, status 3 and error false. Items with no value, such as "token=", are skipped,
     * and text after a second '=' is dropped. Any exception returns whatever was set up to that
     * point.
     */
    private PurchaseResult parseParameters(String data) {
        PurchaseResult purchaseResult = new PurchaseResult();

        try {
            String[] parameters = data.split("&");
            for (String item : parameters) {
                String[] pair = item.split("=");

                if (pair.length > 1) {
                    String key = pair[0];
                    String value = pair[1];

                    switch (key) {
                        case "token":
                            purchaseResult.setToken(value);
                            break;

                        case "status":
                            // A non-numeric status becomes -1 rather than failing the whole parse,
                            // while a missing status key leaves the default 0.
                            int status = -1;
                            try {
                                status = Integer.parseInt(value);
                    } catch (Exception e) {
                            }
                            purchaseResult.setStatus(status);
                            break;

                        case "error":
                            // Only the exact lowercase text "true" sets the flag; any other value
                            // counts as no error.
                            purchaseResult.setError(value.equals("true"));
                            break;

                        default:
                            System.out.println("****** parseParameters: Unknown key is found: key<" + key + ">");
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }

        return purchaseResult;
    }

    /**
     * Builds the whole view tree in code: a vertical root holding a bar (address field plus logo)
     * above a web view that takes the remaining height. The bar starts GONE and is shown only by
     * PurchaseWebViewClient.
     */
    private void buildLayout() {
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParams);
        // onCreate calls requestWindowFeature before this method runs, because Android rejects
        // feature requests once content has been added.
        addContentView(rootLayout, layoutParams);

        bottomBar = new LinearLayout(this);
        bottomBar.setBackgroundColor(Color.parseColor("#4a820c"));
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setPadding(UiHelper.toPx(this, 12), UiHelper.toPx(this, 10), UiHelper.toPx(this, 12), UiHelper.toPx(this, 10));
        bottomBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams bottomBarLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomBar.setLayoutParams(bottomBarLayoutParams);

        LinearLayout urlFieldWrapper = new LinearLayout(this);
        urlFieldWrapper.setBackgroundColor(Color.parseColor("#ffffff"));
        urlFieldWrapper.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the wrapper all the bar width left after the logo.
        LinearLayout.LayoutParams urlFieldWrapperLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        urlFieldWrapperLayoutParams.rightMargin = UiHelper.toPx(this, 12);
        urlFieldWrapperLayoutParams.weight = 1;
        urlFieldWrapper.setLayoutParams(urlFieldWrapperLayoutParams);

        ImageView lockIcon = new ImageView(this);
        lockIcon.setAdjustViewBounds(true);
        new ImageDownloadTask(lockIcon).execute("https://store.example/images/android/lockp.png");
        LinearLayout.LayoutParams lockIconLayoutParams = new LinearLayout.LayoutParams(UiHelper.toPx(this, 15), UiHelper.toPx(this, 15));
        lockIconLayoutParams.leftMargin = UiHelper.toPx(this, 5);
        lockIconLayoutParams.rightMargin = UiHelper.toPx(this, 5);
        lockIcon.setLayoutParams(lockIconLayoutParams);
        urlFieldWrapper.addView(lockIcon);

        urlField = new EditText(this);
        urlField.setBackgroundColor(Color.TRANSPARENT);
        // Not focusable, so the field only displays addresses and cannot be edited.
        urlField.setFocusable(false);
        urlField.setTypeface(Typeface.SANS_SERIF);
        urlField.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
        urlField.setLines(1);
        // Shows this fixed address until onCreate or PurchaseWebViewClient replaces it with the
        // current page URL.
        urlField.setText("https://bpm.shaparak.ir/pgwchannel/mpayment.mellat");
        urlField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams urlFieldLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        urlFieldLayoutParams.weight = 1;
        urlField.setLayoutParams(urlFieldLayoutParams);
        urlFieldWrapper.addView(urlField);

        bottomBar.addView(urlFieldWrapper);

        RelativeLayout logoWrapper = new RelativeLayout(this);
        logoWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ImageView logoIcon = new ImageView(this);
        logoIcon.setAdjustViewBounds(true);
        logoIcon.setLayoutParams(new LinearLayout.LayoutParams(UiHelper.toPx(this, 40), UiHelper.toPx(this, 40)));
        new ImageDownloadTask(logoIcon).execute("https://store.example/images/android/logop.png");
        logoWrapper.addView(logoIcon);

        bottomBar.addView(logoWrapper);
        rootLayout.addView(bottomBar);


        // Web view
        webView = new WebView(this);
        // Height 0 with weight 1 makes the web view fill whatever height the bar leaves.
        LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        webViewLayoutParams.weight = 1;
        webView.setLayoutParams(webViewLayoutParams);
        rootLayout.addView(webView);
        // -Web view
    }

    /**
     * Opens the system phone picker. The chosen row comes back to onActivityResult under request
     * code 10001.
     */
    private void pickContact() {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(pickContactIntent, 10001);
    }

    private boolean handleDeepLink() {
        Uri uri = getIntent().getData();
        if (uri == null) {
            return false;
        }

        String data = uri.toString().replace(scheme + "://", "");
        System.out.println("****** handleDeepLink: data<" + data + ">");

        PurchaseResult purchaseResult = parseParameters(data);
        if (purchaseResult.isError()) {
            callback.onCancel();
        } else {
            callback.onComplete(purchaseResult.getToken(), purchaseResult.getStatus());
        }

        return true;
    }

    /**
     * Picks a contact directly when READ_CONTACTS is granted. Otherwise it asks for the
     * permission, and onRequestPermissionsResult continues the pick.
     */
    public void requestContact() {
        if (UiHelper.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
            pickContact();
        } else {
            UiHelper.requestPermission(this, new String[]{Manifest.permission.READ_CONTACTS}, 10001);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            Uri contactData = data.getData();

            Cursor c = null;
            try {
                c = getContentResolver().query(contactData, null, null, null, null);
                if (c != null) {
                    // Only the first row of the picked URI is read.
                    c.moveToFirst();
                    int phoneIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                    String phoneNumber = c.getString(phoneIndex);
                    String contactName = c.getString(nameIndex);
                    // Removes spaces and keeps the last ten characters. For example, "+1 555 123
                    // 4567" becomes "+15551234567" (12 characters) and then "5551234567". Numbers
                    // shorter than ten characters become empty.
                    phoneNumber = phoneNumber.replace(" ", "").trim();
                    if (phoneNumber.length() >= 10) {
                        phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
                    } else {
                        phoneNumber = "";
                    }

                    // Escape values placed inside single-quoted JavaScript strings
                    String safeNumber = phoneNumber.replace("\\", "\\\\").replace("'", "\\'");
                    // Backslashes are doubled before quotes are escaped, so the backslash added
                    // for a quote is not doubled again; for example, O'Brien becomes O\'Brien.
                    String safeName = contactName == null ? null : contactName.replace("\\", "\\\\").replace("'", "\\'");

                    // Calls the currently loaded page's setPhoneNumber function with both values
                    // as single-quoted string literals.
                    webView.loadUrl("javascript:setPhoneNumber('" + safeNumber + "', '" + safeName + "')");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    // Runs on success and on failure, so the cursor is always released once it has
                    // been opened.
                    c.close();
                }
            }

        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A return link finishes here, so none of the window, layout or network work below runs
        // for it.
        if (handleDeepLink()) {
            finish();
            return;
        }

        if (NetworkUtils.isConnected(this)) {
            // Must come before buildLayout adds content, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(Color.parseColor("#185500"));
            }


            buildLayout();
            if (getActionBar() != null)
                getActionBar().hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Initialize the web view
            Dokan.clearWebCacheIfOutdated(this, webView);
            // JavaScript is needed both for the bridges and for the setPhoneNumber call in
            // onActivityResult.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            try {
                // The URL needs the merchant keyword and the user id, so the user request starts
                // only after the merchant response arrives.
                Dokan.getMerchant(self, new GetMerchantCallback() {
                    @Override
                    public void onResponse(MerchantInformationDto entity) {

                        final String keyword = entity.getKeyword();
                        try {
                            Dokan.getUser(self, new GetUserCallback() {
                                @Override
                                public void onResponse(ResponseDto<UserInformationDto> dto) {

                                    // With a null user response nothing is loaded and no callback
                                    // fires.
                                    if (dto != null) {
                                        try {

                                            // The response of this call is not used; the URL below
                                            // takes the user id from the getUser response.
                                            Dokan.fetchUserInfo(self, new GetUserCallback() {
                                                @Override
                                                public void onResponse(ResponseDto<UserInformationDto> dto) {

                                                }
                                            });

                                            // The URL ends with the keyword, the user id, then 22,
                                            // the same number SdkBridge reports as its version;
                                            // keyword "k" and id 7 give ".../index/k/7/22".
                                            String url = "https://store.example/purchase/index/" + keyword + "/" + dto.getEntity().getUserId() + "/22";
                                            Spannable s = new SpannableString(url);
                                            s.setSpan(new ForegroundColorSpan(Color.parseColor("#7bb241")), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            urlField.setText(s);
                                            webView.loadUrl(url);

                                            // Page scripts reach these objects by the names
                                            // PurchaseBridge and DokanBridge.
                                            webView.addJavascriptInterface(new PurchaseBridge(self, callback), "PurchaseBridge");
                                            webView.addJavascriptInterface(new SdkBridge(self), "DokanBridge");
                                            // The client receives the same address field and bar,
                                            // so it can toggle the bar and rewrite the address on
                                            // the navigations it intercepts.
                                            webView.setWebViewClient(new PurchaseWebViewClient(self, urlField, bottomBar));

                                        } catch (TokenNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            });
                        } catch (TokenNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (TokenNotFoundException e) {
                e.printStackTrace();
            }


        } else {
            // Without a connection the activity shows a short toast and finishes, and the callback
            // is not called.
            Toast.makeText(this, "اتصال به اینترنت برقرار نیست!", Toast.LENGTH_SHORT).show();
            finish();
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history and hides the bar. On the first page it cancels the
        // purchase and closes.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
                bottomBar.setVisibility(View.GONE);
            } else {
                callback.onCancel();
                finish();
            }
            // Consuming the event stops the default back handling from also finishing the
            // activity.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 10001: {
                // A denial or empty results leave the page without a contact.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                }
                break;
            }
        }
    }

}
