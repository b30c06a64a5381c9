package errors;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    /**
     * Fails with the message, which the platform channel replies as the error's message.
     */
    public static void report(String message) {
        throw new IllegalStateException(message);
    }
}
