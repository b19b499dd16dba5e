/*
 * Stand-in for ExoPlayer's extension-okhttp (not served in any version): the factory of the
 * sources that load media over HTTP. It hands on to the served DefaultHttpDataSource with the
 * given user agent; the OkHttp client is not used.
 */
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import okhttp3.Call;

public class OkHttpDataSourceFactory implements DataSource.Factory {
    private final DefaultHttpDataSource.Factory factory;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
        factory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    }

    @Override
    public DataSource createDataSource() {
        return factory.createDataSource();
    }
}
