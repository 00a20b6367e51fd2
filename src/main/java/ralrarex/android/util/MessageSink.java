/*
 * Marker interface with no methods; MessageFormatter keeps one in its handler field.
 */
package ralrarex.android.util;

public interface MessageSink {
}
