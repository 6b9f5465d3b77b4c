package cn.com.garrolix.xrm.user;

import cn.com.garrolix.corelib.rest.RestResponse;

/**
 * The rent-code lookup's answer: ErrorCode (500 for an unknown code), Message and, in Data, the
 * server URL.
 */
public class ServerUrlContainer extends RestResponse {
}
