package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Accepts a path whose ".html" or ".htm" extension is replaced with ".pdf".
 * When the output is closed, the written file is converted to PDF and the
 * original file is then deleted.
 * 
 *
 */
public class PdfFileWriterOutput
	extends FileWriterOutput
{
	private static final String formatName = "ReportPdfFileWriterOutput";
	private final Path pdfPath;
	
	public PdfFileWriterOutput(String fullPath)
		throws IOException
	{
		super(fullPath);
		// Only a trailing ".html" or ".htm" is swapped, so "report.html" becomes "report.pdf".
		pdfPath = Paths.get(fullPath.replaceAll("\\.html?$", ".pdf"));
	}
	
	
	@Override
	public boolean closeOutput()
		throws IOException
	{
		// The channel is closed before converting so the written file is complete. If nothing was
		// written, no PDF is made.
		if (!super.closeOutput())
			return false;
		createPdf();
		// This is the written HTML file. It is deleted only after conversion succeeds; a failed
		// conversion throws and leaves it in place.
		Files.deleteIfExists(Paths.get(super.getPath()));
		return true;
	}
	
	
	@Override
	public String getPath()
	{
		return pdfPath.toString();
	}
	
	
	private void createPdf()
		throws IOException
	{
		try
		{
			PdfConverter.convert(new File(super.getPath()), pdfPath.toFile());
		}
		catch (PdfConversionException ex)
		{
			if (AppLogger.getInstance().isErrorEnabled()) {
				AppLogger.getInstance().error(formatName, "createPDF",
					String.format("ERROR: Could not convert report to PDF. %s", ex));
				AppLogger.getInstance().logException(formatName, "createPDF", ex);
			}
			throw new IOException(ex);
		}
	}

}
