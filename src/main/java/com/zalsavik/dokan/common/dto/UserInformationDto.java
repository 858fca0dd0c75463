/*
 * Carries the numeric user id that Dokan reads from the server and caches.
 */
package com.zalsavik.dokan.common.dto;

public class UserInformationDto {
    private long userId;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

}
