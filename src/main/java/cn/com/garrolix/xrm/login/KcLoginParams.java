/*
 * Serializable username and password pair, stored as plain public strings.
 */
package cn.com.garrolix.xrm.login;

import java.io.Serializable;

public class KcLoginParams implements Serializable {
    public String username;
    public String password;
}
