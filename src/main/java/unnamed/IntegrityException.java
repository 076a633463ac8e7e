/*
 * A downloaded piece whose SHA-256 differs from the expected one.
 */
package unnamed;

import java.io.IOException;

public final class IntegrityException extends IOException {
    public IntegrityException(String message) {
        super(message);
    }
}
