/*
 * Tests the error's type in a fixed order, first match wins, and wraps it with a code constant and
 * a display message; the original error stays as the cause.
 */
package com.zenrotor.baselib.net.errorhandler;

import com.google.gson.JsonParseException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.HttpException;

/**
 * Turns any error of a call into a ResponseThrowable with a code and a message the screens can show.
 */
public class ExceptionHandle {

    public static final int UNKNOWN = 1000;
    public static final int PARSE_ERROR = 1001;
    public static final int NETWORK_ERROR = 1002;
    public static final int HTTP_ERROR = 1003;
    public static final int TIMEOUT_ERROR = 1006;

    public static ResponseThrowable handleException(Throwable e) {
        if (e instanceof HttpException) {
            // The HTTP status is appended to the message, so a 404 gives code 1003 and a text
            // ending in 404.
            return new ResponseThrowable(e, HTTP_ERROR, "网络错误" + ((HttpException) e).code());
        } else if (e instanceof ServerException) {
            ServerException serverException = (ServerException) e;
            // The server's own code and message pass through unchanged.
            return new ResponseThrowable(e, serverException.code, serverException.message);
        } else if (e instanceof JsonParseException || e instanceof org.json.JSONException
                || e instanceof java.io.EOFException || e instanceof IllegalStateException) {
            return new ResponseThrowable(e, PARSE_ERROR, "解析错误");
        } else if (e instanceof ConnectException) {
            return new ResponseThrowable(e, NETWORK_ERROR, "连接失败");
        } else if (e instanceof SocketTimeoutException) {
            return new ResponseThrowable(e, TIMEOUT_ERROR, "网络连接超时");
        }
        // Any other type, including a plain IOException, ends here with code 1000.
        return new ResponseThrowable(e, UNKNOWN, "未知错误");
    }

    public static class ResponseThrowable extends Exception {
        public int code;

        public ResponseThrowable(Throwable cause, int code, String message) {
            super(message, cause);
            this.code = code;
        }
    }

    /** A reply whose status is 500 or more. */
    public static class ServerException extends RuntimeException {
        public int code;
        public String message;
    }
}
