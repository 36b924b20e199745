/*
 * Checks the three ways PipeFactory hands out pipes: a cached one, a replacing one and a fresh
 * one.
 */
package com.belberel.ce;

import static org.junit.Assert.*;

import com.belberel.ce.rawdata.app.RawDataPIPE;
import com.belberel.ce.smallfile.app.SmallFilePIPE;

import org.junit.Test;

public class PipeFactoryTest {
	@Test
	public void getPipeCachesGetPipeInstanceReplacesCreatePipeMakesNew() throws Exception {
		// This expects the cache to be empty on entry, so an earlier getPipe call in the same JVM
		// would break it.
		IPipe cached = PipeFactory.getPipe(RawDataPIPE.class.getName());
		assertTrue(cached instanceof RawDataPIPE);
		// Once a pipe is cached, the argument is ignored, even an empty or null name.
		assertSame(cached, PipeFactory.getPipe(SmallFilePIPE.class.getName()));
		assertSame(cached, PipeFactory.getPipe(""));

		IPipe replaced = PipeFactory.getPipeInstance(SmallFilePIPE.class.getName());
		assertTrue(replaced instanceof SmallFilePIPE);
		assertSame(replaced, PipeFactory.getPipe(RawDataPIPE.class.getName()));

		IPipe created = PipeFactory.createPipe(SmallFilePIPE.class.getName());
		assertNotSame(created, PipeFactory.createPipe(SmallFilePIPE.class.getName()));
		assertSame(replaced, PipeFactory.getPipe(null));
		assertNull(PipeFactory.createPipe(""));
	}
}
