package cn.com.garrolix.corelib.model;

import java.io.Serializable;

/**
 * The server's wrapper around an answer. The fields keep the wire names; ErrorCode 0 is success.
 */
public class Bean_Response<T> implements Serializable {
    private int ErrorCode;
    private String Message;
    private T Data;

    public int getErrorCode() {
        return ErrorCode;
    }

    public void setErrorCode(int errorCode) {
        ErrorCode = errorCode;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public T getData() {
        return Data;
    }

    public void setData(T data) {
        Data = data;
    }
}
