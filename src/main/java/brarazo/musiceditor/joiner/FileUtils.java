/*
 * Two file helpers: one picks an output path that overwrites nothing, the other deletes a path
 * that may be null.
 */
package brarazo.musiceditor.joiner;

import java.io.File;

public class FileUtils {
    /**
     * A path in dir, made if missing, that no file holds yet: "title.ext", else "title_1.ext",
     * "title_2.ext" and so on.
     */
    public static String generateNewFilePath(String dir, String title, String ext) {
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, title + "." + ext);
        // Example: with "song.mp3" and "song_1.mp3" present, the loop tries song_2.mp3 and returns
        // it.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, title + "_" + i + "." + ext);
        }
        return file.getAbsolutePath();
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
