/*
 * Starts RawDataFileWriter threads on a temporary folder and checks the bytes they append to the
 * day's rawdata_yyyyMMdd.dat file. The file is read only after polling for its size, since the
 * writes happen on the writer's own thread.
 */
package com.belberel.ce.app;

import static com.belberel.ce.PipeDriver.waitFor;
import static org.junit.Assert.*;

import com.belberel.ce.config.PipeParams;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RawDataFileWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void appendsPacketsToTheDaysFile() throws Exception {
		RawDataFileWriter writer = start(tmp.getRoot(), new ErrorMessage());
		writer.addRawData(ByteBuffer.wrap("abc".getBytes()));
		writer.addRawData(Arrays.asList(ByteBuffer.wrap("de".getBytes()), ByteBuffer.wrap("f".getBytes())));

		File f = new File(tmp.getRoot(), "rawdata_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".dat");
		long end = System.currentTimeMillis() + 2000;
		while ((!f.exists() || f.length() < 6) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals("abcdef", new String(Files.readAllBytes(f.toPath())));

		// a writer started again the same day appends to the day's file
		RawDataFileWriter again = start(tmp.getRoot(), new ErrorMessage());
		again.addRawData(ByteBuffer.wrap("gh".getBytes()));
		waitFor(() -> f.length() >= 8, 2000);
		assertEquals("abcdefgh", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void writesEachBuffersBytesFromPositionToLimit() throws Exception {
		RawDataFileWriter writer = start(tmp.getRoot(), new ErrorMessage());
		// This wraps bytes 2 to 4, so position 2 and limit 5 select abc; the writer must honour
		// both rather than write the whole array.
		writer.addRawData(ByteBuffer.wrap("xxabcyy".getBytes(), 2, 3));
		ByteBuffer direct = ByteBuffer.allocateDirect(2);
		// flip sets position 0 and limit 2 on the direct buffer, which has no accessible array to
		// copy from.
		direct.put("de".getBytes()).flip();
		writer.addRawData(direct);
		writer.addRawData(ByteBuffer.wrap("f".getBytes()));

		File f = new File(tmp.getRoot(), "rawdata_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".dat");
		waitFor(() -> f.length() >= 6, 2000);
		// A short wait after six bytes lets any extra bytes, such as the wrapped xx or yy, show up
		// before the check.
		Thread.sleep(100);
		assertEquals("abcdef", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void aFolderMadeLaterIsWrittenTo() throws Exception {
		File dir = new File(tmp.getRoot(), "later");
		ErrorMessage error = new ErrorMessage();
		RawDataFileWriter writer = start(dir, error);
		writer.addRawData(ByteBuffer.wrap("lost".getBytes()));
		// 60100 is the code the writer is expected to report while the folder is missing. The lost
		// packet is not expected in the file later.
		waitFor(() -> error.getLastErrorCodeInt() == 60100, 2000);

		// The folder is made only after the failure, which checks that the writer keeps running
		// and uses the path again for the next packet.
		assertTrue(dir.mkdir());
		writer.addRawData(ByteBuffer.wrap("abc".getBytes()));
		File f = new File(dir, "rawdata_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".dat");
		waitFor(() -> f.length() >= 3, 2000);
		assertEquals("abc", new String(Files.readAllBytes(f.toPath())));
	}

	/** A writer started on the folder dir. */
	private static RawDataFileWriter start(File dir, ErrorMessage error) throws Exception {
		PipeParams params = new PipeParams();
		// The path is given with a trailing separator, and the file is expected directly inside
		// it.
		params.setParameter("rawdataOutput.path", dir.getPath() + File.separator);
		RawDataFileWriter writer = new RawDataFileWriter();
		writer.setDaemon(true);
		// init receives the settings and the error sink before start, so the thread has them from
		// its first run.
		writer.init(params, error);
		writer.start();
		return writer;
	}
}
