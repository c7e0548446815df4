/*
 * Gson model for the status and message fields found in every server reply; NetworkApi reads both
 * fields to detect server-side failures.
 */
package com.zenrotor.baselib.net;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class BaseResponse {

    /**
     * 表明接口请求任务执行的结果.
     */
    @Expose
    @SerializedName("status")
    public Integer responseStatus;

    /**
     * 任务执行结果的信息描述.
     */
    @Expose
    @SerializedName("message")
    public String responseMessage;

}
