/*
 * IOException for manifest parsing failures, built either from a message or by wrapping a cause
 * under a fixed message.
 */
package app.manifest;

import java.io.IOException;

public final class ManifestParseException extends IOException {
    public ManifestParseException(String message) {
        super(message);
    }

    public ManifestParseException(Exception cause) {
        super("Error parsing AndroidManifest.xml", cause);
    }
}
