package com.itextpdf.licensing.remote.apigateway;

/**
 * A value object holding the status and the body of a response from the API Gateway endpoint.
 */
public class ApiGatewayResponse {
    private final int status;
    private final String body;

    /**
     * Creates a new instance of {@link ApiGatewayResponse}.
     *
     * @param status HTTP status code of the response
     * @param body   response body, {@code null} when the response has none
     */
    public ApiGatewayResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /**
     * Get HTTP status code of the response.
     *
     * @return HTTP status code
     */
    public int getStatus() {
        return status;
    }

    /**
     * Get the response body.
     *
     * @return the response body, can be {@code null}
     */
    public String getBody() {
        return body;
    }
}
