/*
 * Static file helpers: a UTF-8 text overwrite and a best-effort recursive delete.
 */
package files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class FileUtils {
    private FileUtils() {
    }

    /** Writes text as UTF-8, replacing the file's content; an IOException escapes unchecked. */
    public static void writeText(File file, String text) {
        // FileOutputStream creates or truncates the file; try-with-resources closes it even when
        // the write fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes children before parents, going on after failures; true when all is gone. */
    public static boolean deleteRecursively(File file) {
        boolean deleted = true;
        // listFiles is null for a plain file or an unreadable directory, so those go straight to
        // their own delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // &= does not short-circuit, so every child is tried even after one fails; one
                // locked child leaves its siblings deleted but the result false.
                deleted &= deleteRecursively(child);
            }
        }
        // A file already gone counts as deleted; a directory whose child survived fails its delete
        // and stays.
        return (file.delete() || !file.exists()) && deleted;
    }
}
