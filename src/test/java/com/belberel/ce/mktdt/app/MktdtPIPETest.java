package com.belberel.ce.mktdt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belberel.ce.IPipe;
import com.belberel.ce.PipeFactory;
import com.belberel.ce.mktdt.metastore.FastTemplateLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
 * Drives MktdtPIPE as the host does, with conf/mktdt.properties and short intervals.
 */
public class MktdtPIPETest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<IPipe> opened = new ArrayList<IPipe>();
	private int code;
	private int count;

	@After
	public void closePipes() {
		for (IPipe pipe : opened) {
			pipe.close();
		}
	}

	@Test
	public void publishesRecordsAsFastInStepAndAgainOnChangeAndEveryFullImage() throws Exception {
		File host = tmp.newFile();
		Files.copy(new File("conf/mktdt/mktdt00.txt").toPath(), host.toPath(), StandardCopyOption.REPLACE_EXISTING);
		IPipe pipe = pipe(host, host, "10000");
		for (String key : new String[] {"market", "encode", "fileTemplate", "messageTemplate", "fastTemplate", "incInterval", "fullimagePeriod", "timeout", "msgout.msgtype"}) {
			pipe.setProperty(key + ".1", pipe.getProperty(key + ".0"));
		}
		File second = file(tmp.newFile(), "200001|中国平安|    1.25|        10");
		pipe.setProperty("mktdtHandler.num", "2");
		pipe.setProperty("securityType.1", "2");
		pipe.setProperty("hostFilePath.1", second.getPath());
		pipe.setProperty("standbyFilePath.1", second.getPath());
		assertEquals(0, open(pipe));

		Set<String> first = new HashSet<String>();
		while (first.size() < 4) {
			first.addAll(records(next(pipe, 2000)));
		}
		assertTrue(first.contains("100001|ALPHA|10.5|123456"));
		assertTrue(first.contains("100002|BETA|15.2|45600"));
		assertTrue(first.contains("100003|GAMMA|5.08|1000000"));
		assertTrue(first.contains("200001|中国平安|1.25|10"));

		file(host, "100001|ALPHA   |   10.50|    123456", "100002|BETA    |   16.20|     45600", "100003|GAMMA   |    5.08|   1000000");
		assertEquals(Collections.singletonList("100002|BETA|16.2|45600"), records(next(pipe, 2000)));

		List<String> image = Arrays.asList("100001|ALPHA|10.5|123456", "100002|BETA|16.2|45600", "100003|GAMMA|5.08|1000000");
		Set<String> full = new HashSet<String>();
		long end = System.currentTimeMillis() + 8000;
		while (!full.containsAll(image) && System.currentTimeMillis() < end) {
			full.addAll(records(next(pipe, 4000)));
		}
		assertTrue(full + "", full.containsAll(image));
		assertEquals(0, code);
	}

	@Test
	public void dropsFileWithWrongChecksumThenSwitchesToStandbyOnTimeout() throws Exception {
		File host = tmp.newFile();
		String text = new String(Files.readAllBytes(file(host, "100001|ALPHA   |   10.50|    123456").toPath()), StandardCharsets.US_ASCII);
		Files.write(host.toPath(), text.replaceAll("\\d{3}\n$", "999\n").getBytes(StandardCharsets.US_ASCII));
		File standby = file(tmp.newFile(), "100001|ALPHA   |   11.00|    123456");
		IPipe pipe = pipe(host, standby, "500");
		assertEquals(0, open(pipe));

		assertEquals(null, next(pipe, 3000));
		assertEquals(60100, code);
		assertTrue(pipe.getErrorText(60100).endsWith(standby.getPath()));
		assertEquals(Collections.singletonList("100001|ALPHA|11.0|123456"), records(next(pipe, 2000)));
		assertEquals(0, code);
	}

	@Test
	public void missingTemplateReachesReadOrOpen() throws Exception {
		File host = file(tmp.newFile(), "100001|ALPHA   |   10.50|    123456");
		IPipe pipe = pipe(host, host, "10000");
		pipe.setProperty("fileTemplate.0", "conf/mktdt/none.xml");
		assertEquals(0, open(pipe));
		assertEquals(null, next(pipe, 2000));
		assertEquals(50011, code);
		assertTrue(pipe.getErrorText(50011).contains("conf/mktdt/none.xml"));

		pipe = pipe(host, host, "10000");
		pipe.setProperty("fastTemplate.0", "conf/mktdt/none.xml");
		assertEquals(50002, pipe.open());
		assertTrue(pipe.getErrorText(50002).contains("conf/mktdt/none.xml"));
	}

	@Test
	public void openAgainAfterALaterHandlerFailedReadsTheEarlierHandlersRecords() throws Exception {
		File host = file(tmp.newFile(), "100001|ALPHA   |   10.50|    123456");
		IPipe pipe = pipe(host, host, "10000");
		for (String key : new String[] {"market", "encode", "fileTemplate", "messageTemplate", "fastTemplate", "fullimagePeriod", "timeout", "msgout.msgtype"}) {
			pipe.setProperty(key + ".1", pipe.getProperty(key + ".0"));
		}
		File second = file(tmp.newFile(), "200001|DELTA   |    1.25|        10");
		pipe.setProperty("mktdtHandler.num", "2");
		pipe.setProperty("securityType.1", "2");
		pipe.setProperty("hostFilePath.1", second.getPath());
		pipe.setProperty("standbyFilePath.1", second.getPath());
		assertEquals(50002, open(pipe));

		pipe.setProperty("incInterval.1", "300");
		assertEquals(0, pipe.open());
		Set<String> recs = new HashSet<String>();
		long end = System.currentTimeMillis() + 4000;
		while (recs.size() < 2 && System.currentTimeMillis() < end) {
			byte[] frame = next(pipe, 4000);
			if (frame != null) {
				recs.addAll(records(frame));
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("100001|ALPHA|10.5|123456", "200001|DELTA|1.25|10")), recs);
	}

	@Test
	public void dropsFileWhoseMarketTimeGoesBack() throws Exception {
		File template = tmp.newFile();
		Files.write(template.toPath(), new String(Files.readAllBytes(new File("conf/mktdt/fileTemplate.xml").toPath()), StandardCharsets.UTF_8)
				.replace("<MDTime length=\"21\"/>", "<MDTime length=\"21\" op=\"checkMDTime\" tformat=\"yyyyMMdd-HH:mm:ss.SSS\"/>").getBytes(StandardCharsets.UTF_8));
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File host = fileAt(tmp.newFile(), today + "-10:00:00.000", "100001|ALPHA   |   10.50|    123456");
		IPipe pipe = pipe(host, host, "10000");
		pipe.setProperty("fileTemplate.0", template.getPath());
		assertEquals(0, open(pipe));
		assertEquals(Collections.singletonList("100001|ALPHA|10.5|123456"), records(next(pipe, 2000)));

		fileAt(host, today + "-09:59:00.000", "100001|ALPHA   |   11.00|    123456");
		Thread.sleep(1000);
		fileAt(host, today + "-10:01:00.000", "100001|ALPHA   |   12.00|    123456");
		Set<String> seen = new HashSet<String>();
		while (!seen.contains("100001|ALPHA|12.0|123456")) {
			seen.addAll(records(next(pipe, 4000)));
		}
		assertFalse(seen + "", seen.contains("100001|ALPHA|11.0|123456"));
	}

	private IPipe pipe(File host, File standby, String timeout) throws Exception {
		Properties props = new Properties();
		FileInputStream in = new FileInputStream("conf/mktdt.properties");
		props.load(in);
		in.close();
		IPipe pipe = PipeFactory.createPipe(props.getProperty("pipe.class"));
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			pipe.setProperty((String) e.getKey(), (String) e.getValue());
		}
		pipe.setProperty("hostFilePath.0", host.getPath());
		pipe.setProperty("standbyFilePath.0", standby.getPath());
		pipe.setProperty("incInterval.0", "300");
		pipe.setProperty("fullimagePeriod.0", "3000");
		pipe.setProperty("timeout.0", timeout);
		return pipe;
	}

	private int open(IPipe pipe) {
		opened.add(pipe);
		return pipe.open();
	}

	/**
	 * Reads until a frame comes (its content; its count kept in count) or read() returns a code
	 * (null; the code kept in code).
	 */
	private byte[] next(IPipe pipe, long waitMs) throws Exception {
		int[] head = new int[IPipe.HeadSize];
		byte[] content = new byte[IPipe.ContentSize];
		long end = System.currentTimeMillis() + waitMs;
		while (System.currentTimeMillis() < end) {
			code = pipe.read(head, content);
			if (head[0] > 0) {
				count = head[1];
				byte[] frame = new byte[head[0]];
				System.arraycopy(content, 0, frame, 0, head[0]);
				return frame;
			}
			if (code != 0) {
				return null;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("nothing read in " + waitMs + " ms");
	}

	/**
	 * Decodes the raw data (tags 95/96) of a frame with the shipped FAST template.
	 */
	private List<String> records(byte[] frame) throws Exception {
		String text = new String(frame, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("8=FIXT.1.1\u00019=") && text.contains("\u000135=W\u0001"));
		int lenAt = text.indexOf("\u000195=") + 4;
		int len = Integer.parseInt(text.substring(lenAt, text.indexOf('\u0001', lenAt)));
		int rawAt = text.indexOf("\u000196=") + 4;
		FastDecoder decoder = new FastDecoder(FastTemplateLoader.loadFileOutputTemplate("conf/mktdt/fastTemplate.xml"),
				new ByteArrayInputStream(frame, rawAt, len));
		List<String> recs = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			Message m = decoder.readMessage();
			assertEquals("MD001", m.getString("MDStreamID"));
			recs.add(m.getString("SecurityID") + "|" + new String(m.getBytes("Symbol"), "GBK") + "|" + m.getBigDecimal("LastPx").doubleValue() + "|" + m.getLong("TradeVolume"));
		}
		return recs;
	}

	/**
	 * Writes a market-data file in the layout of conf/mktdt/fileTemplate.xml, in GBK, checksum
	 * included.
	 */
	private static File file(File f, String... recs) throws Exception {
		return fileAt(f, "20240102-09:30:00.000", recs);
	}

	/**
	 * The same with the given header time (MDTime).
	 */
	private static File fileAt(File f, String mdTime, String... recs) throws Exception {
		StringBuilder sb = new StringBuilder(String.format("HEADER|MTP1.00 |%05d|%s\n", recs.length, mdTime));
		for (String rec : recs) {
			sb.append("MD001|").append(rec).append('\n');
		}
		sb.append("TRAILER|");
		int sum = 0;
		for (byte b : sb.toString().getBytes("GBK")) {
			sum += b & 0xFF;
		}
		Files.write(f.toPath(), sb.append(String.format("%03d\n", sum % 256)).toString().getBytes("GBK"));
		return f;
	}
}
