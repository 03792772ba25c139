package io.jenkins.plugins.asyntai;

/**
 * A failed knowledge API call, with the HTTP status it came back with.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The HTTP status, or 0 when no response was received.
     */
    private final int status;

    public ApiException(String message, int status) {
        super(message);
        this.status = status;
    }

    /** True when the server refused the account itself: bad key, unpaid or over its plan. */
    public boolean isAccountRejection() {
        return status == 401 || status == 402 || status == 403;
    }
}
