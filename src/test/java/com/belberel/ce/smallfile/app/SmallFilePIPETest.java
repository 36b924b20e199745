/*
 * Tests of the small-file pipe run through the PipeDriver helpers, each on files in a temporary
 * folder. settings gives a base map that the tests change one key at a time. The tests cover
 * change detection and repeated full images, the switch to a standby file, the file.maxLength
 * limit, and an open that fails without hostFilePath.
 */
package com.belberel.ce.smallfile.app;

import static com.belberel.ce.PipeDriver.*;
import static org.junit.Assert.*;

import com.belberel.ce.IPipe;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmallFilePIPETest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IPipe pipe;

	@After
	public void close() {
		if (pipe != null) {
			pipe.close();
		}
	}

	private static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	private Map<String, String> settings(String hostPath) {
		Map<String, String> s = new HashMap<String, String>();
		s.put("market", "SH");
		s.put("hostFilePath", hostPath);
		s.put("encode", "GBK");
		s.put("incInterval", "300");
		s.put("fullimagePeriod", "3000");
		s.put("msgout.msgtype", "3300");
		return s;
	}

	@Test
	public void publishesEachChangeAndTheFullImage() throws Exception {
		// The host path holds YYYYMMDD and the test writes the file under today's date, so the
		// pipe must put the date in the pattern to find it.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File f = new File(tmp.getRoot(), "notice" + day + ".txt");
		write(f, "first".getBytes());
		pipe = create(SmallFilePIPE.class.getName(), settings(new File(tmp.getRoot(), "noticeYYYYMMDD.txt").getPath()));
		assertEquals(0, pipe.open());
		List<Read> msgs = messages(read(pipe, 1, 2000));
		assertEquals(3300, msgs.get(0).head[IPipe.Type]);
		assertEquals("first", new String(msgs.get(0).content));

		write(f, "second".getBytes());
		msgs = messages(read(pipe, 1, 2000));
		assertEquals("second", new String(msgs.get(0).content));
		// The second content carries sequence 1, the first content having been 0.
		assertEquals(1, msgs.get(0).head[IPipe.Sequence]);

		// unchanged: the full image comes again within fullimagePeriod
		msgs = messages(read(pipe, 1, 3500));
		// Waits up to 3.5 s, longer than the 3000 ms fullimagePeriod, and gets the unchanged
		// content again.
		assertEquals("second", new String(msgs.get(0).content));
	}

	@Test
	public void switchesToTheStandbyFileOnTimeout() throws Exception {
		File host = tmp.newFile("host.txt");
		File standby = tmp.newFile("standby.txt");
		write(host, "host".getBytes());
		write(standby, "standby".getBytes());
		Map<String, String> s = settings(host.getPath());
		s.put("standbyFilePath", standby.getPath());
		s.put("timeout", "500");
		pipe = create(SmallFilePIPE.class.getName(), s);
		assertEquals(0, pipe.open());
		// With a 500 ms timeout, code 60100 is expected, and the standby content arrives before
		// the host content.
		List<Read> reads = read(pipe, 2, 2500);
		assertTrue(hasCode(reads, 60100));
		assertEquals("standby", new String(messages(reads).get(0).content));
		assertEquals("host", new String(messages(reads).get(1).content));
	}

	@Test
	public void aFileOverTheDefaultBufferIsPublishedWhenMaxLengthAllows() throws Exception {
		File f = tmp.newFile("big.txt");
		byte[] data = new byte[32500];
		Arrays.fill(data, (byte) 'x');
		write(f, data);
		Map<String, String> s = settings(f.getPath());
		// The 32500-byte file fits under a 32768 limit and must come through whole.
		s.put("file.maxLength", "32768");
		pipe = create(SmallFilePIPE.class.getName(), s);
		assertEquals(0, pipe.open());
		List<Read> msgs = messages(read(pipe, 1, 2000));
		assertEquals(32500, msgs.get(0).head[IPipe.Length]);
	}

	@Test
	public void theFullImageAfterAFileOverMaxLengthIsTheContentLastSent() throws Exception {
		File f = tmp.newFile("notice.txt");
		write(f, "first".getBytes());
		Map<String, String> s = settings(f.getPath());
		s.put("file.maxLength", "10");
		pipe = create(SmallFilePIPE.class.getName(), s);
		assertEquals(0, pipe.open());
		assertEquals("first", new String(messages(read(pipe, 1, 2000)).get(0).content));

		// 15 bytes is over the 10-byte limit, so that content is not sent; the next full image
		// repeats the 5-byte "first".
		write(f, "longer than ten".getBytes());
		List<Read> msgs = messages(read(pipe, 1, 3500));
		assertEquals(5, msgs.get(0).head[IPipe.Length]);
		assertEquals("first", new String(msgs.get(0).content));
	}

	@Test
	public void missingHostFilePathFailsOpen() throws Exception {
		Map<String, String> s = settings(null);
		// Removes the key rather than leaving a null, so open must report it missing: code 50001,
		// with a text that names the key.
		s.remove("hostFilePath");
		pipe = create(SmallFilePIPE.class.getName(), s);
		assertEquals(50001, pipe.open());
		assertTrue(pipe.getErrorText(50001).contains("hostFilePath"));
	}
}
