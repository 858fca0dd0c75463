/*
 * Holds the outcome that PurchaseActivity parses from a return link: a token, an integer status (0
 * unless set), and an error flag that decides between completing and cancelling.
 */
package com.zalsavik.dokan.common.model;

public class PurchaseResult {
    private String token;
    private int status;
    private boolean error;

    public String getToken() {
        return token;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public int getStatus() {
        return status;
    }

    public boolean isError() {
        return error;
    }

}
