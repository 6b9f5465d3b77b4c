// Stand-in for the LoggingInterceptor library (not served by any registry; see README): adds the
// given headers to every request and, when loggable, logs the call through OkHttp's served
// HttpLoggingInterceptor at the given level.
package com.ihsanbal.logging;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.platform.Platform;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Adds the builder's headers to each request, turning a null value into an empty one, and, when
 * loggable, logs the exchange through OkHttp's HttpLoggingInterceptor with each message prefixed
 * by the request tag and sent at the builder's platform log type. The level is mapped by name onto
 * HttpLoggingInterceptor.Level. Output therefore follows OkHttp's line format rather than the
 * library's own pretty-printed layout.
 */
public class LoggingInterceptor implements Interceptor {
    private final Builder builder;
    private final HttpLoggingInterceptor logger;

    private LoggingInterceptor(Builder builder) {
        this.builder = builder;
        logger = new HttpLoggingInterceptor(message -> Platform.get().log(builder.type, builder.requestTag + message, null));
        logger.setLevel(HttpLoggingInterceptor.Level.valueOf(builder.level.name()));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder request = chain.request().newBuilder();
        for (Map.Entry<String, String> header : builder.headers.entrySet()) {
            request.header(header.getKey(), header.getValue() == null ? "" : header.getValue());
        }
        Chain withHeaders = new HeadersChain(chain, request.build());
        return builder.loggable ? logger.intercept(withHeaders) : chain.proceed(withHeaders.request());
    }

    /** The chain with the headers added, for the logger to proceed on. */
    private static final class HeadersChain implements Chain {
        private final Chain chain;
        private final Request request;

        HeadersChain(Chain chain, Request request) {
            this.chain = chain;
            this.request = request;
        }

        @Override public Request request() { return request; }
        @Override public Response proceed(Request request) throws IOException { return chain.proceed(request); }
        @Override public okhttp3.Connection connection() { return chain.connection(); }
        @Override public okhttp3.Call call() { return chain.call(); }
        @Override public int connectTimeoutMillis() { return chain.connectTimeoutMillis(); }
        @Override public Chain withConnectTimeout(int timeout, java.util.concurrent.TimeUnit unit) { return chain.withConnectTimeout(timeout, unit); }
        @Override public int readTimeoutMillis() { return chain.readTimeoutMillis(); }
        @Override public Chain withReadTimeout(int timeout, java.util.concurrent.TimeUnit unit) { return chain.withReadTimeout(timeout, unit); }
        @Override public int writeTimeoutMillis() { return chain.writeTimeoutMillis(); }
        @Override public Chain withWriteTimeout(int timeout, java.util.concurrent.TimeUnit unit) { return chain.withWriteTimeout(timeout, unit); }
    }

    public static class Builder {
        private boolean loggable;
        private Level level = Level.BASIC;
        private int type = Platform.INFO;
        private String requestTag = "";
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Builder loggable(boolean loggable) {
            this.loggable = loggable;
            return this;
        }

        public Builder setLevel(Level level) {
            this.level = level;
            return this;
        }

        public Builder log(int type) {
            this.type = type;
            return this;
        }

        public Builder request(String tag) {
            this.requestTag = tag;
            return this;
        }

        /** The tag of logged answers; the served logger logs them under the request tag. */
        public Builder response(String tag) {
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public LoggingInterceptor build() {
            return new LoggingInterceptor(this);
        }
    }
}
