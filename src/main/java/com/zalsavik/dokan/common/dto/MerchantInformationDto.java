/*
 * Holds one merchant's keyword, which Dokan.getMerchant fills from the server's JSON reply.
 */
package com.zalsavik.dokan.common.dto;

public class MerchantInformationDto {
    private String keyword;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

}
