package cn.com.garrolix.corelib.model;

import java.io.Serializable;

/**
 * One extra request header of an upload; no field is read here.
 */
public class HeadersEntity implements Serializable {
}
