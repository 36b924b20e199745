package com.belberel.ce.dbf.app;

import static org.junit.Assert.*;

import com.belberel.ce.IPipe;
import com.belberel.ce.PipeFactory;
import com.belberel.ce.config.PipeParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Feeds VSSDbfHandler, as a caller does, the STEP/FAST frames that DbfPIPE (conf/dbf.properties)
 * publishes for a DBF file, and reads back the DBF file it writes with conf/dbf/outputTemplate.xml.
 */
public class VSSDbfHandlerTest {
	private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
	private static final String ALPHA = "600000ALPHA      10.50    123456";
	private static final String BETA = "600001BETA       15.20     45600";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File in;
	private File out;
	private IPipe pipe;
	private VSSDbfHandler handler;

	@Before
	public void startHandler() throws Exception {
		in = tmp.newFile("in.dbf");
		out = new File(tmp.getRoot(), "out.dbf");
		PipeParams params = new PipeParams();
		params.setParameter("market", "SH");
		params.setParameter("securityType", "1");
		params.setParameter("outputFilePath", tmp.getRoot().getPath());
		params.setParameter("fileName", "out.dbf");
		params.setParameter("encode", "GBK");
		params.setParameter("messageTemplate", "conf/step.xml");
		params.setParameter("fileTemplate", "conf/dbf/outputTemplate.xml");
		params.setParameter("fastTemplate", "conf/dbf/fastTemplate.xml");
		params.setParameter("incInterval", "100");
		handler = new VSSDbfHandler();
		handler.setDaemon(true);
		handler.init(params, null);
		handler.start();
		handler.startDay();
	}

	@After
	public void stop() {
		handler.closeDay();
		if (pipe != null) {
			pipe.close();
		}
	}

	@Test
	public void rebuildsTheDbfFileFromThePublishedFrames() throws Exception {
		byte[] dbf = dbf(3, "1", ALPHA, BETA);
		handler.dateReceived(frames(3));
		assertEquals(expected(dbf), awaitOut(dbf));
	}

	@Test
	public void sessionChangeDropsRecordsNotResentAndANewDayStartsAfresh() throws Exception {
		dbf(3, "1", ALPHA, BETA);
		handler.dateReceived(frames(3));
		byte[] dbf = dbf(2, "2", ALPHA);
		handler.dateReceived(frames(2));
		assertEquals(expected(dbf), awaitOut(dbf));

		// A new day: the pipe publishes from sequence 1 again, and the handler takes it afresh.
		handler.closeDay();
		pipe.close();
		pipe = null;
		handler.startDay();
		dbf = dbf(3, "1", BETA, "600002GAMMA       1.00         1");
		handler.dateReceived(frames(3));
		assertEquals(expected(dbf), awaitOut(dbf));
	}

	/** The input as the handler writes it back: the date record's price with the template's 2 decimals. */
	private static String expected(byte[] dbf) {
		byte[] b = dbf.clone();
		System.arraycopy("93000.00".getBytes(StandardCharsets.US_ASCII), 0, b, 176, 8);
		return text(b);
	}

	/** out.dbf once it equals the expected file, or as it is after 3 s. */
	private String awaitOut(byte[] dbf) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		while (!(out.exists() && text(Files.readAllBytes(out.toPath())).equals(expected(dbf))) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return text(Files.readAllBytes(out.toPath()));
	}

	private static String text(byte[] b) {
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Writes in.dbf as conf/dbf/fileTemplate.xml lays it out: the sample's head with recNo records,
	 * the date record (today, 93000, the session status), the given records and 0x1A.
	 */
	private byte[] dbf(int recNo, String status, String... recs) throws Exception {
		byte[] head = Arrays.copyOf(Files.readAllBytes(new File("conf/dbf/quote.dbf").toPath()), 161);
		ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).putInt(4, recNo);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(head);
		b.write((" 000000" + TODAY + "   93000" + String.format("%10s", status)).getBytes(StandardCharsets.US_ASCII));
		for (String rec : recs) {
			b.write((" " + rec).getBytes(StandardCharsets.US_ASCII));
		}
		b.write(0x1A);
		Files.write(in.toPath(), b.toByteArray());
		return b.toByteArray();
	}

	/** The frames DbfPIPE publishes for in.dbf until n records came, as one stream. */
	private byte[] frames(int n) throws Exception {
		if (pipe == null) {
			Properties props = new Properties();
			FileInputStream fin = new FileInputStream("conf/dbf.properties");
			props.load(fin);
			fin.close();
			pipe = PipeFactory.createPipe(props.getProperty("pipe.class"));
			for (Map.Entry<Object, Object> e : props.entrySet()) {
				pipe.setProperty((String) e.getKey(), (String) e.getValue());
			}
			pipe.setProperty("hostFilePath", in.getPath());
			pipe.setProperty("standbyFilePath", in.getPath());
			assertEquals(0, pipe.open());
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int[] head = new int[IPipe.HeadSize];
		byte[] content = new byte[IPipe.ContentSize];
		long end = System.currentTimeMillis() + 3000;
		while (n > 0 && System.currentTimeMillis() < end) {
			pipe.read(head, content);
			if (text(Arrays.copyOf(content, head[0])).contains("\u000135=W\u0001")) {
				n -= head[1];
			}
			stream.write(content, 0, head[0]);
			Thread.sleep(head[0] == 0 ? 10 : 0);
		}
		return stream.toByteArray();
	}
}
