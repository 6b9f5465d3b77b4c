/*
 * Groups risk data, login info and an access token into one serializable holder.
 */
package cn.com.garrolix.xrm.login;

import cn.com.garrolix.xrm.authentication.AccessTokenModel;

import java.io.Serializable;

public class KcLogin implements Serializable {

    public RiskInfo riskInfo;
    public LoginInfo loginInfo;
    public AccessTokenModel token;
}
