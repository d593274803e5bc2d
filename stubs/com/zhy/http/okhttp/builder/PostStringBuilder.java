/*
 * Stand-in for the okhttputils string POST builder (not served); posts one string body.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PostStringBuilder extends OkHttpRequestBuilder<PostStringBuilder> {

    private static final MediaType DEFAULT_MEDIA_TYPE = MediaType.parse("text/plain;charset=utf-8");

    private String content;
    private MediaType mediaType;

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    public PostStringBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    @Override
    public RequestCall build() {
        if (content == null) {
            throw new IllegalArgumentException("content can not be null.");
        }
        RequestBody body = RequestBody.create(mediaType == null ? DEFAULT_MEDIA_TYPE : mediaType, content);
        return new RequestCall(newRequestBuilder().url(url).post(body).build(), id);
    }
}
