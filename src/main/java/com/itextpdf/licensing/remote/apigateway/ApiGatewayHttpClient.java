package com.itextpdf.licensing.remote.apigateway;

import com.itextpdf.licensing.remote.PortingUtil;

import java.io.IOException;
import java.util.Map;

/**
 * Class that expose the capabilities of sending POST requests to the endpoint created behind Amazon API Gateway HTTP proxy
 */
public class ApiGatewayHttpClient {

    /**
     * API Gateway HTTP Client constructor
     */
    public ApiGatewayHttpClient() {
    }

    /**
     * Send POST http request to the specified API Gateway resource route.
     * @param requestBody POST request body
     * @param host host name address
     * @param resource endpoint resource route
     * @param headers request headers map where key is header name, value: header content
     * @param timeoutMillis timeout in milliseconds, is applied for such Socket communication parameters: connection request timeout,
     *                      the timeout to establish the connection and the timeout for waiting for data between packets.
     * @return response encapsulated in the {@link ApiGatewayResponse} instance
     * @throws IOException potential exception during http request execution
     */
    public ApiGatewayResponse tryMakePostHttpRequest(
            String requestBody, String host, String resource, Map<String, String> headers, int timeoutMillis
    ) throws IOException {
        // Only a delegate, so the keeper can swap in a subclass that replaces the network call for
        // every ApiGatewayClient. Non-2xx statuses come back as responses.
        return PortingUtil.tryMakePostHttpRequest(requestBody, host, resource, headers, timeoutMillis);
    }

}
