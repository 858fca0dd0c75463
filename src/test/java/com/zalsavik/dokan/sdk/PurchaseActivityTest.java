/*
 * Robolectric tests of PurchaseActivity, its bridges and Dokan's user calls, run against a local
 * HTTP server that a child java process starts once for the class. setUp registers a callback that
 * writes the outcome into result, and it points the manifest meta-data at token T1 and that
 * server. Tests then build activities, idle the main looper so that work posted from background
 * threads runs, and read the screen by child index. The callbacks' fields result, user and
 * answered are the only channel back from the code under test.
 */
package com.zalsavik.dokan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalsavik.dokan.common.dto.ResponseDto;
import com.zalsavik.dokan.common.dto.UserInformationDto;
import com.zalsavik.dokan.sdk.activity.PurchaseActivity;
import com.zalsavik.dokan.sdk.activity.PurchaseWebViewClient;
import com.zalsavik.dokan.sdk.api.Dokan;
import com.zalsavik.dokan.sdk.bridge.PurchaseBridge;
import com.zalsavik.dokan.sdk.bridge.SdkBridge;
import com.zalsavik.dokan.sdk.callback.GetUserCallback;
import com.zalsavik.dokan.sdk.callback.PurchaseCallback;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private static final String PAGE = "https://store.example/purchase/index/shop/1/22";
    /**
     * Shared by all tests; started in startServer and killed in stopServer.
     */
    private static Process server;
    private static String address;

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Last outcome seen by the PurchaseCallback, e.g. complete T 3 or cancel; it stays null until
     * one arrives.
     */
    private String result;
    private ResponseDto<UserInformationDto> user;
    /**
     * Set when the GetUserCallback runs, since user alone can't tell a null answer from no answer.
     */
    private boolean answered;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and T1=shop maps token T1 to keyword shop; the
        // source path is relative to the working directory.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StoreServer.java", "0", "T1=shop").start();
        String ready = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        address = "http://127.0.0.1:" + ready.substring(ready.lastIndexOf(' ') + 1);
    }

    @AfterClass
    public static void stopServer() {
        // Kills the child process so it doesn't outlive the test run.
        server.destroy();
    }

    @Before
    public void setUp() {
        PurchaseActivity.setScheme("shopapp");
        PurchaseActivity.setCallback(new PurchaseCallback() {
            @Override
            public void onComplete(String token, int status) {
                result = "complete " + token + " " + status;
            }

            @Override
            public void onCancel() {
                result = "cancel";
            }
        });
        // Reset before each test because some tests replace the token with null.
        setMetaData("T1", address);
    }

    private void setMetaData(String token, String server) {
        Bundle metaData = new Bundle();
        metaData.putString("dokan.token", token);
        metaData.putString("dokan.server", server);
        // Writes straight into Robolectric's package info, which Dokan.getMetaData reads through
        // getApplicationInfo; a null token reads back as null, so getToken throws.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
    }

    private void disconnect() {
        // With no active network, NetworkUtils.isConnected returns false.
        shadowOf((ConnectivityManager) application.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Idles the main looper until the page is loaded, or with no web view until the user is answered; 5 s at most. */
    private void await(WebView webView) throws InterruptedException {
        // Each round sleeps 20 ms; reaching the limit doesn't fail here, the asserts that follow
        // do.
        for (int i = 0; i < 250 && (webView == null ? !answered : shadowOf(webView).getLastLoadedUrl() == null); i++) {
            Thread.sleep(20);
            // Runs what background threads posted with runOnUiThread, such as fetch callbacks.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private PurchaseActivity start() {
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(PurchaseActivity.class).setup().get();
    }

    private PurchaseActivity openPage() throws InterruptedException {
        PurchaseActivity activity = start();
        await(webView(activity));
        return activity;
    }

    /** The screen's views, as buildLayout adds them: the bank bar, then the web view. */
    private View view(Activity activity, int index) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private WebView webView(Activity activity) {
        return (WebView) view(activity, 1);
    }

    private CharSequence address(Activity activity) {
        // The bank bar's first child is a row whose second child is the EditText showing the
        // address.
        return ((android.widget.EditText) ((ViewGroup) ((ViewGroup) view(activity, 0)).getChildAt(0)).getChildAt(1)).getText();
    }

    private Object bridge(Activity activity, String name) {
        // Returns the object registered under that name with addJavascriptInterface.
        return shadowOf(webView(activity)).getJavascriptInterface(name);
    }

    @Test
    public void opensThePurchasePage() throws Exception {
        PurchaseActivity activity = openPage();
        ShadowWebView webView = shadowOf(webView(activity));
        assertEquals(PAGE, webView.getLastLoadedUrl());
        assertEquals(PAGE, address(activity).toString());
        // The bar stays hidden for the store's own page.
        assertEquals(View.GONE, view(activity, 0).getVisibility());
        // Nothing has set cacheClearedAt yet, so the first start clears the cache.
        assertTrue(webView.wasClearCacheCalled());
        assertTrue(bridge(activity, "PurchaseBridge") instanceof PurchaseBridge);
        assertTrue(bridge(activity, "DokanBridge") instanceof SdkBridge);
        assertTrue(webView.getWebViewClient() instanceof PurchaseWebViewClient);
    }

    @Test
    public void withoutNetworkToastsAndCloses() {
        disconnect();
        // The activity finishes during setup instead of loading a page; the toast text is compared
        // exactly as written.
        assertTrue(start().isFinishing());
        assertEquals("اتصال به اینترنت برقرار نیست!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTokenLoadsNoPage() {
        setMetaData(null, address);
        // Without a token the activity still starts, but no URL is ever loaded.
        assertNull(shadowOf(webView(start())).getLastLoadedUrl());
    }

    @Test
    public void deepLinkHandsTheResultToTheCallback() {
        // Each link pairs with the result at the same index: status 3 gives complete T 3, a
        // non-numeric status gives -1, and error=true gives cancel whatever else is present.
        String[] links = {"token=T&status=3&error=false", "token=T&status=x", "token=T&error=true&other=1"};
        String[] results = {"complete T 3", "complete T -1", "cancel"};
        for (int i = 0; i < links.length; i++) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("shopapp://" + links[i]));
            // Only create is run, because the deep link is handled there and the activity
            // finishes.
            assertTrue(Robolectric.buildActivity(PurchaseActivity.class, intent).create().get().isFinishing());
            assertEquals(results[i], result);
        }
    }

    @Test
    public void backKeyGoesBackThenCancels() {
        // No token, so no page load adds to the history pushed below.
        setMetaData(null, address);
        PurchaseActivity activity = start();
        shadowOf(webView(activity)).pushEntryToHistory(PAGE);
        // Two entries, so the web view can go back once.
        shadowOf(webView(activity)).pushEntryToHistory("https://bpm.shaparak.ir/");
        // Shown by hand, to check that going back hides it again.
        view(activity, 0).setVisibility(View.VISIBLE);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertEquals(View.GONE, view(activity, 0).getVisibility());
        assertNull(result);
        // One entry remains, so there is nothing to go back to and back instead cancels and
        // finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("cancel", result);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void picksAContactForThePage() throws Exception {
        PurchaseActivity activity = openPage();
        ((PurchaseBridge) bridge(activity, "PurchaseBridge")).requestContact();
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_CONTACTS, permissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the permission dialog
        // 10001 has to match the request code the activity uses; a denial starts no picker.
        activity.onRequestPermissionsResult(10001, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onRequestPermissionsResult(10001, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The picker browses phone numbers rather than whole contacts.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.getData());
        Uri contact = Uri.parse("content://contacts/1");
        // Both spellings must become 9123456789, so spaces and a leading +98 are dropped.
        for (final String number : new String[]{"+98 912 345 6789", "912 345 6789"}) {
            // Column 0 holds the number and any other column the name O'Neil; close is recorded so
            // the test can check it.
            BaseCursor cursor = new BaseCursor() {
                boolean closed;

                @Override
                public boolean moveToFirst() {
                    return true;
                }

                @Override
                public int getColumnIndex(String column) {
                    return column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? 0 : 1;
                }

                @Override
                public String getString(int column) {
                    return column == 0 ? number : "O'Neil";
                }

                @Override
                public void close() {
                    closed = true;
                }

                @Override
                public boolean isClosed() {
                    return closed;
                }
            };
            shadowOf(application.getContentResolver()).setCursor(contact, cursor);
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
            // The apostrophe is escaped as \' so the name stays inside the JavaScript string
            // literal.
            assertEquals("javascript:setPhoneNumber('9123456789', 'O\\'Neil')", shadowOf(webView(activity)).getLastLoadedUrl());
            // The activity must close the cursor after reading it.
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void bankLinkShowsTheBarWithTheColouredAddress() throws Exception {
        PurchaseActivity activity = openPage();
        WebView webView = webView(activity);
        String bank = "https://bpm.shaparak.ir/pgwchannel/startpay.mellat";
        // Calls the client directly, as the web view would when the page navigates to the bank.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, bank);
        assertEquals(View.VISIBLE, view(activity, 0).getVisibility());
        Spanned shown = (Spanned) address(activity);
        assertEquals(bank, shown.toString());
        assertEquals(bank.length(), shown.getSpanEnd(shown.getSpans(9, 9, Object.class)[0]));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PAGE);
        // Returning to the store page hides the bar again.
        assertEquals(View.GONE, view(activity, 0).getVisibility());
    }

    @Test
    public void sdkBridgeTellsVersionAndNetwork() throws Exception {
        SdkBridge bridge = (SdkBridge) bridge(openPage(), "DokanBridge");
        // 22 is the same number that ends PAGE.
        assertEquals(22, bridge.getSDKVersion());
        assertTrue(bridge.isInternetConnected());
        disconnect();
        // The bridge checks the network on every call, so disconnecting later changes its answer.
        assertFalse(bridge.isInternetConnected());
    }

    @Test
    public void purchaseBridgeEndsThePurchase() throws Exception {
        PurchaseActivity activity = openPage();
        PurchaseBridge bridge = (PurchaseBridge) bridge(activity, "PurchaseBridge");
        bridge.onCancel();
        // onCancel only posts to the UI thread, so the looper is idled before result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", result);
        assertTrue(activity.isFinishing());
        // A call after finish is still delivered, because the bridge checks no state.
        bridge.onComplete("T", 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("complete T 2", result);
    }

    @Test
    public void webCacheIsClearedAtMostOnceADay() {
        setMetaData(null, address);
        assertTrue(shadowOf(webView(start())).wasClearCacheCalled());
        // Less than a day has passed since the first clear, so this start leaves the cache alone.
        assertFalse(shadowOf(webView(start())).wasClearCacheCalled());
        // 25 hours is 90,000,000 ms, above the 86,400,000 ms limit, so the next start clears
        // again.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        // Writes the same file and key Dokan uses; mode 0 is MODE_PRIVATE.
        application.getSharedPreferences("dokan", 0).edit().putLong("cacheClearedAt", dayAndHourAgo).apply();
        assertTrue(shadowOf(webView(start())).wasClearCacheCalled());
    }

    @Test
    public void userIsFetchedThenStoredAndNullWhenUnknownOrUnreachable() throws Exception {
        Activity activity = start();
        GetUserCallback callback = new GetUserCallback() {
            @Override
            public void onResponse(ResponseDto<UserInformationDto> dto) {
                user = dto;
                answered = true;
            }
        };
        Dokan.fetchUserInfo(activity, callback);
        await(null);
        // The server hands id 1 to the first device it sees.
        assertEquals(1, user.getEntity().getUserId());

        // Points at port 1, where the fetches below fail to connect.
        setMetaData("T1", "http://127.0.0.1:1");
        user = null;
        // Answered synchronously from the id cached by the first fetch, so no await is needed.
        Dokan.getUser(activity, callback);
        assertEquals(1, user.getEntity().getUserId());
        answered = false;
        // fetchUserInfo skips the cache, so the failed request answers null.
        Dokan.fetchUserInfo(activity, callback);
        await(null);
        assertNull(user);

        // The server doesn't know T9 and answers 404, so get throws.
        setMetaData("T9", address);
        PurchaseActivity unknown = start();
        answered = false;
        // Set to non-null beforehand, so a null afterwards proves the callback ran.
        user = new ResponseDto<>();
        Dokan.fetchUserInfo(activity, callback);
        await(null);
        assertNull(user);
        // Lets the activity's own posted work finish before its web view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // With an unknown token the activity loads no page either.
        assertNull(shadowOf(webView(unknown)).getLastLoadedUrl());
    }
}
