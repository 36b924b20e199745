/*
 * Tests of the pipe on STEP input, run through the PipeDriver helpers. Settings come from a conf
 * properties file with the port pointed at a local listener. Some tests check what a StepGateway
 * recorded and what the pipe handed back, while two use a bare ServerSocket to read the raw bytes
 * the pipe writes. The sh tests instead poll the market file the pipe rebuilds in a temporary
 * folder. The pipe and gw fields let the @After method close whatever a test opened, even after a
 * failed assert.
 */
package com.belberel.ce.sjs.app;

import static com.belberel.ce.PipeDriver.*;
import static org.junit.Assert.*;

import com.belberel.ce.IPipe;
import com.belberel.ce.app.step.CommonSTEP;
import com.belberel.ce.mktdt.metastore.FastTemplateLoader;
import com.belberel.ce.sjs.gateway.StepGateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openfast.Context;
import org.openfast.Message;
import org.openfast.codec.FastEncoder;

/**
 * Drives SjsPIPE (msgin.msgformat=STEP) as the host does, with conf/sjs-step-sz.properties and
 * conf/sjs-step-sh.properties, against the stand-in STEP gateway on 127.0.0.1. Each connect waits
 * the handler's fixed 3 s.
 */
public class SjsPIPEStepTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IPipe pipe;
	private StepGateway gw;

	/**
	 * Runs after every test, pass or fail, so a pipe or gateway left open cannot hold its port or
	 * threads into the next test; a null field means the test never created it.
	 */
	@After
	public void close() {
		if (pipe != null) {
			pipe.close();
		}
		if (gw != null) {
			gw.close();
		}
	}

	/**
	 * Copies every key of the conf file into a plain map, then overrides streamhandler.port0 so
	 * the pipe dials the port picked for this test instead of the one in the file.
	 */
	private static Map<String, String> settings(String file, int port) throws Exception {
		Properties conf = new Properties();
		InputStream in = new FileInputStream(file);
		conf.load(in);
		in.close();
		Map<String, String> s = new HashMap<String, String>();
		for (String name : conf.stringPropertyNames()) {
			s.put(name, conf.getProperty(name));
		}
		s.put("streamhandler.port0", String.valueOf(port));
		return s;
	}

	private IPipe open(Map<String, String> s) throws Exception {
		pipe = create(SjsPIPE.class.getName(), s);
		assertEquals(0, pipe.open());
		return pipe;
	}

	@Test
	public void szLogsOnWithUsernameAndRelaysTheMessagesBatchedWithTheirCount() throws Exception {
		byte[] file = Files.readAllBytes(Paths.get("conf/sjs/step-sz.dat"));
		// Port 0 lets the system pick a free port, read back with getPort; the file's bytes are
		// what the gateway sends after answering the Logon.
		gw = new StepGateway(0, file);
		Map<String, String> s = settings("conf/sjs-step-sz.properties", gw.getPort());
		open(s);

		// Waits up to 6 s for one message, long enough to cover the handler's 3 s connect wait.
		List<Read> msgs = messages(read(pipe, 1, 6000));
		String logon = gw.getLogon();
		// Each Logon tag the gateway captured must carry the value of the matching setting, e.g.
		// tag 553 the username and 554 the password of host 0.
		assertEquals(s.get("streamhandler.username0"), CommonSTEP.getValue(logon, "553="));
		assertEquals(s.get("streamhandler.pwd0"), CommonSTEP.getValue(logon, "554="));
		assertEquals(s.get("senderCompID"), CommonSTEP.getValue(logon, "49="));
		assertEquals(s.get("targetCompID"), CommonSTEP.getValue(logon, "56="));
		assertEquals(s.get("applVerID"), CommonSTEP.getValue(logon, "1408="));
		// the Logon answer and the file's three messages, which the gateway numbers 2 to 4 as
		// the file does, arrive in one write and go out as one batch
		assertEquals(1, msgs.size());
		assertEquals(5301, msgs.get(0).head[IPipe.Type]);
		assertEquals(4, msgs.get(0).head[IPipe.Count]);
		String text = new String(msgs.get(0).content, StandardCharsets.ISO_8859_1);
		assertEquals("A", CommonSTEP.getMsgType(text));
		// The batch starts with the Logon answer, message type A, and ends with the file's bytes
		// unchanged, so nothing in them was reordered or rewritten.
		assertTrue(text.endsWith(new String(file, StandardCharsets.ISO_8859_1)));
		// The sz settings lead to no subscription, unlike the sh case below.
		assertNull(gw.getSubscription());
	}

	@Test
	public void staysConnectedPastTimeoutWhileTestRequestsAreAnsweredAndClosesOnLogout() throws Exception {
		gw = new StepGateway(0, null);
		Map<String, String> s = settings("conf/sjs-step-sz.properties", gw.getPort());
		// A 1 s heartbeat interval against a 1.5 s timeout: the link would be dropped unless the
		// test requests sent during the wait get answers.
		s.put("streamhandler.heartBtInt", "1");
		s.put("streamhandler.timeout", "1500");
		open(s);
		waitFor(() -> gw.getLogons() == 1, 6000);

		// 2.6 s is past the 1.5 s timeout; at least two test requests and still a single Logon
		// show the link stayed up without a reconnect.
		Thread.sleep(2600);
		assertTrue(gw.isConnected());
		assertTrue(gw.getTestRequests() >= 2);
		assertEquals(1, gw.getLogons());

		// A Logout from the gateway side must end the link within 1 s.
		gw.logout("bye");
		waitFor(() -> !gw.isConnected(), 1000);
	}

	@Test
	public void dropsALinkThatStaysSilentPastTimeout() throws Exception {
		// Backlog 1 on the loopback address; this listener accepts the link but never answers, so
		// the pipe gets no reply at all.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			// 6 s accept timeout covers the pipe's 3 s connect wait.
			silent.setSoTimeout(6000);
			Map<String, String> s = settings("conf/sjs-step-sz.properties", silent.getLocalPort());
			s.put("streamhandler.timeout", "1000");
			open(s);
			Socket link = silent.accept();
			// If the pipe never closes the link, read throws after 4 s and the test fails instead
			// of hanging.
			link.setSoTimeout(4000);
			long start = System.currentTimeMillis();
			InputStream in = link.getInputStream();
			// Drains whatever the pipe writes until end of stream, which marks the pipe closing
			// the link.
			while (in.read() >= 0) {
				// the Logon, maybe a test request
			}
			long took = System.currentTimeMillis() - start;
			// With a 1000 ms timeout the drop must come no sooner than 900 ms and before 3000 ms
			// after the first read began.
			assertTrue(took >= 900 && took < 3000);
			link.close();
		} finally {
			silent.close();
		}
	}

	@Test
	public void numbersTheMessagesItSendsOnALinkOneAfterAnother() throws Exception {
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			silent.setSoTimeout(6000);
			Map<String, String> s = settings("conf/sjs-step-sz.properties", silent.getLocalPort());
			s.put("streamhandler.heartBtInt", "1");
			open(s);
			Socket link = silent.accept();
			// The 100 ms read timeout wakes the loop often enough to stop near the 2.6 s mark
			// instead of blocking on a quiet link.
			link.setSoTimeout(100);
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			InputStream in = link.getInputStream();
			// the Logon and the test requests of 2.6 s
			for (long end = System.currentTimeMillis() + 2600; System.currentTimeMillis() < end;) {
				try {
					int b = in.read();
					if (b < 0) {
						break;
					}
					got.write(b);
				} catch (SocketTimeoutException e) {
				}
			}
			link.close();
			// The captured bytes begin with a message start, so element 0 of the split is empty
			// and element i is the i-th message sent.
			String[] msgs = new String(got.toByteArray(), StandardCharsets.ISO_8859_1).split("8=FIXT.1.1" + SOH);
			assertTrue(msgs.length >= 3);
			for (int i = 1; i < msgs.length; i++) {
				// Sequence numbers must run 1, 2, 3 … in send order: msgs[1], the Logon, carries
				// 34=1 and msgs[2] carries 34=2.
				assertEquals(String.valueOf(i), CommonSTEP.getValue(msgs[i], "34="));
			}
		} finally {
			silent.close();
		}
	}

	/**
	 * Shared setup for the sh tests: a gateway serving the sh data file, output sent into the
	 * test's own folder, and a 200 ms write interval so file changes show quickly.
	 */
	private Map<String, String> sh(File out) throws Exception {
		gw = new StepGateway(0, Files.readAllBytes(Paths.get("conf/sjs/step-sh.dat")));
		Map<String, String> s = settings("conf/sjs-step-sh.properties", gw.getPort());
		s.put("outputFilePath", out.getPath());
		s.put("incInterval", "200");
		return s;
	}

	private static final String HEAD = "HEADER|MTP1.00 |       162|    3|20240102|OPEN    \n";

	/**
	 * Decodes as GBK, as the file is written; a missing file reads as an empty string, so the
	 * polling lambdas can wait for it to appear.
	 */
	private static String text(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "GBK") : "";
	}

	@Test
	public void shSubscribesAndRebuildsTheFileFromTheFastRecordsWithTheMarketStatus() throws Exception {
		File out = tmp.newFolder();
		Map<String, String> s = sh(out);
		open(s);

		assertFalse(messages(read(pipe, 1, 6000)).isEmpty());
		// The pipe must subscribe with the securityType from the sh settings.
		waitFor(() -> s.get("securityType").equals(gw.getSubscription()), 1000);
		final File file = new File(out, s.get("fileName"));
		// Exceptions are turned into false so waitFor keeps polling while the file is missing or
		// half written.
		waitFor(() -> {
			try {
				return text(file).endsWith("\n");
			} catch (Exception e) {
				return false;
			}
		}, 2000);
		assertEquals(HEAD
				+ "MD001|100001|ALPHA   |   10.50|    123456\n"
				+ "MD001|100002|BETA    |   15.20|     45600\n"
				+ "MD001|100003|GAMMA   |    5.08|   1000000\n"
				+ "TRAILER|195\n", text(file));
	}

	/** A branch whose one condition does not hold: its value is null. */
	private static final String NONE = "<branch><if><condition value=\"B\"><constant value=\"A\"/></condition>"
			+ "<result><constant value=\"X\"/></result></if></branch>";

	@Test
	public void shFileWithoutEndAndNullPartsInBranchTimeAndMerge() throws Exception {
		File out = tmp.newFolder();
		Map<String, String> s = sh(out);
		// Edits the layout three ways: the header constant sits inside a true branch whose result
		// also holds a null branch, the trade date goes inside a time whose inner parts include
		// null ones, and the (?s) regex lets .* span lines to strip the whole end section.
		String layout = new String(Files.readAllBytes(Paths.get(s.get("fileTemplate"))), StandardCharsets.UTF_8)
				.replace("<constant value=\"MTP1.00\"/>", "<branch><if><condition value=\"A\"><constant value=\"A\"/></condition>"
						+ "<result><constant value=\"MTP1.00\"/>" + NONE + "</result></if></branch>")
				.replace("<step field=\"TradeDate\"/>", "<time format=\"yyyyMMdd\" tformat=\"yyyyMMdd\">" + NONE + "<merge>" + NONE
						+ "<step field=\"TradeDate\"/></merge></time>")
				.replaceAll("(?s)<end>.*</end>", "");
		File template = tmp.newFile("layout.xml");
		Files.write(template.toPath(), layout.getBytes(StandardCharsets.UTF_8));
		s.put("fileTemplate", template.getPath());
		open(s);

		final File file = new File(out, s.get("fileName"));
		waitFor(() -> {
			try {
				return text(file).contains("GAMMA");
			} catch (Exception e) {
				return false;
			}
		}, 6000);
		// The null parts must add nothing, so the header still reads MTP1.00 and 20240102; with no
		// end section no trailer line follows the records.
		assertEquals("HEADER|MTP1.00 |       150|    3|20240102|OPEN    \n"
				+ "MD001|100001|ALPHA   |   10.50|    123456\n"
				+ "MD001|100002|BETA    |   15.20|     45600\n"
				+ "MD001|100003|GAMMA   |    5.08|   1000000\n", text(file));
	}

	/** A 35=W whose raw data carries the records ("SecurityID|Symbol|LastPx|TradeVolume") as FAST, Symbol in GBK. */
	private static byte[] w(int applSeqNum, String... records) throws Exception {
		// Each record becomes a template 1 FAST message encoded with one encoder; the encoded
		// bytes are joined into one raw block.
		Context ctx = FastTemplateLoader.getInstance("conf/mktdt/fastTemplate.xml");
		FastEncoder enc = new FastEncoder(ctx);
		ByteArrayOutputStream fast = new ByteArrayOutputStream();
		for (String r : records) {
			String[] f = r.split("\\|");
			Message m = new Message(ctx.getTemplate(1));
			m.setString("MDStreamID", "MD001");
			m.setString("SecurityID", f[0]);
			m.setByteVector("Symbol", f[1].getBytes("GBK"));
			m.setDecimal("LastPx", new BigDecimal(f[2]));
			m.setLong("TradeVolume", Long.parseLong(f[3]));
			fast.write(enc.encode(m));
		}
		// '|' is replaced by SOH before the FAST bytes are added, so a raw byte equal to '|' is
		// left alone; 95= gives the raw byte count and 5468= the number of records.
		String body = ("35=W|49=MDGW|56=BelbeRel|34=9|52=20240102-09:31:00.000|347=GBK|167=1|339=2|1180=1|1181="
				+ applSeqNum + "|75=20240102|779=09310000|265=101|5468=" + records.length + "|95=" + fast.size() + "|96=")
				.replace('|', SOH) + new String(fast.toByteArray(), StandardCharsets.ISO_8859_1) + SOH;
		// Raw bytes pass through ISO-8859-1, one char per byte, so body.length() equals the body's
		// byte count and 9= stays correct.
		String msg = "8=FIXT.1.1" + SOH + "9=" + body.length() + SOH + body;
		byte[] b = msg.getBytes(StandardCharsets.ISO_8859_1);
		// The checksum is the sum of every byte before 10=, taken mod 256 and written as three
		// digits: a sum of 1234 gives 1234 % 256 = 210, so 10=210.
		int sum = 0;
		for (byte x : b) {
			sum += x & 0xff;
		}
		return (msg + String.format("10=%03d", sum % 256) + SOH).getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void shDropsBackFlowUpdatesRecordsAndLeavesTheFileWhenClosed() throws Exception {
		File out = tmp.newFolder();
		Map<String, String> s = sh(out);
		open(s);
		final File file = new File(out, s.get("fileName"));
		waitFor(() -> {
			try {
				return text(file).contains("GAMMA");
			} catch (Exception e) {
				return false;
			}
		}, 6000);

		// ApplSeqNum 1 again is back flow and dropped; 2 replaces GAMMA's record, with a GBK name
		gw.send(w(1, "100002|BETA|16.2|45601"), w(2, "100003|中国平安|5.1|1000001"));
		waitFor(() -> {
			try {
				return text(file).contains("5.10");
			} catch (Exception e) {
				return false;
			}
		}, 2000);
		String text = text(file);
		// BETA keeps its first values because the resent ApplSeqNum 1 was ignored.
		assertTrue(text.contains("MD001|100002|BETA    |   15.20|     45600\n"));
		// The four-character GBK name is 8 bytes and fills the 8-wide symbol column with no
		// padding, where ALPHA takes three spaces.
		assertTrue(text.contains("MD001|100003|中国平安|    5.10|   1000001\n"));

		// the day ends with the pipe's: the file is no longer written
		pipe.close();
		// Set to null so @After does not close the pipe a second time.
		pipe = null;
		Thread.sleep(300);
		// Empties the file after closing; 600 ms spans several 200 ms intervals, so a write still
		// going on would refill it.
		Files.write(file.toPath(), new byte[0]);
		Thread.sleep(600);
		assertEquals(0, file.length());
	}
}
