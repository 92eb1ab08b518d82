/*
 * Checks that a FileUpload made for customer S1 reports success as 1 and an upload folder named S1
 * inside the product's uploads directory.
 */
package wc.jetty.jal.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import wc.utils.utilProductPaths;

class FileUploadTest {

    @Test
    void uploadsGoToTheCustomersFolder() {
        JSONObject json = new JSONObject(new FileUpload("S1").getUploadDefaults());
        // Paths.get builds the expected folder with the platform's separator, so the comparison
        // holds on any operating system.
        assertEquals(Paths.get(utilProductPaths.getUploadsDirectory(), "S1").toString(), json.getString("uploadDir"));
        assertEquals(1, json.getInt("success"));
    }
}
