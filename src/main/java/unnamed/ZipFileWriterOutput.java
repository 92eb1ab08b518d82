package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * WriterOutput implementation for ZIP files.
 * 
 * Accepts the full path to the output as an argument.  This will produce a zipped
 * file in the same parent directory with the same filename but with a ZIP extension.
 * Example:
 * 		/tmp/users/somefile/report.xml ->   /tmp/users/somefile/report.zip
 * 
 * Note that this implementation does not support resuming or resetting capabilities.
 * The zip file is written to disk directly with no buffer, so a disk-based implementation
 * such as the one provided by FileWriterOutput is recommended if those features are needed.
 *
 */
public class ZipFileWriterOutput
	implements WriterOutput
{
	private final String outputName = "ReportCompressedFileWriterOutput";
	private final Path zipPath;
	private final Path entryName;
	private Optional<ZipOutputStream> zipStream = Optional.empty();
	
	/**
	 * Accepts a full path to the entry file to be zipped.
	 * 
	 * @param fullPath  The full path of the entry file included in the zip.
	 */
	public ZipFileWriterOutput(String fullPath)
	{
		//Determine zip path
		//The zip file is a sibling of the original output path,
		//using the same name as the entry but with a zip extension.
		
		final Path p = Paths.get(fullPath);
		entryName = p.getFileName();
		String name = entryName.toString();
		// Only the last extension is replaced: "report.tar.xml" becomes "report.tar.zip". A name
		// without a dot just gets ".zip" appended.
		final int i = name.lastIndexOf('.');
		if (i != -1)
			name = name.substring(0, i);
		name += ".zip";
		zipPath = p.resolveSibling(name);
		System.out.println("Creating zippedFile " + zipPath + " with entry " + entryName);
	}
	
	
	/**
	 * Opened lazily on the first accept. The zip holds a single entry named like the original
	 * file.
	 */
	private void openZip()
		throws IOException
	{
		// Any earlier zip at this path is deleted rather than appended to.
		Files.deleteIfExists(zipPath);
		Files.createDirectories(zipPath.toAbsolutePath().getParent());
		
		zipStream = Optional.of(new ZipOutputStream(new FileOutputStream(zipPath.toFile())));
		zipStream.get().putNextEntry(new ZipEntry(entryName.toString()));
	}

	
	@Override
	public void accept(String c)
	{
		try
		{
			if (!zipStream.isPresent())
				openZip();
			
			// Text is written as UTF-8 straight into the entry. IOException is rethrown as
			// OutputException because accept cannot throw it.
			zipStream.get().write(c.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e) { throw new OutputException(e); }
	}

	
	@Override
	public boolean closeOutput()
		throws IOException
	{
		// Returns false when nothing was ever written, in which case no zip file exists.
		if (!zipStream.isPresent())
			return false;
		
		try
		{
			zipStream.get().closeEntry();
		}
		finally
		{
			zipStream.get().close();
			zipStream = Optional.empty();
		}
		return true;
	}

	
	@Override
	public String getPath()
	{
		return zipPath.toString();
	}

	
	/**
	 * Always false, so callers know mark and reset will throw.
	 */
	@Override
	public boolean isMarkable()
	{
		return false;
	}

	
	@Override
	public void mark()
		throws IOException
	{
		throw new IOException(outputName + " does not support marking.");
	}

	
	@Override
	public void reset()
		throws IOException
	{
		throw new IOException(outputName + " does not support reset.");
	}

}
