// Stand-in: the oksse library's OkSse (not served here), built on okhttp-sse; it never retries.
package com.here.oksse;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

/**
 * Opens event streams and passes their events to a ServerSentEvent.Listener.
 */
public class OkSse {

    private final OkHttpClient client = new OkHttpClient();

    public ServerSentEvent newServerSentEvent(Request request, final ServerSentEvent.Listener listener) {
        final EventSource[] source = new EventSource[1];
        final ServerSentEvent sse = () -> source[0].cancel();
        source[0] = EventSources.createFactory(client).newEventSource(request, new EventSourceListener() {
            @Override
            public void onOpen(EventSource eventSource, Response response) {
                listener.onOpen(sse, response);
            }

            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                listener.onMessage(sse, id, type, data);
            }

            @Override
            public void onClosed(EventSource eventSource) {
                listener.onClosed(sse);
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, Response response) {
                listener.onRetryError(sse, t, response);
            }
        });
        return sse;
    }
}
