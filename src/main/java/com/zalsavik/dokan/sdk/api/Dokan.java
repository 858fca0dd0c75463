/*
 * Static entry points that talk to the store server and keep small per-app state. The server
 * address and app token come from the manifest's <meta-data> through getMetaData. Each network
 * call builds its URL on the caller's thread, so a missing token throws before any thread starts.
 * It then runs get on a new thread and posts the callback back with runOnUiThread. The
 * SharedPreferences file "dokan" holds the cached user id, read by getUser and written by
 * fetchUserInfo, and the time the web cache was last cleared.
 */
package com.zalsavik.dokan.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import com.zalsavik.dokan.common.dto.MerchantInformationDto;
import com.zalsavik.dokan.common.dto.ResponseDto;
import com.zalsavik.dokan.common.dto.UserInformationDto;
import com.zalsavik.dokan.sdk.callback.GetMerchantCallback;
import com.zalsavik.dokan.sdk.callback.GetUserCallback;
import com.zalsavik.dokan.sdk.exception.TokenNotFoundException;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class Dokan {
    private static final String PREFERENCES = "dokan";
    private static final String USER_ID = "userId";
    private static final String CACHE_CLEARED_AT = "cacheClearedAt";
    /**
     * Milliseconds in 24 hours, 86,400,000; the web cache is cleared again only once more than
     * this has passed.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An app without any <meta-data> gets null here; returning an empty Bundle spares
            // callers a null check, and a missing key then simply reads as absent.
            return metaData == null ? new Bundle() : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    private static String getToken(Context context) throws TokenNotFoundException {
        String token = getMetaData(context).getString("dokan.token");
        if (token == null) {
            throw new TokenNotFoundException("No dokan.token <meta-data> in the app's manifest");
        }
        return token;
    }

    private static String getServer(Context context) {
        // The default applies when the key is absent or null, so only setting dokan.server
        // redirects calls, as the tests do with a local address.
        return getMetaData(context).getString("dokan.server", "https://store.example");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Blocks until the whole reply is read, so it must run off the main thread, where Android
     * forbids network calls; any status but 200 throws with the code and URL.
     */
    private static JSONObject get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " from <" + url + ">");
            }
            // The \A delimiter matches only the start of input, so next() returns the whole body
            // as one token; an empty body makes next() throw, which callers treat like any other
            // failure.
            return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        } finally {
            connection.disconnect();
        }
    }

    private static ResponseDto<UserInformationDto> toUser(long userId) {
        UserInformationDto user = new UserInformationDto();
        user.setUserId(userId);
        ResponseDto<UserInformationDto> dto = new ResponseDto<>();
        dto.setEntity(user);
        return dto;
    }

    public static void getMerchant(final Activity activity, final GetMerchantCallback callback) throws TokenNotFoundException {
        // Token and server are read here, on the caller's thread, so TokenNotFoundException
        // reaches the caller rather than the worker thread.
        final String url = getServer(activity) + "/api/merchant/" + getToken(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MerchantInformationDto merchant = new MerchantInformationDto();
                    merchant.setKeyword(get(url).getString("keyword"));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(merchant);
                        }
                    });
                } catch (Exception e) {
                    // On any failure the callback is never called; the error is only printed.
                    System.out.println("****** Dokan.getMerchant: " + e);
                }
            }
        }).start();
    }

    public static void getUser(Activity activity, GetUserCallback callback) throws TokenNotFoundException {
        SharedPreferences preferences = getPreferences(activity);
        // contains is checked first because getLong's default of 0 can't be told apart from a
        // stored id; a cached id is answered synchronously on the caller's thread, with no network
        // call.
        if (preferences.contains(USER_ID)) {
            callback.onResponse(toUser(preferences.getLong(USER_ID, 0)));
        } else {
            fetchUserInfo(activity, callback);
        }
    }

    public static void fetchUserInfo(final Activity activity, final GetUserCallback callback) throws TokenNotFoundException {
        String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device's ANDROID_ID makes the URL per device, e.g. <server>/api/user/T1/<id>.
        final String url = getServer(activity) + "/api/user/" + getToken(activity) + "/" + device;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResponseDto<UserInformationDto> dto = null;
                try {
                    long userId = get(url).getJSONObject("entity").getLong("userId");
                    // The id is stored before answering, so a later getUser is served from the
                    // cache; a failed fetch leaves any earlier cached id in place.
                    getPreferences(activity).edit().putLong(USER_ID, userId).apply();
                    dto = toUser(userId);
                } catch (Exception e) {
                    // Unlike getMerchant, the callback still runs after a failure, receiving null.
                    System.out.println("****** Dokan.fetchUserInfo: " + e);
                }
                // Copied to a final local because dto is reassigned, and the inner Runnable can
                // only capture effectively final variables.
                final ResponseDto<UserInformationDto> response = dto;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(response);
                    }
                });
            }
        }).start();
    }

    public static void clearWebCacheIfOutdated(Context context, WebView webView) {
        SharedPreferences preferences = getPreferences(context);
        long now = System.currentTimeMillis();
        // Nothing stored reads as 0, so the first call always clears; a value 25 hours old gives
        // 90,000,000 > 86,400,000 and clears again, while one an hour old does not.
        if (now - preferences.getLong(CACHE_CLEARED_AT, 0) > DAY) {
            webView.clearCache(true);
            preferences.edit().putLong(CACHE_CLEARED_AT, now).apply();
        }
    }

}
