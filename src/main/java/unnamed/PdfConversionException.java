/*
 * Checked exception for a failed HTML-to-PDF conversion, carrying the underlying cause.
 */
package unnamed;

/**
 * A file could not be converted to PDF.
 */
public class PdfConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public PdfConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
