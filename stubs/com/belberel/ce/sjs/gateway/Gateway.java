package com.belberel.ce.sjs.gateway;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Base of the stand-in gateways (outside servers that can't be had): listens on 127.0.0.1, serves
 * one link at a time, and, started by hand, takes logout, drop and send on stdin.
 */
public abstract class Gateway implements Runnable {
	private final ServerSocket server;
	private volatile Socket link;

	protected Gateway(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
	}

	/** Starts serving; a subclass calls it once its own fields are set. */
	protected void start() {
		Thread t = new Thread(this, getClass().getSimpleName() + "-" + getPort());
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Whether a link is open now. */
	public boolean isConnected() {
		return link != null;
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				link = server.accept();
				serve(link);
			} catch (Exception e) {
				// link dropped, server closed or a message it can't read
			} finally {
				drop();
			}
		}
	}

	/** Serves one link until it ends. */
	protected abstract void serve(Socket s) throws IOException;

	/** Logs the pipe out with the text given. */
	public abstract void logout(String text);

	/** Sends the file given to the gateway again. */
	public abstract void sendFile();

	/** Sends whole messages on the current link, if any, in one write. */
	public synchronized void send(byte[]... messages) {
		Socket s = link;
		if (s != null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (byte[] m : messages) {
					out.write(m, 0, m.length);
				}
				s.getOutputStream().write(out.toByteArray());
				s.getOutputStream().flush();
			} catch (IOException e) {
				drop();
			}
		}
	}

	/** Drops the current link without a Logout. */
	public void drop() {
		Socket s = link;
		link = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
		drop();
	}

	/** Reads logout, drop and send on stdin, for a gateway started by hand. */
	protected static void commands(Gateway gw) throws Exception {
		System.out.println("gateway: listening on 127.0.0.1:" + gw.getPort() + " (type logout, drop or send)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().equals("logout")) {
				gw.logout("logout");
			} else if (line.trim().equals("drop")) {
				gw.drop();
			} else if (line.trim().equals("send")) {
				gw.sendFile();
			}
		}
		Thread.sleep(Long.MAX_VALUE);
	}
}
