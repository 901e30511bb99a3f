package com.bellelor.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets at most maxBytes through read(byte[], int, int). After that it reports end of stream (-1)
 * even if the wrapped stream has more.
 */
public class HeadInputStream extends FilterInputStream {

  /**
   * Maximum number of bytes to stream from the underlying InputStream.
   */
  private long maxBytes;

  public HeadInputStream(InputStream in, int maxBytes) {
    super(in);
    this.maxBytes = maxBytes;
  }

  /**
   * Counts bytes taken by read and skip. reset restores it from mark, so bytes read again after
   * reset count against the limit again.
   */
  private long readBytes = 0;

  private long mark = -1;

  /**
   * Marks the underlying stream and records the current read count so that reset() restores it.
   * 
   * @see java.io.InputStream#mark(int)
   */
  @Override
  public void mark(int readlimit) {
    super.mark(readlimit);
    mark = readBytes;
  }

  @Override
  public String toString() {
    return getClass().getName() + ":" + in + " read " + readBytes + " of " + maxBytes;
  }

  @Override
  public long skip(long n) throws IOException {
    // Skipping is limited to the remaining allowance, like reading, so the count never passes
    // maxBytes.
    n = Math.min(n, maxBytes - readBytes);
    long retValue = super.skip(n);
    readBytes += retValue;
    return retValue;
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    readBytes = mark;
  }

  @Override
  public int available() throws IOException {
    int retValue = super.available();
    // The remaining allowance is capped at Integer.MAX_VALUE before the cast, so the int cannot
    // wrap.
    retValue = Math.min(retValue, (int) Math.min(Integer.MAX_VALUE, maxBytes - readBytes));
    return retValue;
  }

  @Override
  public int read(byte[] buffer, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    // Example: maxBytes 4096, readBytes 4000 and len 256 give len 96. Once the allowance is used
    // up, the wrapped stream is not called.
    len = Math.min(len, (int) Math.min(Integer.MAX_VALUE, maxBytes - readBytes));
    int retValue;
    if (len > 0) {
      retValue = super.read(buffer, off, len);
      if (retValue > 0) {
        readBytes += retValue;
      }
    } else {
      retValue = -1;
    }
    return retValue;
  }

}
