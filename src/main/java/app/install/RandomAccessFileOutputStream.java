package app.install;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Output stream on a seekable file, so ZipArchive can go back and rewrite a local header.
 */
public class RandomAccessFileOutputStream extends OutputStream {
	private final FileChannel channel;
	private final Closeable file;

	public RandomAccessFileOutputStream(String path) throws IOException {
		RandomAccessFile randomAccessFile = new RandomAccessFile(path, "rw");
		// Truncates an existing file, so no bytes of an earlier file are left past the new end.
		randomAccessFile.setLength(0);
		channel = randomAccessFile.getChannel();
		file = randomAccessFile;
	}

	/**
	 * Throws when the stream's file cannot seek, such as a pipe.
	 */
	protected RandomAccessFileOutputStream(FileOutputStream stream) throws IOException {
		channel = stream.getChannel();
		// Setting the position is what fails on an unseekable file, before any byte is written.
		channel.position(channel.position());
		file = stream;
	}

	public final void seek(long position) throws IOException {
		channel.position(position);
	}

	@Override
	public final void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public final void write(byte[] b, int off, int len) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
		// A channel write may take fewer bytes than given, so it is repeated until all are
		// written.
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
	}

	@Override
	public final void close() throws IOException {
		// Closing the file or stream also closes its channel.
		file.close();
	}
}
