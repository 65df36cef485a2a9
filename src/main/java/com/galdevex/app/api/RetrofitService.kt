/*
 * Declares three Retrofit endpoints relative to the client's base URL; each returns an unexecuted
 * Call carrying the raw response body, leaving parsing to callers.
 */
package com.galdevex.app.api

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface RetrofitService {
    @GET("api/v1/app/sale_event_splash")
    fun getSaleEventSplash(): Call<ResponseBody>

    @POST("api/v1/app/store")
    fun regFCMDevice(@Body request: RegFCMDeviceRequest): Call<ResponseBody>
    @GET("api/v1/app/version")
    fun getAppVersion(): Call<ResponseBody>
}
