/*
 * Serializable holder of two public strings, tid and keyData.
 */
package cn.com.garrolix.xrm.login;

import java.io.Serializable;

public class RiskInfo implements Serializable {

    public String tid;

    public String keyData;
}
