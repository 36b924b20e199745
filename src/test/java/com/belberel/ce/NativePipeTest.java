/*
 * Checks that PipeFactory loads a file path as a native library, and that the loaded Pipe answers
 * settings, open, read and close with 0.
 */
package com.belberel.ce;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class NativePipeTest {

	/**
	 * The path comes from the native.pipe system property, or else target/libpipe.so, and is made
	 * absolute for loading.
	 */
	private static final String LIB = new File(System.getProperty("native.pipe", "target/libpipe.so"))
			.getAbsolutePath();

	@Test
	public void createPipeLoadsLibraryByPathAndDrivesIt() throws Exception {
		IPipe pipe = PipeFactory.createPipe(LIB);
		assertTrue(pipe instanceof Pipe);
		assertEquals(0, pipe.setProperty("host", "127.0.0.1"));
		assertEquals("127.0.0.1", pipe.getProperty("host"));
		assertEquals(0, pipe.open());
		int[] head = new int[IPipe.HeadSize];
		// The length is preset to 7 so the assertion below shows that read writes 0 rather than
		// leaving the slot untouched.
		head[IPipe.Length] = 7;
		assertEquals(0, pipe.read(head, new byte[IPipe.ContentSize]));
		assertEquals(0, head[IPipe.Length]);
		assertEquals(0, pipe.close());
	}

	@Test(expected = UnsatisfiedLinkError.class)
	public void missingLibraryPathThrowsUnsatisfiedLinkError() throws Exception {
		PipeFactory.getPipeInstance(new File("target/no-such-pipe.so").getAbsolutePath());
	}
}
