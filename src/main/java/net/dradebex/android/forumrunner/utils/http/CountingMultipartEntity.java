/*
 * Sends a multipart body through a counting stream, so the listener hears the running total of
 * bytes written. writeTo wraps the target stream, and each write goes to the real stream before
 * the total is updated and reported.
 */
package net.dradebex.android.forumrunner.utils.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener how many bytes have been written so far.
 */
public class CountingMultipartEntity extends MultipartEntity {
	private final ProgressListener listener;

	public CountingMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new counting stream is made on every writeTo call, so the count starts again from 0
		// each time the body is written.
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	public static interface ProgressListener {
		void transferred(long num);
	}

	public static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The count is updated only after the underlying write returns, so a write that throws
			// reports nothing. The listener gets the running total, not the increment: writes of
			// 4096 and then 100 bytes report 4096 and then 4196.
			out.write(b, off, len);
			count(len);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count(1);
		}

		private void count(long num) {
			transferred += num;
			// The listener may be null, in which case bytes are counted but not reported.
			if (listener != null) {
				listener.transferred(transferred);
			}
		}
	}
}
