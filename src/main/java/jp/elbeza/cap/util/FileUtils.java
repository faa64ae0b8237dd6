/*
 * Returns whether a path existed beforehand, creating it as a directory when asked and absent.
 */
package jp.elbeza.cap.util;

import java.io.File;

public class FileUtils {
    public static boolean ensureFileExists(File file, boolean create) {
        boolean exists = file.exists();
        if (create) {
            if (!exists) {
                file.mkdir();
            }
        }
        return exists;
    }
}
