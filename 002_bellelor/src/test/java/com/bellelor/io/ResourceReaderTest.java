/*
 * Tests reading from in-memory bytes. The first test checks that ResourceReader takes its charset
 * from an uppercase META tag when the content type gives none. The second checks that
 * HeadInputStream stops at its byte limit.
 */
package com.bellelor.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Reads pages as the checker gets them: bytes and a content type without a charset.
 */
public class ResourceReaderTest {

  @Test
  public void theMetaCharsetIsTakenWhateverTheCaseOfItsAttributes() throws Exception {
    String page = "<HTML><HEAD><META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=ISO-8859-1\">"
        + "<TITLE>caf\u00e9</TITLE></HEAD><BODY></BODY></HTML>";
    ResourceReader reader = new ResourceReader(new ByteArrayInputStream(page.getBytes(StandardCharsets.ISO_8859_1)), "text/html");
    assertEquals("ISO-8859-1", reader.getEncoding());
    char[] text = new char[page.length()];
    assertEquals(page.length(), reader.read(text));
    // é was written as its single ISO-8859-1 byte, which UTF-8 cannot decode, so equal text shows
    // that the META charset was used for decoding.
    assertEquals(page, new String(text));
  }

  @Test
  public void aSkipPastTheLimitStopsAtIt() throws Exception {
    HeadInputStream head = new HeadInputStream(new ByteArrayInputStream(new byte[10]), 4);
    // Asking to skip 8 bytes past a limit of 4 skips only 4. After that the stream reports nothing
    // available and end of stream, although the array still holds six more bytes.
    assertEquals(4, head.skip(8));
    assertEquals(0, head.available());
    assertEquals(-1, head.read(new byte[2], 0, 2));
  }
}
