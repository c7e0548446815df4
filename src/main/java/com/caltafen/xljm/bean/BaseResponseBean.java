package com.caltafen.xljm.bean;

import com.google.gson.JsonElement;
import com.zenrotor.baselib.net.BaseResponse;

/**
 * The common reply: status and message from BaseResponse, and the call's own data.
 */
public class BaseResponseBean extends BaseResponse {

    public JsonElement data;

    public String getStatus() {
        return responseStatus == null ? null : String.valueOf(responseStatus);
    }

    public String getMessage() {
        return responseMessage;
    }
}
