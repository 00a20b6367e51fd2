/*
 * Builds message strings, optionally prefixed with the simple name of a throwable. All public
 * methods delegate to joinCause, and only formatMessageWithCause passes a cause.
 */
package ralrarex.android.util;

public final class MessageFormatter {
    protected static MessageSink handler;

    public static String formatMessage(String prefix) {
        return joinCause(prefix, null);
    }

    public static String formatMessageWithCause(String prefix, Throwable cause) {
        String msg = joinCause(prefix, cause);
        if (handler != null) {
            MessageSink h = handler;
        }
        return msg;
    }

    // Simple class name without a trailing "Exception" or "Error".
    private static String exceptionSimpleName(Throwable t) {
        if (t == null) {
            return "";
        }
        Class<? extends Throwable> c = t.getClass();
        String full = c.getName();
        try {
            // 46 is '.', so the package prefix is removed; java.lang.OutOfMemoryError becomes
            // "OutOfMemory".
            int dot = full.lastIndexOf(46);
            if (dot != -1) {
                full = full.substring(dot + 1);
            }
            if (full.endsWith("Exception")) {
                full = full.substring(0, full.length() - 9);
            }
            if (full.endsWith("Error")) {
                full = full.substring(0, full.length() - 5);
            }
            return full;
        } catch (Exception e) {
            // If trimming fails, the full class name is returned.
            return c.getName();
        }
    }

    public static String formatMessageText(String simpleMessage) {
        return formatMessageWithCause(simpleMessage, null);
    }

    /**
     * With a cause the result is name:prefix, for example IllegalStateException with "load" gives
     * "IllegalState:load". A cause with a null prefix gives just the name, and a null prefix with
     * no cause gives an empty string.
     */
    private static String joinCause(String prefix, Throwable cause) {
        if (cause != null) {
            String name = exceptionSimpleName(cause);
            if (prefix != null) {
                name = name + ":" + prefix;
            }
            prefix = name;
        }
        return prefix == null ? "" : prefix;
    }
}
