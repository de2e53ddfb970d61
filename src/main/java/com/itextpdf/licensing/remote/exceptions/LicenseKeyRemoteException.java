package com.itextpdf.licensing.remote.exceptions;

/**
 * Unchecked exception thrown by the remote licensing client.
 */
public class LicenseKeyRemoteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of {@link LicenseKeyRemoteException}.
     *
     * @param message the detail message
     */
    public LicenseKeyRemoteException(String message) {
        super(message);
    }

    /**
     * Creates a new instance of {@link LicenseKeyRemoteException} with a cause.
     *
     * @param message the detail message
     * @param cause   the cause of the exception
     */
    public LicenseKeyRemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
