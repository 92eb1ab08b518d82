package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * WriterOutput implementation for accepting a file name as an argument.
 * 
 * Note that rewind/mark has the following limitations:
 * 1)  Currently only one restore point may be retained.  A mark() after a previous mark()
 * will cause the new mark to replace the previous last mark.
 * 2)  A mark must be followed by either a reset() or closeOutput() or else the file channel
 * will be left in an open state and require explicit closing by the implementor of this class.
 *
 */
public class FileWriterOutput
	implements WriterOutput
{
	private final Path path;
	private long position = 0;
	private Optional<FileChannel> channel = Optional.empty();
	
	public FileWriterOutput(String fullPath)
	{
		this.path = Paths.get(fullPath);
	}
	
	
	private void openChannel()
		throws IOException
	{
		// Opened lazily. The first accept deletes any previous file, so output never appends to an
		// older run.
		Files.deleteIfExists(path);
		if (!Files.exists(path.toAbsolutePath().getParent()))
			Files.createDirectories(path.toAbsolutePath().getParent());
		// "rwd" makes every write reach the storage device synchronously.
		channel = Optional.of(new RandomAccessFile(path.toFile(), "rwd").getChannel());
	}

	
	@Override
	public void accept(String c)
	{
		try
		{
			if (!channel.isPresent())
			{
				openChannel();
			}
			
			final ByteBuffer bb = ByteBuffer.wrap(c.getBytes(StandardCharsets.UTF_8));
			bb.rewind();
			channel.get().write(bb);
		}
		catch(IOException e) { throw new OutputException(e); }
	}

	
	@Override
	public boolean closeOutput()
		throws IOException
	{
		if (!channel.isPresent())
			return false;
		channel.get().close();
		return true;
	}
	
	
	@Override
	public String getPath()
	{
		return path.toString();
	}


	@Override
	public boolean isMarkable()
	{
		return true;
	}
	
	
	@Override
	public void mark()
		throws IOException
	{
		// Requires that something has been written, since the channel only opens on the first
		// accept. A later mark replaces this one.
		position = channel.get().position();
	}


	@Override
	public void reset()
		throws IOException
	{
		// Truncating also moves the channel position back to the mark, so later writes continue
		// from there. Without a mark, position 0 empties the file.
		if (channel.isPresent())
			channel.get().truncate(position);
	}

}
