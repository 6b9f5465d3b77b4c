/*
 * Serializable public fields: an int type, info text, client id, two integers.
 */
package cn.com.garrolix.xrm.login;

import java.io.Serializable;

public class LoginInfo implements Serializable {

    public int type;

    public String info;

    public String clientId;

    public int countDown;

    public int codeLength;
}
