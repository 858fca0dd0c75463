/*
 * Receives the user result from Dokan; the wrapper is null when fetchUserInfo fails.
 */
package com.zalsavik.dokan.sdk.callback;

import com.zalsavik.dokan.common.dto.ResponseDto;
import com.zalsavik.dokan.common.dto.UserInformationDto;

public interface GetUserCallback {
    void onResponse(ResponseDto<UserInformationDto> dto);
}
