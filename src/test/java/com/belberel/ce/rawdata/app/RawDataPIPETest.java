/*
 * Drives RawDataPIPE through IPipe with settings maps built per test. File mode replays a
 * temporary file of STEP or LFIX messages, where ContentFilter, BeginTime, EndTime and Speed
 * decide which messages come out and when; make mode generates bursts of messages itself. Bad or
 * missing settings make open return 50001 with an error text naming the problem. The pipe is kept
 * in a field so the @After method closes whichever pipe a test left open.
 */
package com.belberel.ce.rawdata.app;

import static com.belberel.ce.PipeDriver.*;
import static org.junit.Assert.*;

import com.belberel.ce.IPipe;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RawDataPIPETest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IPipe pipe;

	@After
	public void close() {
		if (pipe != null) {
			pipe.close();
		}
	}

	/**
	 * Tags 34 and 10072 both carry seq, 52 prefixes the time with a fixed date, 10142 is the
	 * category, and 95 is set from the data length so it matches 96.
	 */
	private static String msg(String begin, String type, int seq, String time, String category, String data) {
		return step(begin, "35=" + type, "49=VDE", "56=VSS", "34=" + seq, "52=20261217-" + time, "10142=" + category,
				"10072=" + seq, "95=" + data.length(), "96=" + data);
	}

	private Map<String, String> fileSettings(String begin, String format, String... messages) throws Exception {
		File f = tmp.newFile();
		FileOutputStream out = new FileOutputStream(f);
		// Text before the first message, so reading has to find the first header rather than start
		// at byte 0.
		out.write("noise before the first header".getBytes());
		for (String m : messages) {
			out.write(m.getBytes());
		}
		out.close();
		Map<String, String> s = new HashMap<String, String>();
		s.put("mode", "file");
		s.put("File.pathname", f.getPath());
		s.put("File.format", format);
		return s;
	}

	@Test
	public void replaysAFileOneMessagePerStepMessage() throws Exception {
		Map<String, String> s = fileSettings("8=STEP.1.0.0", "STEP",
				msg("8=STEP.1.0.0", "UA3201", 11, "09:30:00", "6", "600000|10.00"),
				msg("8=STEP.1.0.0", "UA3113", 12, "09:30:01", "7", "000001|INDEX"),
				msg("8=STEP.1.0.0", "UA3201", 13, "09:30:02", "8", "600001|20.00"));
		// Categories 6 and 7 pass and 8 is dropped, leaving two of the three messages.
		s.put("ContentFilter", "6|7");
		pipe = create(RawDataPIPE.class.getName(), s);
		assertEquals(0, pipe.open());
		List<Read> reads = read(pipe, 3, 1500);
		List<Read> msgs = messages(reads);
		assertEquals(2, msgs.size());
		// Type UA3201 arrives as the number 3201; the sequence 11 is carried by both tags 34 and
		// 10072.
		assertEquals(3201, msgs.get(0).head[IPipe.Type]);
		assertEquals(11, msgs.get(0).head[IPipe.Sequence]);
		assertEquals("600000|10.00", new String(msgs.get(0).content));
		assertEquals(3113, msgs.get(1).head[IPipe.Type]);
		assertEquals("000001|INDEX", new String(msgs.get(1).content));

		// a later open starts a new day from the start of the file
		pipe.close();
		// Reopening replays the file from its start, so both matching messages come again.
		assertEquals(0, pipe.open());
		List<Read> again = read(pipe, 2, 1500);
		assertEquals(again.toString(), 2, messages(again).size());
	}

	@Test
	public void lfixFilesAndTimeWindow() throws Exception {
		String b = "8=FIXT.1.1";
		Map<String, String> s = fileSettings(b, "LFIX", msg(b, "UA3201", 1, "09:29:59", "6", "early"),
				msg(b, "UA3201", 2, "09:30:00", "6", "begin"), msg(b, "UA3201", 3, "10:00:00", "6", "end"),
				msg(b, "UA3201", 4, "10:00:01", "6", "late"));
		// Times as HHMMSS numbers; 09:29:59 and 10:00:01 fall outside, while 09:30:00 and 10:00:00
		// pass, so both bounds are inclusive.
		s.put("BeginTime", "93000");
		s.put("EndTime", "100000");
		pipe = create(RawDataPIPE.class.getName(), s);
		assertEquals(0, pipe.open());
		List<Read> msgs = messages(read(pipe, 4, 1500));
		assertEquals(2, msgs.size());
		assertEquals("begin", new String(msgs.get(0).content));
		assertEquals("end", new String(msgs.get(1).content));
	}

	@Test
	public void speedPacesTheReplay() throws Exception {
		String b = "8=STEP.1.0.0";
		Map<String, String> s = fileSettings(b, "STEP", msg(b, "UA3201", 1, "09:30:00", "6", "a"),
				msg(b, "UA3201", 2, "09:30:01", "6", "b"), msg(b, "UA3201", 3, "09:30:02", "6", "c"));
		// twice as fast: two seconds of data take one second
		s.put("Speed", "2");
		pipe = create(RawDataPIPE.class.getName(), s);
		long start = System.currentTimeMillis();
		assertEquals(0, pipe.open());
		assertEquals(3, messages(read(pipe, 3, 3000)).size());
		long took = System.currentTimeMillis() - start;
		// The data spans two seconds, 09:30:00 to 09:30:02, so at speed 2 it takes about one
		// second, allowed here from 950 to under 1900 ms.
		assertTrue("took " + took, took >= 950 && took < 1900);
	}

	@Test
	public void makeModeSendsBursts() throws Exception {
		Map<String, String> s = new HashMap<String, String>();
		s.put("mode", "make");
		s.put("msgout.msgtype", "3201");
		s.put("incInterval", "300");
		// Four messages per burst, so eight messages need two bursts with a 300 ms interval
		// between them, hence the 250 ms lower bound.
		s.put("send.count", "4");
		s.put("bytes.length", "100");
		pipe = create(RawDataPIPE.class.getName(), s);
		long start = System.currentTimeMillis();
		assertEquals(0, pipe.open());
		List<Read> msgs = messages(read(pipe, 8, 2000));
		assertEquals(8, msgs.size());
		assertTrue(System.currentTimeMillis() - start >= 250);
		assertEquals(100, msgs.get(7).head[IPipe.Length]);
		assertEquals(3201, msgs.get(7).head[IPipe.Type]);
		// The eighth message has sequence 7, so generated sequences start at 0.
		assertEquals(7, msgs.get(7).head[IPipe.Sequence]);
	}

	@Test
	public void dropsAMessageLackingATagOrWithANonNumericOne() throws Exception {
		String b = "8=STEP.1.0.0";
		// The first lacks tags 34 and 10072, the second lacks 35 and 34, and the third has a
		// non-numeric 95; each is followed by a good message that must still come out alone.
		String[] bad = { step(b, "35=UA3201", "52=20261217-09:30:00", "10142=6", "95=1", "96=x"),
				step(b, "52=20261217-09:30:00", "10142=6", "10072=1", "95=1", "96=x"),
				step(b, "35=UA3201", "52=20261217-09:30:00", "10142=6", "10072=1", "95=one", "96=x") };
		for (String m : bad) {
			pipe = create(RawDataPIPE.class.getName(),
					fileSettings(b, "STEP", m, msg(b, "UA3201", 2, "09:30:01", "6", "good")));
			assertEquals(0, pipe.open());
			List<Read> msgs = messages(read(pipe, 1, 1500));
			assertEquals(1, msgs.size());
			assertEquals("good", new String(msgs.get(0).content));
			pipe.close();
		}
	}

	@Test
	public void badSettingsFailOpen() throws Exception {
		pipe = create(RawDataPIPE.class.getName(), new HashMap<String, String>());
		int[] head = new int[IPipe.HeadSize];
		// Before any open, read returns 0 and no data.
		assertEquals(0, pipe.read(head, new byte[IPipe.ContentSize]));
		assertEquals(0, head[IPipe.Length]);
		assertEquals(50001, pipe.open());
		assertTrue(pipe.getErrorText(50001).contains("mode"));
		// a read after the failed open has no data and reports the pending code
		assertEquals(50001, pipe.read(head, new byte[IPipe.ContentSize]));
		assertEquals(0, head[IPipe.Length]);

		Map<String, String> s = fileSettings("8=STEP.1.0.0", "STEP");
		// An unknown file format fails open, and the text names it.
		s.put("File.format", "XML");
		pipe = create(RawDataPIPE.class.getName(), s);
		assertEquals(50001, pipe.open());
		assertTrue(pipe.getErrorText(50001).contains("XML"));

		s.put("File.format", "STEP");
		// A path to a file that does not exist also fails open.
		s.put("File.pathname", new File(tmp.getRoot(), "missing.dat").getPath());
		pipe = create(RawDataPIPE.class.getName(), s);
		assertEquals(50001, pipe.open());
	}
}
