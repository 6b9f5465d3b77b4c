package cn.com.garrolix.xrm.setting;

import cn.com.garrolix.corelib.rest.RestResponse;

/**
 * The avatar call's answer: ErrorCode, Message and, in Data, the avatar as base64.
 */
public class AvatarContainer extends RestResponse {
}
