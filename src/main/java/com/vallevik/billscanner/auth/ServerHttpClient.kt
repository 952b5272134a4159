package com.vallevik.billscanner.auth

import com.vallevik.billscanner.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The client every call to the company server goes through: [CleartextGuard] checks each request,
 * and again each redirect it follows, so no plain-http address is reached in a build that refuses
 * it.
 */
fun serverHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .addInterceptor(CleartextGuard(BuildConfig.DEBUG))
    .addNetworkInterceptor(CleartextGuard(BuildConfig.DEBUG))
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    // Uploads of bills can be large.
    .writeTimeout(60, TimeUnit.SECONDS)
    .build()
