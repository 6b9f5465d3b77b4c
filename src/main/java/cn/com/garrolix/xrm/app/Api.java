package cn.com.garrolix.xrm.app;

import cn.com.garrolix.corelib.model.Bean_Response;
import cn.com.garrolix.xrm.authentication.AccessTokenModel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The server's token calls (Retrofit, against ServiceGenerator's base URL).
 */
public interface Api {

    /** The OAuth token endpoint (password or refresh_token grant). */
    @FormUrlEncoded
    @POST("token")
    Call<AccessTokenModel> refreshToken(@FieldMap Map<String, String> map);

    /** The KC server's token endpoint for a rent code. */
    @FormUrlEncoded
    @POST("{kcRentCode}/token")
    Call<AccessTokenModel> getTokenByKcRefreshToken(@Path("kcRentCode") String kcRentCode, @FieldMap Map<String, String> map);

    /** The CRM's refresh, answered in a Bean_Response. */
    @FormUrlEncoded
    @POST("api/token/refresh")
    Call<Bean_Response<AccessTokenModel>> getNewToken(@FieldMap Map<String, String> map);
}
