/*
 * Checks that a VSSSmallFileHandler writes only the last image it receives, into a file named from
 * the pattern with today's date in place of YYYYMMDD. The steps go in order: init, start,
 * startDay, two images, then closeDay. The test then checks that init fails with a message naming
 * fileName when that parameter is null.
 */
package com.belberel.ce.smallfile.app;

import static org.junit.Assert.*;

import com.belberel.ce.config.PipeParams;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VSSSmallFileHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheLastImageReceived() throws Exception {
		PipeParams params = new PipeParams();
		params.setParameter("market", "SH");
		params.setParameter("outputFilePath", tmp.getRoot().getPath());
		params.setParameter("fileName", "noticeYYYYMMDD.txt");
		params.setParameter("encode", "GBK");
		VSSSmallFileHandler handler = new VSSSmallFileHandler();
		// A daemon thread, so it cannot keep the test JVM alive.
		handler.setDaemon(true);
		handler.init(params, null);
		handler.start();
		handler.startDay();
		// The first image is 20 bytes and the second 6, so a file of exactly 6 bytes shows the
		// second write replaced the first instead of overlaying or appending to it.
		handler.dateReceived("a longer first image".getBytes());
		handler.dateReceived("second".getBytes());

		File f = new File(tmp.getRoot(), "notice" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
		long end = System.currentTimeMillis() + 2000;
		while (!(f.exists() && f.length() == 6) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals("second", new String(Files.readAllBytes(f.toPath())));
		handler.closeDay();

		try {
			params.setParameter("fileName", null);
			new VSSSmallFileHandler().init(params, null);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("fileName"));
		}
	}
}
