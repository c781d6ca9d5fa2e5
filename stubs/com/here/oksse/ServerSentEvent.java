// Stand-in: the oksse library's ServerSentEvent (not served here); the members the SDK calls.
package com.here.oksse;

import okhttp3.Request;
import okhttp3.Response;

/**
 * One open event stream and the callbacks it reports to.
 */
public interface ServerSentEvent {

    void close();

    interface Listener {
        void onOpen(ServerSentEvent sse, Response response);

        void onMessage(ServerSentEvent sse, String id, String event, String message);

        void onComment(ServerSentEvent sse, String comment);

        boolean onRetryTime(ServerSentEvent sse, long milliseconds);

        boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response);

        void onClosed(ServerSentEvent sse);

        Request onPreRetry(ServerSentEvent sse, Request originalRequest);
    }
}
