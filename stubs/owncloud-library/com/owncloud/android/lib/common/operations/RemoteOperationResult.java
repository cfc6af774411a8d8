/*
 * Stand-in for the cloud client library's RemoteOperationResult, which no registry here serves: an
 * HTTP status or a failure turned into a result code.
 */
package com.owncloud.android.lib.common.operations;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class RemoteOperationResult {

    public enum ResultCode {
        OK,
        UNKNOWN_ERROR,
        UNAUTHORIZED,
        FORBIDDEN,
        FILE_NOT_FOUND,
        WRONG_CONNECTION,
        NO_NETWORK_CONNECTION,
        CANCELLED,
        OAUTH2_ERROR,
        OAUTH2_ERROR_ACCESS_DENIED,
        ACCOUNT_NOT_FOUND,
        ACCOUNT_EXCEPTION,
        ACCOUNT_NOT_NEW,
        ACCOUNT_NOT_THE_SAME,
        ACCOUNT_USES_STANDARD_PASSWORD,
        DELAYED_FOR_WIFI,
        DELAYED_FOR_CHARGING,
        DELAYED_IN_POWER_SAVE_MODE
    }

    private final ResultCode code;
    private ArrayList<Object> data;

    public RemoteOperationResult(ResultCode code) {
        this.code = code;
    }

    public RemoteOperationResult(int httpStatus) {
        if (httpStatus >= 200 && httpStatus < 300) {
            code = ResultCode.OK;
        } else if (httpStatus == 401) {
            code = ResultCode.UNAUTHORIZED;
        } else if (httpStatus == 403) {
            code = ResultCode.FORBIDDEN;
        } else if (httpStatus == 404) {
            code = ResultCode.FILE_NOT_FOUND;
        } else {
            code = ResultCode.UNKNOWN_ERROR;
        }
    }

    /** No answer from the server is a wrong connection; anything else is unknown. */
    public RemoteOperationResult(Exception e) {
        // Socket errors, timeouts and unknown hosts all become WRONG_CONNECTION in this stub,
        // while the library gives timeouts and unknown hosts codes of their own.
        boolean noAnswer = e instanceof SocketException || e instanceof SocketTimeoutException
                || e instanceof UnknownHostException;
        code = noAnswer ? ResultCode.WRONG_CONNECTION : ResultCode.UNKNOWN_ERROR;
    }

    public ResultCode getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code == ResultCode.OK;
    }

    public ArrayList<Object> getData() {
        return data;
    }

    public void setData(ArrayList<Object> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "RemoteOperationResult[" + code + "]";
    }
}
