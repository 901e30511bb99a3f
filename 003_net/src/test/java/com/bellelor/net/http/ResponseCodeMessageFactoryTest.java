/*
 * Checks that getDefaultMessage gives a known code its own text, while the unknown codes 418 and
 * 599 fall back to Client Error and Server Error.
 */
package com.bellelor.net.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResponseCodeMessageFactoryTest {

	@Test
	public void givesTheCodesTextElseItsClassText() {
		assertEquals("404 Not Found", ResponseCodeMessageFactory.getDefaultMessage(404));
		assertEquals("418 Client Error", ResponseCodeMessageFactory.getDefaultMessage(418));
		assertEquals("599 Server Error", ResponseCodeMessageFactory.getDefaultMessage(599));
	}
}
