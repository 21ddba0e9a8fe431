package com.torvera.beaconapp.sdk.network;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface RetrofitApi {
    @Multipart
    @POST("autobeaconplatform/rest/api/uploadFile?")
    public Call<RetrofitResponse> updateProfile(@Query("username") String inputUserName,
                                                @Query("access_token") String accessToken, @Part List<MultipartBody.Part> file);
}
