package com.belberel.ce.dbf.app;

import static org.junit.Assert.*;

import com.belberel.ce.IPipe;
import com.belberel.ce.PipeFactory;
import com.belberel.ce.config.PipeParams;
import com.belberel.ce.dbf.file.DbfFormatFromTemplate;
import com.belberel.ce.mktdt.cache.MarketStatesZone;
import com.belberel.ce.mktdt.cache.MarketZone;
import com.belberel.ce.mktdt.context.MessageContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.dom4j.DocumentHelper;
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
		byte[] dbf = dbf(3, "1", DbfPIPETest.ALPHA, DbfPIPETest.BETA);
		handler.dateReceived(frames(3));
		assertEquals(expected(dbf), awaitOut(dbf));
	}

	@Test
	public void sessionChangeDropsRecordsNotResentAndANewDayStartsAfresh() throws Exception {
		dbf(3, "1", DbfPIPETest.ALPHA, DbfPIPETest.BETA);
		handler.dateReceived(frames(3));
		byte[] dbf = dbf(2, "2", DbfPIPETest.ALPHA);
		handler.dateReceived(frames(2));
		assertEquals(expected(dbf), awaitOut(dbf));

		// A new day: the pipe publishes from sequence 1 again, and the handler takes it afresh.
		handler.closeDay();
		pipe.close();
		pipe = null;
		handler.startDay();
		dbf = dbf(3, "1", DbfPIPETest.BETA, "600002GAMMA       1.00         1");
		handler.dateReceived(frames(3));
		assertEquals(expected(dbf), awaitOut(dbf));
	}

	@Test
	public void aBinaryHeadFieldOfAnotherMessageTypeAddsNothing() throws Exception {
		MarketZone market = new MarketZone();
		market.setContext(new MessageContext());
		market.getContext().setAttribute("fix.field.messageencoding", "GBK");
		MarketStatesZone states = new MarketStatesZone();
		states.setContext(new MessageContext());
		states.getContext().setAttribute("fix.field.dbfhead", "HEAD".getBytes());
		DbfFormatFromTemplate format = new DbfFormatFromTemplate();
		format.init(market, states, DocumentHelper.parseText("<template><file><info/><head>"
				+ "<DbfHead type=\"B\"><step msgType=\"h\" field=\"DbfHead\"/></DbfHead>"
				+ "<Other type=\"B\"><step msgType=\"f\" field=\"DbfHead\"/></Other></head></file></template>"));
		assertEquals("HEAD", text(format.formatFromTemplate()));
	}

	/**
	 * The input as the handler writes it back: the date record's price (the session status) with
	 * the template's 2 decimals, its time as it was.
	 */
	private static String expected(byte[] dbf) {
		String t = text(dbf);
		return t.substring(0, 176) + String.format("%8s", t.substring(176, 184).trim() + ".00") + t.substring(184);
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

	/** Writes in.dbf dated today (see DbfPIPETest.dbf) and gives its bytes. */
	private byte[] dbf(int recNo, String status, String... recs) throws Exception {
		return Files.readAllBytes(DbfPIPETest.dbf(in, DbfPIPETest.TODAY, recNo, status, recs).toPath());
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
