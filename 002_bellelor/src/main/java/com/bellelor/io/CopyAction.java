package com.bellelor.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class CopyAction implements Cloneable, Serializable {

  private static final int BUFSIZ = 4096;

  /**
   * Copy source to destination.
   * 
   * 
   * @param source the source to copy from.
   * @param destination the destination to copy to.
   * @throws FileNotFoundException if return is from FileInputStream construction.
   * @throws IOException If there is an unexpected IO error during the copy.
   */
  public void copy(File source, File destination) throws FileNotFoundException, IOException {
    if (source == null) {
      throw new IllegalArgumentException("Source must be specified");
    }
    if (destination == null) {
      throw new IllegalArgumentException("Destination must be specified");
    }

    // Opened before the try, so if opening fails nothing needs closing and FileNotFoundException
    // propagates.
    FileInputStream input = new FileInputStream(source);
    FileOutputStream output = null;
    try {
      output = new FileOutputStream(destination);
      copy(input, output);
    } finally {
      // TODO log close errors.
      input.close();
      if (output != null) {
        output.close();
      }
    }
  }

  /**
   * Copies until read returns -1; a read of 0 bytes just loops again. Neither stream is flushed or
   * closed here; the caller owns both.
   */
  public void copy(InputStream input, OutputStream output) throws IOException {
    byte[] buf = new byte[BUFSIZ];
    int bytesRead;

    do {
      bytesRead = input.read(buf);
      if (bytesRead > 0) {
        output.write(buf, 0, bytesRead);
      }
    } while (bytesRead > -1);
  }

}
