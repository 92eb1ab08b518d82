package wc.jetty.jal.cloud;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ProductType;

import wc.utils.utilProductPaths;

public class FileUpload extends AbstractCloudBase {

    public FileUpload(String ident) {
        super(ident);
    }

    public static String getUploadDir(ProductType ident) {

        return new File(utilProductPaths.getUploadsDirectory()
                + utilProductPaths.getFileSeparator()
                        + ident.getName()).getAbsolutePath();
    }

    public String getUploadDefaults() throws JSONException {
        JSONObject json = new JSONObject();
            json.put("uploadDir", getUploadDir(this.getIdent()));
            json.put("success", 1);
        return json.toString();
    }

}
