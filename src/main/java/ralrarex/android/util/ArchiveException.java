/*
 * IOException subtype that carries no message or cause.
 */
package ralrarex.android.util;

import java.io.IOException;

public final class ArchiveException extends IOException {
    public ArchiveException() {
    }
}
