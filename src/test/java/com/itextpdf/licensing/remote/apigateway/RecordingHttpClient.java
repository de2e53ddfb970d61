package com.itextpdf.licensing.remote.apigateway;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Test client for {@link ApiGatewayHttpClientKeeper}: records the headers of each request, then
 * answers it with the given answer for its resource, or sends it for real when there is none.
 */
class RecordingHttpClient extends ApiGatewayHttpClient {
    final List<String> resources = new CopyOnWriteArrayList<>();
    final List<Map<String, String>> headers = new CopyOnWriteArrayList<>();
    private final Function<String, ApiGatewayResponse> answer;

    private RecordingHttpClient(Function<String, ApiGatewayResponse> answer) {
        this.answer = answer;
    }

    static RecordingHttpClient install(Function<String, ApiGatewayResponse> answer) {
        RecordingHttpClient client = new RecordingHttpClient(answer);
        ApiGatewayHttpClientKeeper.setClient(client);
        return client;
    }

    @Override
    public ApiGatewayResponse tryMakePostHttpRequest(String requestBody, String host, String resource,
            Map<String, String> headers, int timeoutMillis) throws IOException {
        this.resources.add(resource);
        this.headers.add(new TreeMap<>(headers));
        return answer == null ? super.tryMakePostHttpRequest(requestBody, host, resource, headers, timeoutMillis)
                : answer.apply(resource);
    }
}
