package com.itextpdf.licensing.remote.auth;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.itextpdf.licensing.remote.PortingUtil;

import java.util.Objects;

/**
 * A value object representing auth data of user.
 */
public final class AuthData {
    /**
     * The same JSON names on the fields and constructor parameters let Jackson build this
     * immutable object.
     */
    @JsonProperty("identityId")
    private final String identityId;
    @JsonProperty("token")
    private final String token;
    @JsonProperty("region")
    private final String region;

    /**
     * Construct a new {@link AuthData}.
     *
     * @param identityId a identity id of user
     * @param token      an auth token
     * @param region     a AWS region
     */
    public AuthData(@JsonProperty("identityId") String identityId, @JsonProperty("token") String token,
                    @JsonProperty("region") String region) {
        this.identityId = identityId;
        this.token = token;
        this.region = region;
    }

    /**
     * Get identity id of a user.
     *
     * @return identity id of a user
     */
    public String getIdentityId() {
        return identityId;
    }

    /**
     * Get authorization token.
     *
     * @return authorization token
     */
    public String getToken() {
        return token;
    }

    /**
     * Get an AWS region.
     *
     * @return an AWS region
     */
    public String getRegion() {
        return region;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AuthData authData = (AuthData) o;
        return Objects.equals(identityId, authData.identityId) && Objects.equals(token, authData.token)
                && Objects.equals(region, authData.region);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields that equals compares, so equal objects hash alike.
        return PortingUtil.getHashCodeFromObjects(identityId, token, region);
    }

    @Override
    public String toString() {
        // Only the first five token characters are shown, so "abcdefgh" prints as "abcde******". A
        // token of five characters or fewer prints in full, and a null token throws.
        return "AuthData{"
                + "identityId='" + identityId + '\''
                + ", token='" + (token.length() > 5 ? token.substring(0, 5) + "******" : token) + '\''
                + ", region='" + region + '\''
                + '}';
    }
}
