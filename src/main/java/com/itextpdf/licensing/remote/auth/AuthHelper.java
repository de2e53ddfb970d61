package com.itextpdf.licensing.remote.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteException;
import com.itextpdf.licensing.remote.exceptions.LicenseKeyRemoteExceptionMessageConstant;

/**
 * Builds the auth request that the licence server expects and reads its answer. The body of the
 * request is known to the caller of this library, which hands in a subclass.
 */
public abstract class AuthHelper {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Get the body of the auth request.
     *
     * @return the body of the auth request
     */
    public abstract String getBodyForAuthRequest();

    /**
     * Parses the JSON body of an auth response.
     *
     * @param responseBody the body of the auth response
     * @return the parsed {@link AuthData}
     */
    public AuthData parseAuthData(String responseBody) {
        try {
            return OBJECT_MAPPER.readValue(responseBody, AuthData.class);
        } catch (Exception e) {
            throw new LicenseKeyRemoteException(LicenseKeyRemoteExceptionMessageConstant.CANNOT_GET_AUTH_DATA, e);
        }
    }
}
