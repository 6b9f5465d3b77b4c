/*
 * Holds a token reply from the server, or its error text. fastjson fills it through the annotated
 * accessors, which tie the JSON keys to the snake_case fields. The two error fields use accessors
 * whose names keep the underscores. AuthenticationManager builds and reads these objects.
 */
package cn.com.garrolix.xrm.authentication;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class AccessTokenModel implements Serializable {

	private String access_token;
	/**
	 * Lifetime in seconds: the manager compares it with elapsed milliseconds divided by 1000.
	 */
	private int expires_in;
	private String refresh_token;
	private String token_type;

	/**
	 * The kc refresh treats a non-empty error_description as failure. authSync puts the server's
	 * error_description text into error_msg instead.
	 */
	private String error_description;
	private String error_msg;

	public String getError_description() {
		return error_description;
	}

	public void setError_description(String error_description) {
		this.error_description = error_description;
	}

	public String getError_msg() {
		return error_msg;
	}

	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}

	@JSONField(name = "access_token")
	public String getAccessToken() {
		return access_token;
	}

	@JSONField(name = "access_token")
	public void setAccessToken(String accessToken) {
		access_token = accessToken;
	}

	@JSONField(name = "expires_in")
	public int getExpiresIn() {
		return expires_in;
	}

	@JSONField(name = "expires_in")
	public void setExpiresIn(int expiresIn) {
		expires_in = expiresIn;
	}

	@JSONField(name = "refresh_token")
	public String getRefreshToken() {
		return refresh_token;
	}

	@JSONField(name = "refresh_token")
	public void setRefreshToken(String refreshToken) {
		refresh_token = refreshToken;
	}

	@JSONField(name = "token_type")
	public String getTokenType() {
		return token_type;
	}

	@JSONField(name = "token_type")
	public void setTokenType(String tokenType) {
		token_type = tokenType;
	}
}
