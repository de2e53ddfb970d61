/*
 * Keeps one swappable ApiGatewayHttpClient in static state. setClient replaces it,
 * restoreDefaultApiGatewayHttpClient puts back a single shared default instance, and
 * getApiGatewayHttpClient returns whichever client is current.
 */
package com.itextpdf.licensing.remote.apigateway;

/**
 * Class specified some complex calls in order to provide {@link ApiGatewayHttpClient} decorating
 */
final class ApiGatewayHttpClientKeeper {
    private static final ApiGatewayHttpClient DEFAULT_CLIENT = new ApiGatewayHttpClient();

    private static ApiGatewayHttpClient apiGatewayHttpClient = DEFAULT_CLIENT;

    private ApiGatewayHttpClientKeeper() {
    }

    static void setClient(ApiGatewayHttpClient apiGatewayHttpClient) {
        // Stores the argument as given, with no null check, so getApiGatewayHttpClient returns it
        // until the next set or restore.
        ApiGatewayHttpClientKeeper.apiGatewayHttpClient = apiGatewayHttpClient;
    }

    static void restoreDefaultApiGatewayHttpClient() {
        apiGatewayHttpClient = DEFAULT_CLIENT;
    }

    static ApiGatewayHttpClient getApiGatewayHttpClient() {
        return apiGatewayHttpClient;
    }
}
