/*
 * Gets and renews access tokens for the app. authSync posts a password grant and blocks until the
 * reply comes back. getToken, getTokenByKcRefreshToken and getTokenByCrmRefreshToken reuse the
 * stored token until two thirds of its lifetime has passed; after that they ask Retrofit for a new
 * one and report through TokenCallBack. Every method that uses getRestClient casts the context to
 * BaseActivity, so the instance must belong to such an activity. The asynchronous methods reset
 * ServiceGenerator's shared base URL before creating each service.
 */
package cn.com.garrolix.xrm.authentication;

import android.content.Context;
import android.text.TextUtils;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.configuration.ConfigurationManager;
import cn.com.garrolix.corelib.keeper.DeviceKeeper;
import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.corelib.rest.RestResponse;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.PerContextCache;
import cn.com.garrolix.corelib.webservice.ServiceGenerator;
import cn.com.garrolix.xrm.app.Api;
import cn.com.garrolix.xrm.keeper.GlobalKeeper;
import cn.com.garrolix.xrm.user.ServerUrlContainer;

import com.blankj.utilcode.util.LogUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.util.Log;

/**
 * Keeps one instance per Context in a static map that holds both weakly, so a destroyed activity
 * is not kept.
 */
public class AuthenticationManager {

	/**
	 * Success passes status 1 with a model; failure passes status 0 with null. The refresh methods
	 * also pass the stored model with 1 when no refresh is due.
	 */
	public static interface TokenCallBack {
		public void onTokenCallback(AccessTokenModel tokenModel, int status);
	}

	private static final PerContextCache<AuthenticationManager> sAuthenticationManagers = new PerContextCache<>(AuthenticationManager::new);

	/**
	 * Returns null for a null context. The cache is synchronized, so concurrent callers get the
	 * same instance for a context.
	 */
	public static AuthenticationManager getInstance(Context context) {
		if (context == null) {
			return null;
		}
		return sAuthenticationManagers.get(context);
	}

	/** The setting that holds the rent-code lookup server's address. */
	public static final String RENT_CODE_SERVER_KEY = "config.rentcode.server.url";

	private Context mContext;

	private AuthenticationManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns the parsed model if the reply contains "token_type". Otherwise, if it contains
	 * "error_description", returns a model holding only error_msg. Otherwise returns null. The
	 * token_type test runs first, so a reply with both keys counts as success.
	 */
	public AccessTokenModel authSync(final String username, final String password) throws IOException, JSONException {
		String pwd = URLEncoder.encode(password, "UTF-8");
		String serverUrl = AppUtils.getServerUrl(mContext);
		String tokenUrl = serverUrl + "token";
		String body = "grant_type=password&username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + pwd + "&equipmentcode=" + DeviceKeeper.getDeviceId();
		String response = ((BaseActivity) mContext).getRestClient().postSync(tokenUrl, body);
		if (!TextUtils.isEmpty(response)) {
			if (response.contains("token_type")) {
				return JsonUtils.parseObject(response, AccessTokenModel.class);
			} else if (response.contains("error_description")) {
				JSONObject object = new JSONObject(response);
				AccessTokenModel accessTokenModel = new AccessTokenModel();
				accessTokenModel.setError_msg(object.optString("error_description"));
				return accessTokenModel;
			}
		}
		return null;
	}

	/**
	 * The setting's value must end in "/", because "api/appurl" is appended to it directly.
	 */
	public ServerUrlContainer getServerUrl(String rentCode) throws IOException {
		String url = new ConfigurationManager(mContext).getString(RENT_CODE_SERVER_KEY, "https://oms.vendor.example/") + "api/appurl";
		// URLEncoder turns a space into "+", so the code "a b" is sent as "a+b".
		String code = URLEncoder.encode(rentCode, "utf-8");
		url = url + "?code=" + code + "&type=1";
		return ((BaseActivity) mContext).getRestClient().getObjectSync(url, ServerUrlContainer.class);
	}



	/**
	 * Returns an empty string unless the reply's error code is 0.
	 */
	public String getUserSig() throws IOException {
		String userSig = "";
		String url = AppUtils.getServerUrl(mContext);
		url = url + "api/custom/new_common/tencentcloud/genUserSig";
		RestResponse response = ((BaseActivity) mContext).getRestClient().getObjectSync(url, RestResponse.class);
		if (response.getErrorCode() == 0) {
			userSig = response.getData();
		}

		return userSig;
	}

	/**
	 * 获取用户Token（用户名密码方式）
	 */
	public void getToken(String username, String password, final TokenCallBack callBack,  boolean gettoken) {
		// The stored-token check reads the refresh time and lifetime from CurrentUser, but the
		// token it returns comes from GlobalKeeper.
		try {
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)){
				LogUtils.e("获取token失败，name 或 password 为空");
				if (callBack!=null){
					callBack.onTokenCallback(null, 0);
				}
				return;
			}
			long nowtime = System.currentTimeMillis();
			long refreshTokenTime = CurrentUser.getInstance().getRefreshTokenTime();
			// 2/3*expire_in
			int twothree = (int) (CurrentUser.getInstance().getExpiresIn() *2/3.0);
			// Seconds since the last refresh. With a lifetime of 7200 and a span of 4000, the
			// token is reused; at a span of 4801 a new grant is requested. A refresh time far in
			// the past always forces a request.
			int spantime = (int) ((nowtime - refreshTokenTime)/1000);
			if (spantime<=  twothree) {
				// 当前未过2/3的时间 无需刷新token，直接用
				LogUtils.d(twothree);
				if (callBack != null) {
					callBack.onTokenCallback(GlobalKeeper.getTokenInfo(), 1);
				}
				return;
			}
			URLEncoder.encode(password, "UTF-8");
			// Must come before createService, which builds the service against the current base
			// URL.
			ServiceGenerator.changeApiBaseUrl(AppUtils.getServerUrl(mContext));
			Api service = ServiceGenerator.createService(Api.class);
			Map<String,String> map = new HashMap<>();
			map.put("grant_type","password");
			map.put("username",username);
			map.put("password",password);
			map.put("equipmentcode", DeviceKeeper.getDeviceId());
			// Only the key names are logged, not the values.
			if(ServiceGenerator.DEBUG){
				LogUtils.d("map:"+new Gson().toJson(map.keySet()));
			}
			// The callback runs later. It reports success only for a 2xx reply whose body has a
			// non-empty token type; everything else reports null and 0.
			service.refreshToken(map).enqueue(new Callback<AccessTokenModel>() {
				@Override
				public void onResponse(Call<AccessTokenModel> call, Response<AccessTokenModel> response) {
					if (response.isSuccessful()){
						AccessTokenModel data = response.body();
						if (data!=null && !TextUtils.isEmpty(data.getTokenType())){
							if (callBack!=null) callBack.onTokenCallback(data,1);
						}else{
							if (callBack!=null) callBack.onTokenCallback(null,0);
						}
					}else{
						if (callBack!=null) callBack.onTokenCallback(null,0);
					}
				}

				@Override
				public void onFailure(Call<AccessTokenModel> call, Throwable t) {
					if (callBack!=null) callBack.onTokenCallback(null,0);
				}
			});
		}catch (Throwable e){
			e.printStackTrace();
			if (callBack!=null) callBack.onTokenCallback(null,0);
		}
	}

	/**
	 * 通过 kc 服务的 refresh_token 获取Token
	 */
	public void getTokenByKcRefreshToken(String kcUrl, String kcRentCode, final boolean gettoken, final TokenCallBack callBack){
		AccessTokenModel info = GlobalKeeper.getTokenInfo();
		if (info==null || TextUtils.isEmpty(info.getAccessToken())){
			Log.e("getNewToken()", "SharePreference is Null");
			callBack.onTokenCallback(null,0);
			return;
		}
		long nowtime = System.currentTimeMillis();
		// Here the refresh time comes from GlobalKeeper, unlike getToken.
		long refreshTokenTime = GlobalKeeper.getTokenRefreshTime();
		// 2/3*expire_in
		int twothree = (int) (info.getExpiresIn() *2/3.0);
		final int spantime = (int) ((nowtime - refreshTokenTime)/1000);
		if (spantime<=  twothree) {
			// 当前未过2/3的时间 无需刷新token，直接用
			LogUtils.d("refresh token 2/3 expireTime:"+twothree+"\nspantime:"+spantime);
			if (callBack != null) {
				callBack.onTokenCallback(info, 1);
			}
			return;
		}
		ServiceGenerator.changeApiBaseUrl(kcUrl);
		Api service = ServiceGenerator.createService(Api.class);
		Map<String,String> map = new HashMap<>();
		map.put("refresh_token",info.getRefreshToken());
		map.put("client_id", GlobalKeeper.getClientId());
		map.put("grant_type","refresh_token");
		if (ServiceGenerator.DEBUG){
			LogUtils.d("【getTokenByKcRefreshToken】"+new Gson().toJson(map.keySet()));
		}
		service.getTokenByKcRefreshToken(kcRentCode,map).enqueue(new Callback<AccessTokenModel>() {
			@Override
			public void onResponse(Call<AccessTokenModel> call, final Response<AccessTokenModel> response) {
				if (response.isSuccessful()){
					AccessTokenModel data = response.body();
					// A reply with a token type still fails if it carries an error_description.
					if (data!=null && !TextUtils.isEmpty(data.getTokenType()) && TextUtils.isEmpty(data.getError_description())){
						if (callBack!=null){
							callBack.onTokenCallback(data, 1);
							return;
						}
					}
				}
				// A 400 reply reports failure at once.
				if (response.code()==400){
					if (callBack!=null){
						callBack.onTokenCallback(null, 0);
						return;
					}
				}

				// Any other failure is reported only when the token has fully expired. With a
				// lifetime of 7200, a server error at span 5000 produces no callback at all, while
				// at span 7300 it reports null and 0.
				if (spantime > info.getExpiresIn()) {
					if (callBack != null){
						callBack.onTokenCallback(null, 0);
					}
				}
			}
			@Override
			public void onFailure(Call<AccessTokenModel> call, Throwable t) {
				Log.e("getNewToken()", t.getMessage());
				// A network failure follows the same rule: silent before full expiry, null and 0
				// after it.
				if (spantime > info.getExpiresIn()) {
					if (callBack != null){
						callBack.onTokenCallback(null, 0);
					}
				}
			}
		});
	}

	/**
	 * 通过CRM的refreshToken获取新Token
	 * @param callBack
	 */
	public void getTokenByCrmRefreshToken(final TokenCallBack callBack){
		final AccessTokenModel info = GlobalKeeper.getTokenInfo();
		if (info==null || TextUtils.isEmpty(info.getAccessToken())){
			Log.e("getNewToken()", "SharePreference is Null");
			callBack.onTokenCallback(null,0);
			return;
		}

		long nowtime = System.currentTimeMillis();
		long refreshTokenTime = GlobalKeeper.getTokenRefreshTime();
		// 2/3*expire_in
		int twothree = (int) (info.getExpiresIn() *2/3.0);
		final int spantime = (int) ((nowtime - refreshTokenTime)/1000);
		if (spantime<=  twothree) {
			// 当前未过2/3的时间 无需刷新token，直接用
			LogUtils.d("2/3 expireTime:"+twothree+"\nspantime:"+spantime);
			if (callBack != null) {
				callBack.onTokenCallback(info, 1);
			}
			return;
		}
		ServiceGenerator.changeApiBaseUrl(AppUtils.getServerUrl(mContext));
		Api service = ServiceGenerator.createService(Api.class);
		Map<String,String> map = new HashMap<>();
		map.put("refreshToken",info.getRefreshToken());
		if (ServiceGenerator.DEBUG){
			LogUtils.d("【getTokenByRefreshToken】"+new Gson().toJson(map.keySet()));
		}
		service.getNewToken(map).enqueue(new Callback<Bean_Response<AccessTokenModel>>() {
			@Override
			public void onResponse(Call<Bean_Response<AccessTokenModel>> call, final Response<Bean_Response<AccessTokenModel>> response) {
				if (response.isSuccessful()){
					Bean_Response<AccessTokenModel> result = response.body();
					// Success needs error code 0 and non-null data; the HTTP status alone is not
					// enough.
					if (result != null && result.getErrorCode() == 0 && result.getData() != null) {
						AccessTokenModel data = result.getData();
						if (callBack!=null){
							callBack.onTokenCallback(data, 1);
							return;
						}
					}
				}
				if (response.code()==400){
					if (callBack!=null){
						callBack.onTokenCallback(null, 0);
						return;
					}
				}

				// Between two thirds and full lifetime, an unexpected reply leaves the caller with
				// no callback.
				if (spantime > info.getExpiresIn()) {
					if (callBack != null){
						callBack.onTokenCallback(null, 0);
					}
				}
			}
			@Override
			public void onFailure(Call<Bean_Response<AccessTokenModel>> call, Throwable t) {
				Log.e("getNewToken()", t.getMessage());
				if (spantime > info.getExpiresIn()) {
					if (callBack != null){
						callBack.onTokenCallback(null, 0);
					}
				}
			}
		});
	}

}
