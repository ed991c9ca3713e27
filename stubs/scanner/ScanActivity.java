/*
 * Stand-in for the camera QR scanner (a device): instead of reading a QR code through the camera it
 * reads the text of the file named by the system property "scanner.file" and returns it under the
 * extra RESULT with RESULT_OK, as a scan would; without a readable file it returns RESULT_CANCELED,
 * as when the user backs out of the scanner.
 */
package scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ScanActivity extends Activity {
    public static final String RESULT = "result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String file = System.getProperty("scanner.file");
        try {
            String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
            setResult(RESULT_OK, new Intent().putExtra(RESULT, text));
        } catch (IOException | RuntimeException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
