/*
 * Writes a string to a file, replacing its contents, in the default charset; failures are only
 * logged.
 */
package talbevan.com.smartdashcam.utils;

import java.io.FileWriter;
import java.io.IOException;

public class FileTxt {

    public static void WriteToFile(String text, String path) {
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(text);
        } catch (IOException e) {
            Utils.LOG("WriteToFile failed " + path);
        }
    }
}
