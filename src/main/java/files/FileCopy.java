/*
 * Copies one file over another through java.nio.
 */
package files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileCopy {
    private FileCopy() {
    }

    /**
     * Copies the file, overwriting the destination.
     */
    public static void copy(File from, File to) throws IOException {
        // REPLACE_EXISTING overwrites an existing destination; without it Files.copy would throw
        // FileAlreadyExistsException.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
