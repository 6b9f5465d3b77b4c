/*
 * Serializable set of login inputs held in public, unchecked fields: type and method codes,
 * account, password, phone fields, error message and more.
 */
package cn.com.garrolix.xrm.login;

import java.io.Serializable;

public class LoginParams implements Serializable {

    public int loginType;
    public int loginMethod;
    public String account;
    public String password;
    public String phoneNumb;
    public String phoneCode;
    public String errorMsg;
    public String kcUrl;
    public String kcRentCode;

}
