/*
 * Configures Glide so that images requested by GlideUrl are downloaded through OkHttp rather than
 * Glide's built-in network stack. It uses the app's shared client builder with one extra
 * interceptor added.
 */
package com.welvevik.vkfree.imageloader

import android.content.Context
import com.welvevik.vkfree.TheApp
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import http.ClientInterceptor
import java.io.InputStream
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.annotation.GlideModule

@GlideModule
class TheAppGlideModule : AppGlideModule() {

    /**
     * Loads of GlideUrl models into an InputStream go through an OkHttp client built with
     * ClientInterceptor(3).
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // replace removes any existing loaders for this model and data pair, so every GlideUrl
        // load uses this client.
        registry.replace(GlideUrl::class.java, InputStream::class.java,
            OkHttpUrlLoader.Factory(TheApp.httpClientBuilder().addInterceptor(ClientInterceptor(3)).build())
        )
    }
}
