package com.belberel.ce.app;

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
		PipeParams params = new PipeParams();
		params.setParameter("rawdataOutput.path", tmp.getRoot().getPath() + File.separator);
		RawDataFileWriter writer = new RawDataFileWriter();
		writer.setDaemon(true);
		writer.init(params, new ErrorMessage());
		writer.start();
		writer.addRawData(ByteBuffer.wrap("abc".getBytes()));
		writer.addRawData(Arrays.asList(ByteBuffer.wrap("de".getBytes()), ByteBuffer.wrap("f".getBytes())));

		File f = new File(tmp.getRoot(), "rawdata_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".dat");
		long end = System.currentTimeMillis() + 2000;
		while ((!f.exists() || f.length() < 6) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals("abcdef", new String(Files.readAllBytes(f.toPath())));
	}
}
