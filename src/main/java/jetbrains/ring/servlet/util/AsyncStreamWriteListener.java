/*
 * Streams an InputStream into a servlet output stream using non-blocking servlet I/O, and writes
 * only while the container reports the output ready. The container calls onWritePossible again
 * whenever writing becomes possible, and each call resumes reading from the source. When the
 * source ends or fails to read, or the container reports an error, the listener completes the
 * async context and closes both streams.
 */
package jetbrains.ring.servlet.util;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.AsyncContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import jetbrains.ring.servlet.LookupResult;

public class AsyncStreamWriteListener implements WriteListener {
  private final AsyncContext async;
  private final ServletOutputStream out;
  private final InputStream stream;

  public AsyncStreamWriteListener(AsyncContext async, ServletOutputStream out, InputStream stream) {
    this.async = async;
    this.out = out;
    this.stream = stream;
  }

  public void onWritePossible() throws IOException {
    // A fresh buffer is allocated on each callback.
    byte[] buffer = new byte[LookupResult.Resource.DEFAULT_BUFFER_SIZE];
    int length;
    // Leaving the loop when the output is not ready hands control back to the container, which
    // calls this method again later.
    while (out.isReady()) {
      try {
        length = stream.read(buffer);
      } catch (IOException ioe) {
        // source could not be read, finish the response
        async.complete();
        close();
        return;
      }

      // A negative count means the source is exhausted.
      if (length < 0) {
        async.complete();
        close();
        return;
      }
      out.write(buffer, 0, length);
    }
  }

  public void onError(Throwable t) {
    async.complete();
    close();
  }

  /**
   * Each stream is closed in its own try, so a failure closing the output still lets the input
   * close.
   */
  private void close() {
    try {
      out.close();
    } catch (IOException ignore) {
    }
    try {
      stream.close();
    } catch (IOException ignore) {
    }
  }
}
