package com.zenrotor.baselib.net;

import json.FieldName;
import json.Included;

/**
 * Common envelope; NetworkApi raises a ServerException when status is 500 or above.
 */
public class BaseResponse {

    /**
     * 表明接口请求任务执行的结果.
     */
    @Included
    @FieldName("status")
    public Integer responseStatus;

    /**
     * 任务执行结果的信息描述.
     */
    @Included
    @FieldName("message")
    public String responseMessage;

}
