package fileutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads files as bytes.
 */
public class ByteFileUtils {

    public static byte[] readBytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }
}
