/*
 * Receives the merchant that Dokan.getMerchant fetched, on the UI thread, and only on success.
 */
package com.zalsavik.dokan.sdk.callback;

import com.zalsavik.dokan.common.dto.MerchantInformationDto;

public interface GetMerchantCallback {
    void onResponse(MerchantInformationDto entity);
}
