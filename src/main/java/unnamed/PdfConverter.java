/*
 * Renders an HTML file to a PDF file with the openhtmltopdf PDFBox builder, in a single static
 * call. Any failure is reported as PdfConversionException.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

/**
 * Converts an HTML file (well-formed XHTML) to a PDF file.
 */
public final class PdfConverter {

    private PdfConverter() {
    }

    public static void convert(File html, File pdf) throws PdfConversionException {
        // The output file is created or truncated before rendering starts, so a failed conversion
        // can leave an empty or partial PDF behind.
        try (OutputStream out = new FileOutputStream(pdf)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.withFile(html);
            builder.toStream(out);
            builder.run();
        } catch (Exception e) {
            throw new PdfConversionException("Unable to convert " + html + " to " + pdf, e);
        }
    }
}
