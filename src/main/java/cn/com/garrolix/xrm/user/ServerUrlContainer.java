package cn.com.garrolix.xrm.user;

/**
 * The rent-code lookup's answer: ErrorCode (500 for an unknown code), Message and, in Data, the
 * server URL.
 */
public class ServerUrlContainer {
    private int errorCode;
    private String message;
    private String data;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
