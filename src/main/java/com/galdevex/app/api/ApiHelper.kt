/*
 * Builds one Retrofit service for the API and lets three calls share it. Each call is enqueued, so
 * the caller returns at once and learns the outcome only through its two lambdas. service() reads
 * the base-URL property on every call and swaps in a new service when that URL differs from the
 * one the cached service was built with. callback() turns whichever outcome Retrofit reports into
 * one string for one of the two lambdas.
 */
package com.galdevex.app.api

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Calls the shop's API through RetrofitService. Each call hands the response body's text to
 * onSuccess, or a reason to onFailure, on the main thread. The base URL is the shop's unless the
 * system property "galdevex.api.url" points it elsewhere.
 */
object ApiHelper {
    const val BASE_URL_SETTING = "galdevex.api.url"
    private const val SHOP_API_URL = "https://shop.example/"

    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var service: RetrofitService? = null
    private var serviceUrl = ""

    private fun service(): RetrofitService {
        val url = System.getProperty(BASE_URL_SETTING) ?: SHOP_API_URL
        // Example: with the property unset, the first call builds for SHOP_API_URL. If a later
        // call finds the property set to a local URL, url != serviceUrl and the service is
        // rebuilt.
        if (service == null || url != serviceUrl) {
            service = Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { mainHandler.post(it) }
                .build()
                .create(RetrofitService::class.java)
            serviceUrl = url
        }
        return service!!
    }

    fun registerFCMDevice(
        request: RegFCMDeviceRequest,
        onSuccess: (String) -> Unit,
        onFailure: (String) -> Unit
    ) = service().regFCMDevice(request).enqueue(callback(onSuccess, onFailure))

    fun callAppVersionApi(onSuccess: (String) -> Unit, onFailure: (String) -> Unit) =
        service().getAppVersion().enqueue(callback(onSuccess, onFailure))

    fun callSaleEventSplash(onSuccess: (String) -> Unit, onFailure: (String) -> Unit) =
        service().getSaleEventSplash().enqueue(callback(onSuccess, onFailure))

    private fun callback(onSuccess: (String) -> Unit, onFailure: (String) -> Unit) =
        object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val body = response.body()
                // A non-2xx status and a missing body both go to onFailure as the status code, so
                // a 404 gives "HTTP 404".
                if (response.isSuccessful && body != null) {
                    onSuccess(body.string())
                } else {
                    onFailure("HTTP ${response.code()}")
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                onFailure(t.toString())
            }
        }
}
