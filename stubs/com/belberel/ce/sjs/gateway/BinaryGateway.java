package com.belberel.ce.sjs.gateway;

import com.belberel.ce.sjs.message.AbstractMsg;
import com.belberel.ce.sjs.message.MsgStore;
import com.belberel.ce.sjs.message.session.HeartBtMessage;
import com.belberel.ce.sjs.message.session.LogonMessage;
import com.belberel.ce.sjs.message.session.LogoutMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the exchange's binary market-data gateway (an outside server that can't be had).
 * It listens on 127.0.0.1 and serves one link at a time, in the frames the project's own
 * sjs/message classes encode and decode (type, body length, body, checksum): the first message
 * must be a Logon with a right checksum, which it answers with the same Logon followed by the
 * frames given to it; it answers each heartbeat with a heartbeat and ends the link on the pipe's
 * Logout. A wrong first message or checksum gets a Logout with status 1 and the link dropped.
 * Usage: BinaryGateway port [frames file of raw frames]; then type logout, drop or send on stdin.
 */
public class BinaryGateway extends Gateway {
	private final byte[] frames;
	private volatile LogonMessage logon;
	private final AtomicInteger logons = new AtomicInteger();
	private final AtomicInteger heartbeats = new AtomicInteger();

	public BinaryGateway(int port, byte[] frames) throws IOException {
		super(port);
		this.frames = frames == null ? new byte[0] : frames;
		start();
	}

	/** The last Logon received, or null. */
	public LogonMessage getLogon() {
		return logon;
	}

	public int getLogons() {
		return logons.get();
	}

	public int getHeartbeats() {
		return heartbeats.get();
	}

	protected void serve(Socket s) throws IOException {
		MsgStore store = new MsgStore();
		InputStream in = s.getInputStream();
		byte[] buf = new byte[8192];
		boolean loggedOn = false;
		int n;
		while ((n = in.read(buf)) > 0) {
			for (AbstractMsg msg : store.store(ByteBuffer.wrap(buf, 0, n))) {
				int type = msg.getMsgHeader().getMsgType();
				if (msg.getMsgTailer().getCheckSum() != msg.generateCheckSum() || (!loggedOn && type != AbstractMsg.LOGON)) {
					System.out.println("gateway: refused " + msg);
					logout(1, loggedOn ? "checksum error" : "logon expected");
					return;
				}
				if (type == AbstractMsg.LOGON) {
					loggedOn = true;
					logon = (LogonMessage) msg;
					logons.incrementAndGet();
					System.out.println("gateway: logon " + msg);
					ByteBuffer reply = ByteBuffer.allocate(msg.getMsgHeader().getBodyLength() + 12 + frames.length);
					reply.put(msg.toByteBuffer()).put(frames);
					send(reply.array());
				} else if (type == AbstractMsg.HEARTBEAT) {
					heartbeats.incrementAndGet();
					HeartBtMessage hb = new HeartBtMessage();
					hb.getMsgTailer().setCheckSum(hb.generateCheckSum());
					send(hb.toByteBuffer().array());
				} else if (type == AbstractMsg.LOGOUT) {
					System.out.println("gateway: logout " + msg);
					return;
				}
			}
		}
	}

	public void sendFile() {
		send(frames);
	}

	public void logout(String text) {
		logout(0, text);
	}

	public void logout(int status, String text) {
		LogoutMessage msg = new LogoutMessage();
		msg.setSessionStatus(status);
		msg.setText(text);
		msg.getMsgTailer().setCheckSum(msg.generateCheckSumOut());
		send(msg.toByteBufferOut().array());
	}

	public static void main(String[] args) throws Exception {
		byte[] frames = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : null;
		commands(new BinaryGateway(Integer.parseInt(args[0]), frames));
	}
}
