/*
 * Serializable holder of a tenant code, a URL string and two feature flags.
 */
package cn.com.garrolix.xrm.login;

import java.io.Serializable;

public class SupportFunc implements Serializable {
    public String TenantCode;
    public String KCUrl;
    public boolean IsSupportsSMSLogin;
    public boolean IsEnableMultiLanguage;
}
