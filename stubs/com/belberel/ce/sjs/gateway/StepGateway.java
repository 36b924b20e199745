package com.belberel.ce.sjs.gateway;

import com.belberel.ce.app.codec.STEPCodec;
import com.belberel.ce.app.step.CommonSTEP;
import com.belberel.ce.sh.step.QuotSubscribeMessage;
import com.belberel.ce.sjs.step.AbstractSTEPMsg;
import com.belberel.ce.sjs.step.HeartBtMessage;
import com.belberel.ce.sjs.step.LoginMessage;
import com.belberel.ce.sjs.step.LogoutMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the exchange's STEP market-data gateway (an outside server that can't be had). It
 * listens on 127.0.0.1 and serves one link at a time in STEP as the project's sjs/step messages
 * and STEPSessionManager build and read it (8=FIXT.1.1, 9= body length, 10= three-digit
 * checksum), cutting the stream with the project's STEPCodec. The first message must be a Logon
 * 35=A with a right checksum: it is answered with a Logon and then the STEP messages of the file
 * given to it, each sent with the link's next sequence number (34) and its body length and
 * checksum made anew. A subscription 35=V is answered with a 35=V for its security type (167), a
 * test request 35=1 with a heartbeat 35=0, a Logout 35=5 with a Logout before the link is dropped.
 * A wrong first message or checksum gets a Logout and the link dropped.
 * Usage: StepGateway port [messages file]; then type logout, drop or send on stdin.
 */
public class StepGateway extends Gateway {
	private static final char SOH = (char) 1;
	private final List<byte[]> messages = new ArrayList<byte[]>();
	private final AtomicInteger seq = new AtomicInteger();
	private String sender = AbstractSTEPMsg.STEP_TARGETCOMPID;
	private String target = AbstractSTEPMsg.STEP_SENDERCOMPID;
	private volatile String logon;
	private volatile String subscription;
	private final AtomicInteger logons = new AtomicInteger();
	private final AtomicInteger testRequests = new AtomicInteger();

	public StepGateway(int port, byte[] file) throws IOException {
		super(port);
		if (file != null) {
			ByteBuffer[] cut = codec().decode(ByteBuffer.wrap(file));
			for (int i = 0; cut != null && i < cut.length; i++) {
				byte[] m = new byte[cut[i].remaining()];
				cut[i].get(m);
				messages.add(m);
			}
		}
		start();
	}

	private static STEPCodec codec() {
		STEPCodec codec = new STEPCodec();
		codec.setFIXHeader(STEPCodec.LFIX);
		return codec;
	}

	/** The last Logon received, as text, or null. */
	public String getLogon() {
		return logon;
	}

	/** The security type of the last subscription received, or null. */
	public String getSubscription() {
		return subscription;
	}

	public int getLogons() {
		return logons.get();
	}

	public int getTestRequests() {
		return testRequests.get();
	}

	protected void serve(Socket s) throws IOException {
		STEPCodec codec = codec();
		InputStream in = s.getInputStream();
		byte[] buf = new byte[8192];
		boolean loggedOn = false;
		seq.set(0);
		int n;
		while ((n = in.read(buf)) > 0) {
			ByteBuffer[] msgs = codec.decode(ByteBuffer.wrap(buf, 0, n));
			for (int i = 0; msgs != null && i < msgs.length; i++) {
				byte[] b = new byte[msgs[i].remaining()];
				msgs[i].get(b);
				String msg = new String(b, StandardCharsets.ISO_8859_1);
				String type = CommonSTEP.getMsgType(msg);
				if (!String.format("%03d", sum(b, b.length - 7)).equals(msg.substring(msg.length() - 4, msg.length() - 1))
						|| (!loggedOn && !"A".equals(type))) {
					System.out.println("gateway: refused " + msg);
					logout(loggedOn ? "checksum error" : "logon expected");
					return;
				}
				if ("A".equals(type)) {
					loggedOn = true;
					logon = msg;
					sender = CommonSTEP.getValue(msg, "56=");
					target = CommonSTEP.getValue(msg, "49=");
					logons.incrementAndGet();
					System.out.println("gateway: logon " + msg);
					LoginMessage reply = new LoginMessage();
					reply.setEncryptMethod("0");
					reply.setHeartBtInt(Integer.parseInt(CommonSTEP.getValue(msg, "108=")));
					reply.setUsername(CommonSTEP.getValue(msg, "553="));
					reply.setPassword("");
					reply.setDefaultCstmApplVerID(CommonSTEP.getValue(msg, "1408="));
					send(frame(reply), file());
				} else if ("V".equals(type)) {
					subscription = CommonSTEP.getValue(msg, "167=");
					System.out.println("gateway: subscription " + msg);
					QuotSubscribeMessage reply = new QuotSubscribeMessage();
					reply.setSecurityType(subscription);
					send(frame(reply));
				} else if ("1".equals(type)) {
					testRequests.incrementAndGet();
					send(frame(new HeartBtMessage()));
				} else if ("5".equals(type)) {
					System.out.println("gateway: logout " + msg);
					logout("logout");
					return;
				}
			}
		}
	}

	/** Sum of the bytes before end, modulo 256. */
	private static int sum(byte[] b, int end) {
		int sum = 0;
		for (int i = 0; i < end; i++) {
			sum += b[i] & 0xff;
		}
		return sum % 256;
	}

	/** A message of the project's own classes, from this gateway, with the link's next number. */
	private byte[] frame(AbstractSTEPMsg msg) {
		msg.getMessageHeader().setSenderCompID(sender);
		msg.getMessageHeader().setTargerCompID(target);
		msg.getMessageHeader().setMsgSeqNum(seq.incrementAndGet());
		msg.getMessageHeader().setBodyLength(msg.computeBodyLen());
		msg.getMessageTailer().setCheckSum(msg.checkSum());
		return msg.toByteBuffer().array();
	}

	/** A message of the file with the link's next number in 34, and its 9 and 10 made anew. */
	private byte[] stamp(byte[] msg) {
		String s = new String(msg, StandardCharsets.ISO_8859_1);
		int body = s.indexOf(SOH, s.indexOf(SOH + "9=") + 1) + 1;
		String fields = s.substring(body, s.length() - 7).replaceFirst("(^|\u0001)34=[^\u0001]*\u0001",
				"$134=" + seq.incrementAndGet() + SOH);
		byte[] b = (s.substring(0, s.indexOf(SOH)) + SOH + "9=" + fields.length() + SOH + fields)
				.getBytes(StandardCharsets.ISO_8859_1);
		byte[] out = new byte[b.length + 7];
		System.arraycopy(b, 0, out, 0, b.length);
		System.arraycopy(String.format("10=%03d%c", sum(b, b.length), SOH).getBytes(StandardCharsets.ISO_8859_1), 0,
				out, b.length, 7);
		return out;
	}

	/** The file's messages, stamped for the current link. */
	private byte[] file() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] m : messages) {
			byte[] b = stamp(m);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	/** Sends the file's messages on the current link. */
	public void sendFile() {
		send(file());
	}

	public void logout(String text) {
		LogoutMessage msg = new LogoutMessage();
		msg.setTextMsg(text);
		send(frame(msg));
	}

	public static void main(String[] args) throws Exception {
		byte[] file = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : null;
		commands(new StepGateway(Integer.parseInt(args[0]), file));
	}
}
