/*
 * Stand-in for OkGo's GetRequest (OkGo isn't served): a GET through the served okhttp3.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class GetRequest {
    private final String url;

    public GetRequest(String url) {
        this.url = url;
    }

    /** Runs the request on the calling thread. */
    public Response execute() throws IOException {
        return OkGo.getOkHttpClient().newCall(new Request.Builder().url(url).get().build()).execute();
    }
}
