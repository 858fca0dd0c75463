/*
 * Checked error that Dokan throws when the manifest lacks dokan.token meta-data.
 */
package com.zalsavik.dokan.sdk.exception;

public class TokenNotFoundException extends Exception {

    public TokenNotFoundException(String message) {
        super(message);
    }

}
