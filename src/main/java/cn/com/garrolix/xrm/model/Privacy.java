package cn.com.garrolix.xrm.model;

import java.io.Serializable;

/**
 * The user's privacy settings from the server's user info; no field is read here.
 */
public class Privacy implements Serializable {
}
