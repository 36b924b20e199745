/*
 * Tests of the pipe on binary input against local BinaryGateway listeners, run through the
 * PipeDriver helpers. frame and concat build raw frames with the project's message classes, and
 * settings gives one host entry per gateway. Tests then check logon fields, batching, checksum
 * handling, host rotation and flow holding. Every gateway made by gateway() is listed so @After
 * closes it along with the pipe.
 */
package com.belberel.ce.sjs.app;

import static com.belberel.ce.PipeDriver.*;
import static org.junit.Assert.*;

import com.belberel.ce.IPipe;
import com.belberel.ce.sjs.gateway.BinaryGateway;
import com.belberel.ce.sjs.message.AbstractMsg;
import com.belberel.ce.sjs.message.MsgFactory;
import com.belberel.ce.sjs.message.session.LogonMessage;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Drives SjsPIPE (msgin.msgformat=Binary) as the host does, against stand-in gateways on
 * 127.0.0.1. Each connect waits the handler's fixed 3 s.
 */
public class SjsPIPETest {
	private IPipe pipe;
	private final List<BinaryGateway> gateways = new ArrayList<BinaryGateway>();

	@After
	public void close() {
		if (pipe != null) {
			pipe.close();
		}
		for (BinaryGateway g : gateways) {
			g.close();
		}
	}

	/** A frame built by the project's own message classes, its body filled with fill. */
	private static byte[] frame(int type, int bodyLength, int fill) {
		// Body length and checksum are set before encoding, so the frame passes the checks the
		// gateway and the pipe make; with the 12 bytes the gateway adds around a body, an 18-byte
		// body gives a 30-byte frame.
		AbstractMsg m = MsgFactory.getInstance().getMessage(type);
		byte[] body = new byte[bodyLength];
		Arrays.fill(body, (byte) fill);
		m.getMsgHeader().setBodyLength(bodyLength);
		m.setMsgBody(ByteBuffer.wrap(body));
		m.getMsgTailer().setCheckSum(m.generateCheckSum());
		return m.toByteBuffer().array();
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}

	private BinaryGateway gateway(byte[] frames) throws Exception {
		BinaryGateway g = new BinaryGateway(0, frames);
		gateways.add(g);
		return g;
	}

	/**
	 * Host i gets password "pw" + i, which lets a test tell from a Logon which host the pipe
	 * dialed.
	 */
	private static Map<String, String> settings(BinaryGateway... gws) {
		Map<String, String> s = new HashMap<String, String>();
		s.put("msgin.msgformat", "Binary");
		s.put("msgout.msgtype", "5301");
		s.put("Content.packetMaxSize", "4000");
		s.put("senderCompID", "S1");
		s.put("targetCompID", "GW");
		s.put("applVerID", "1.02");
		s.put("streamhandler.heartBtInt", "1");
		s.put("streamhandler.host.number", String.valueOf(gws.length));
		for (int i = 0; i < gws.length; i++) {
			s.put("streamhandler.host" + i, "127.0.0.1");
			s.put("streamhandler.port" + i, String.valueOf(gws[i].getPort()));
			s.put("streamhandler.pwd" + i, "pw" + i);
			s.put("streamhandler.recvbufsize" + i, "65536");
		}
		return s;
	}

	@Test
	public void logsOnAndRelaysTheFramesFileBatched() throws Exception {
		byte[] frames = Files.readAllBytes(Paths.get("conf/sjs/frames.bin"));
		BinaryGateway gw = gateway(frames);
		Properties conf = new Properties();
		FileInputStream in = new FileInputStream("conf/sjs-binary.properties");
		conf.load(in);
		in.close();
		Map<String, String> s = new HashMap<String, String>();
		for (String name : conf.stringPropertyNames()) {
			s.put(name, conf.getProperty(name));
		}
		s.put("streamhandler.port0", String.valueOf(gw.getPort()));
		// the file's frames are 24, 101 and 81 bytes: the first two reach 100 and go together
		s.put("Content.packetMaxSize", "100");
		pipe = create(SjsPIPE.class.getName(), s);
		assertEquals(0, pipe.open());

		List<Read> msgs = messages(read(pipe, 2, 6000));
		LogonMessage logon = gw.getLogon();
		assertEquals(conf.getProperty("senderCompID"), logon.getSenderCompID());
		assertEquals(conf.getProperty("targetCompID"), logon.getTargetCompID());
		assertEquals(conf.getProperty("streamhandler.pwd0"), logon.getPasswd());
		assertEquals(conf.getProperty("applVerID"), logon.getDefaultApplVerID());
		assertEquals(2, msgs.size());
		assertEquals(5301, msgs.get(0).head[IPipe.Type]);
		assertEquals(2, msgs.get(0).head[IPipe.Count]);
		// 125 is 24 + 101, the first two frames; the 81-byte third frame forms the second content.
		assertArrayEquals(Arrays.copyOf(frames, 125), msgs.get(0).content);
		assertEquals(1, msgs.get(1).head[IPipe.Count]);
		assertArrayEquals(Arrays.copyOfRange(frames, 125, frames.length), msgs.get(1).content);
	}

	@Test
	public void heartbeatsWhenIdleDropsABadChecksumAndSendsNewsAlone() throws Exception {
		final BinaryGateway gw = gateway(null);
		pipe = create(SjsPIPE.class.getName(), settings(gw));
		assertEquals(0, pipe.open());
		// The first heartbeat shows the pipe is logged on and idle before any frames are sent.
		waitFor(() -> gw.getHeartbeats() > 0, 6000);

		byte[] bad = frame(309011, 18, 1);
		// Raising the last byte makes the frame fail its checksum.
		bad[bad.length - 1]++;
		byte[] good = frame(309111, 18, 2);
		byte[] news = frame(AbstractMsg.NEWS, 8, 3);
		gw.send(concat(bad, good, news));
		// Code 50010 must appear among the reads, and only the good frame and the news frame come
		// through, each as a content of its own.
		List<Read> reads = read(pipe, 2, 3000);
		assertTrue(hasCode(reads, 50010));
		List<Read> msgs = messages(reads);
		assertEquals(2, msgs.size());
		assertArrayEquals(good, msgs.get(0).content);
		assertEquals(1, msgs.get(0).head[IPipe.Count]);
		assertArrayEquals(news, msgs.get(1).content);
		assertEquals(1, msgs.get(1).head[IPipe.Count]);
	}

	@Test
	public void reconnectsAfterLogoutAndDropThenRotatesHosts() throws Exception {
		final BinaryGateway a = gateway(null);
		final BinaryGateway b = gateway(null);
		pipe = create(SjsPIPE.class.getName(), settings(a, b));
		assertEquals(0, pipe.open());
		waitFor(() -> a.getLogons() == 1, 6000);

		// each host is tried twice in a row: the Logout brings the pipe back to host0 ...
		a.logout(0, "bye");
		waitFor(() -> a.getLogons() == 2, 6000);
		// ... and the dropped link after that moves it on to host1
		a.drop();
		waitFor(() -> b.getLogons() == 1, 6000);
		// The password pw1 proves the Logon used host 1's settings, and host 0 saw no third Logon.
		assertEquals("pw1", b.getLogon().getPasswd());
		assertEquals(2, a.getLogons());
	}

	@Test
	public void holdsBackDataPastFlowThreshold() throws Exception {
		byte[] f = frame(309011, 18, 1);
		BinaryGateway gw = gateway(concat(f, f, f));
		Map<String, String> s = settings(gw);
		// one 30-byte frame a content, one content a second
		s.put("Content.packetMaxSize", "30");
		// A 30-byte content size and a 30-byte threshold make each 30-byte frame a content of its
		// own.
		s.put("Flow.threshold", "30");
		pipe = create(SjsPIPE.class.getName(), s);
		assertEquals(0, pipe.open());

		// the host reuses its head: a held-back read must not look like a message
		int[] head = new int[IPipe.HeadSize];
		byte[] content = new byte[IPipe.ContentSize];
		List<Long> times = new ArrayList<Long>();
		long end = System.currentTimeMillis() + 7000;
		// Records when each content is read, stopping after three contents or 7 s.
		while (System.currentTimeMillis() < end && times.size() < 3) {
			pipe.read(head, content);
			if (head[IPipe.Length] != 0) {
				times.add(System.currentTimeMillis());
			}
			Thread.sleep(20);
		}
		assertEquals(3, times.size());
		// Checks only that the third content came at least 900 ms after the first, which leaves
		// slack below the one-a-second pace.
		assertTrue(times.get(2) - times.get(0) >= 900);
	}
}
