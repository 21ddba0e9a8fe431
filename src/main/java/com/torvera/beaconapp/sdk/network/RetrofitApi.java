package com.torvera.beaconapp.sdk.network;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Retrofit endpoint for the platform's multipart upload. The username travels as a query parameter
 * and the file list as multipart parts.
 */
public interface RetrofitApi {
    /** bearerToken is "Bearer " + the access token: it goes in the Authorization header, not the URL. */
    @Multipart
    @POST("autobeaconplatform/rest/api/uploadFile?")
    public Call<RetrofitResponse> updateProfile(@Query("username") String inputUserName,
                                                @Header("Authorization") String bearerToken, @Part List<MultipartBody.Part> file);
}
