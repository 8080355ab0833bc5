/*
 * An unchecked exception whose ErrorCode lets callers branch on the kind of failure without
 * parsing the message; the second constructor also keeps the underlying cause.
 */
package com.dortaro.moca;

/**
 * Unchecked SDK error carrying an {@link ErrorCode}.
 */
public class MOCAException extends RuntimeException {

    /**
     * Kinds of SDK failure.
     */
    public enum ErrorCode {
        InvalidConfiguration, NoInternetConnection, ServiceStartFailed, ServiceStopFailed
    }

    private final ErrorCode _errorCode;

    public MOCAException(ErrorCode errorCode, String message) {
        super(message);
        _errorCode = errorCode;
    }

    public MOCAException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        _errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return _errorCode;
    }
}
