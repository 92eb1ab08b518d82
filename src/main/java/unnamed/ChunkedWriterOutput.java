package unnamed;

import java.io.IOException;

/**
 * Buffers outputs as chunks according to the defined buffer size when
 * writing to a WriterOutput.
 * 
 */
public class ChunkedWriterOutput
	implements WriterOutput
{
	private final StringBuilder buffer = new StringBuilder();
	private final int chunkSize;
	private final WriterOutput next;
	
	/**
	 * 
	 * @param chunkSize The maximum length of the buffer before flushing
	 * @param next  The next writer output to route to
	 */
	public ChunkedWriterOutput(int chunkSize, WriterOutput next)
	{
		this.chunkSize = chunkSize;
		this.next = next;
	}
	
	
	@Override
	public String getPath()
	{
		return next.getPath();
	}

	
	@Override
	public boolean isMarkable()
	{
		return next.isMarkable();
	}

	
	@Override
	public void mark()
		throws IOException
	{
		// Pending text goes downstream before marking, so the mark covers everything accepted so
		// far.
		if (buffer.length() != 0)
			flushBuffer();
		next.mark();
	}
	
	
	private void clearBuffer()
	{
		buffer.delete(0, buffer.length());
	}
	
	
	private void flushBuffer()
	{
		next.accept(buffer.toString());
		clearBuffer();
	}
	
	
	@Override
	public void reset()
		throws IOException
	{
		// Text buffered since the last mark is discarded rather than flushed, then the next output
		// rewinds.
		clearBuffer();
		next.reset();
	}

	
	@Override
	public boolean closeOutput()
		throws IOException
	{
		// Flush first, or the last partial chunk would be lost on close.
		if (buffer.length() != 0)
			flushBuffer();
		return next.closeOutput();
	}

	
	@Override
	public void accept(String c)
	{
		// Example with chunkSize 10, 7 chars buffered and "abcde" appended: 3 chars fill the
		// buffer, 10 are flushed, and "de" stays buffered. Strings of chunkSize or longer bypass
		// the buffer.
		final int appendLength = c.length();
		int remaining = chunkSize - buffer.length();
		
		if (remaining <= 0)
		{
			flushBuffer();
			remaining = chunkSize;
		}
			
		if (appendLength <= remaining)
		{
			buffer.append(c);
		}
		else if (appendLength < chunkSize)
		{
			//Fit as much as we can into the buffer, flush to output,
			//then add the remainder.
			buffer.append(c.substring(0, remaining));
			flushBuffer();
			buffer.append(c.substring(remaining));	
		}
		else
		{
			//The line exceeds the chunk size, so just flush the buffer to the next WriterOutput
			//without further buffering
			if (buffer.length() > 0)
				flushBuffer();
			next.accept(c);
		}
	}

}
