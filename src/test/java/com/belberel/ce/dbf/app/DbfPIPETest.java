package com.belberel.ce.dbf.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belberel.ce.IPipe;
import com.belberel.ce.PipeFactory;
import com.belberel.ce.mktdt.metastore.FastTemplateLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openfast.Message;
import org.openfast.codec.FastDecoder;

/**
 * Drives DbfPIPE as the host does, with conf/dbf.properties and short intervals.
 */
public class DbfPIPETest {
	static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
	static final String ALPHA = "600000ALPHA      10.50    123456";
	static final String BETA = "600001中国银行   15.20     45600";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<IPipe> opened = new ArrayList<IPipe>();
	private int code;
	private int count;
	/** The last head frame (35=h) and the last record frame (35=W) read. */
	private String head;
	private String last;

	@After
	public void closePipes() {
		for (IPipe pipe : opened) {
			pipe.close();
		}
	}

	@Test
	public void publishesHeadAsStepAndRecordsAsFastThenAChangedRecord() throws Exception {
		File host = dbf(tmp.newFile(), TODAY, 3, "1", ALPHA, BETA);
		IPipe pipe = pipe(host, host, "10000");
		assertEquals(0, open(pipe));

		Set<String> first = new HashSet<String>(records(pipe, 3));
		assertEquals(new HashSet<String>(Arrays.asList("000000|" + TODAY + "|1.0|143015", "600000|ALPHA|10.5|123456", "600001|中国银行|15.2|45600")), first);

		dbf(host, TODAY, 3, "1", ALPHA, "600001中国银行   16.20     45600");
		assertEquals(Collections.singletonList("600001|中国银行|16.2|45600"), records(pipe, 1));
		assertTrue(last.startsWith("8=FIXT.1.1\u00019=") && last.contains("\u000175=" + TODAY + "\u0001"));
		assertTrue(head.startsWith("8=FIXT.1.1\u00019=") && head.contains("\u0001336=1\u0001393=3\u000115000=3\u000115001=161\u000115002="));
		int at = head.indexOf("\u000115002=") + 7;
		assertArrayEquals(Arrays.copyOf(Files.readAllBytes(host.toPath()), 161), head.substring(at, at + 161).getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(0, code);
	}

	@Test
	public void changeInARefusedPassIsSentLaterAndSessionStatusChangeResendsAll() throws Exception {
		File host = dbf(tmp.newFile(), TODAY, 3, "1", ALPHA, BETA);
		IPipe pipe = pipe(host, host, "10000");
		assertEquals(0, open(pipe));
		assertEquals(3, records(pipe, 3).size());

		String alpha = "600000ALPHA      11.00    123456";
		dbf(host, TODAY, 4, "1", alpha, BETA);
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			assertTrue(!new String(read(pipe), StandardCharsets.ISO_8859_1).contains("\u000135=W\u0001"));
			Thread.sleep(10);
		}

		dbf(host, TODAY, 3, "1", alpha, BETA);
		assertEquals(Collections.singletonList("600000|ALPHA|11.0|123456"), records(pipe, 1));

		// The changed date record, then all records again: the status change reset the images.
		dbf(host, TODAY, 3, "2", alpha, BETA);
		List<String> recs = records(pipe, 4);
		Collections.sort(recs);
		assertEquals(Arrays.asList("000000|" + TODAY + "|2.0|143015", "000000|" + TODAY + "|2.0|143015", "600000|ALPHA|11.0|123456", "600001|中国银行|15.2|45600"), recs);
	}

	@Test
	public void fileNotOfTodayIsRefusedThenStandbyTakesOverOnTimeout() throws Exception {
		File host = dbf(tmp.newFile(), "20240102", 3, "1", ALPHA, BETA);
		File standby = dbf(tmp.newFile(), TODAY, 2, "1", ALPHA);
		IPipe pipe = pipe(host, standby, "500");
		assertEquals(0, open(pipe));

		long end = System.currentTimeMillis() + 3000;
		while (code == 0 && System.currentTimeMillis() < end) {
			assertEquals(0, read(pipe).length);
			Thread.sleep(10);
		}
		assertEquals(60100, code);
		assertTrue(pipe.getErrorText(60100).endsWith(standby.getPath()));
		assertEquals(2, records(pipe, 2).size());
	}

	private IPipe pipe(File host, File standby, String timeout) throws Exception {
		Properties props = new Properties();
		FileInputStream in = new FileInputStream("conf/dbf.properties");
		props.load(in);
		in.close();
		IPipe pipe = PipeFactory.createPipe(props.getProperty("pipe.class"));
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			pipe.setProperty((String) e.getKey(), (String) e.getValue());
		}
		pipe.setProperty("hostFilePath", host.getPath());
		pipe.setProperty("standbyFilePath", standby.getPath());
		pipe.setProperty("incInterval", "300");
		pipe.setProperty("timeout", timeout);
		return pipe;
	}

	private int open(IPipe pipe) {
		opened.add(pipe);
		return pipe.open();
	}

	/** One read: the frame, or an empty array (the code kept in code). */
	private byte[] read(IPipe pipe) {
		int[] h = new int[IPipe.HeadSize];
		byte[] content = new byte[IPipe.ContentSize];
		code = pipe.read(h, content);
		count = h[1];
		return Arrays.copyOf(content, h[0]);
	}

	/**
	 * Reads frames until n records came in FAST frames (35=W), decoded with the shipped FAST
	 * template; head frames are kept in head.
	 */
	private List<String> records(IPipe pipe, int n) throws Exception {
		List<String> recs = new ArrayList<String>();
		long end = System.currentTimeMillis() + 3000;
		while (recs.size() < n) {
			assertTrue("records read: " + recs, System.currentTimeMillis() < end);
			byte[] frame = read(pipe);
			String text = new String(frame, StandardCharsets.ISO_8859_1);
			if (text.contains("\u000135=h\u0001")) {
				head = text;
			} else if (frame.length > 0) {
				assertTrue(text.contains("\u000135=W\u0001"));
				last = text;
				int lenAt = text.indexOf("\u000195=") + 4;
				int len = Integer.parseInt(text.substring(lenAt, text.indexOf('\u0001', lenAt)));
				FastDecoder decoder = new FastDecoder(FastTemplateLoader.loadFileOutputTemplate("conf/dbf/fastTemplate.xml"),
						new ByteArrayInputStream(frame, text.indexOf("\u000196=") + 4, len));
				for (int i = 0; i < count; i++) {
					Message m = decoder.readMessage();
					recs.add(m.getString("SecurityID") + "|" + new String(m.getBytes("Symbol"), "GBK") + "|" + m.getBigDecimal("LastPx").doubleValue() + "|" + m.getLong("TradeVolume"));
				}
			} else {
				Thread.sleep(10);
			}
		}
		return recs;
	}

	/**
	 * Writes a DBF file in the layout of conf/dbf/fileTemplate.xml: the sample's head with recNo
	 * records, the date record (date, session status, time 143015), the given records in GBK and 0x1A.
	 */
	static File dbf(File f, String date, int recNo, String status, String... recs) throws Exception {
		byte[] head = Arrays.copyOf(Files.readAllBytes(new File("conf/dbf/quote.dbf").toPath()), 161);
		ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).putInt(4, recNo);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(head);
		out.write((" 000000" + date + String.format("%8s%10s", status, "143015")).getBytes(StandardCharsets.US_ASCII));
		for (String rec : recs) {
			out.write((" " + rec).getBytes("GBK"));
		}
		out.write(0x1A);
		Files.write(f.toPath(), out.toByteArray());
		return f;
	}
}
