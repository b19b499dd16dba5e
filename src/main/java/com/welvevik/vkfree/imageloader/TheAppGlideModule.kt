package com.welvevik.vkfree.imageloader

import android.content.Context
import com.welvevik.vkfree.TheApp
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import http.ClientInterceptor
import java.io.InputStream
import q6.h_2
import y6.a_2

class TheAppGlideModule : a_2() {

    /**
     * Loads of h_2 models into an InputStream go through an OkHttp client built with
     * ClientInterceptor(3).
     */
    override fun a(context: Context, glide: Glide, registry: Registry) {
        registry.r(h_2::class.java, InputStream::class.java,
            OkHttpUrlLoader.Factory(TheApp.httpClientBuilder().a(ClientInterceptor(3)).c())
        )
    }
}
