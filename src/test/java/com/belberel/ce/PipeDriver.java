package com.belberel.ce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Assert;

/** Drives a pipe as the host does, for the tests. */
public class PipeDriver {
	public static final char SOH = (char) 1;

	/** One message read: head and content, or only the code of an error. */
	public static class Read {
		public int[] head;
		public byte[] content;
		public int code;
		public String text;

		public String toString() {
			return code != 0 ? code + " " + text : "type " + head[IPipe.Type] + " seq " + head[IPipe.Sequence];
		}
	}

	public static IPipe create(String className, Map<String, String> settings) throws Exception {
		IPipe pipe = PipeFactory.createPipe(className);
		pipe.init(null, null);
		for (Map.Entry<String, String> e : settings.entrySet()) {
			pipe.setProperty(e.getKey(), e.getValue());
		}
		return pipe;
	}

	/** Reads until count messages came or millis passed; error codes are kept in the list too. */
	public static List<Read> read(IPipe pipe, int count, long millis) throws InterruptedException {
		List<Read> reads = new ArrayList<Read>();
		long end = System.currentTimeMillis() + millis;
		int messages = 0;
		while (messages < count && System.currentTimeMillis() < end) {
			int[] head = new int[IPipe.HeadSize];
			byte[] content = new byte[IPipe.ContentSize];
			int code = pipe.read(head, content);
			if (code != 0) {
				Read r = new Read();
				r.code = code;
				r.text = pipe.getErrorText(code);
				reads.add(r);
			}
			if (head[IPipe.Length] == 0) {
				Thread.sleep(2);
				continue;
			}
			Read r = new Read();
			r.head = head;
			r.content = Arrays.copyOf(content, head[IPipe.Length]);
			reads.add(r);
			messages++;
		}
		return reads;
	}

	public static List<Read> messages(List<Read> reads) {
		List<Read> list = new ArrayList<Read>();
		for (Read r : reads) {
			if (r.code == 0) {
				list.add(r);
			}
		}
		return list;
	}

	public static boolean hasCode(List<Read> reads, int code) {
		for (Read r : reads) {
			if (r.code == code) {
				return true;
			}
		}
		return false;
	}

	/** Waits until done holds, at most millis, and fails if it does not. */
	public static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Assert.assertTrue(done.getAsBoolean());
	}

	/** A STEP message with body length and checksum, the fields given as "tag=value" in order. */
	public static String step(String beginString, String... fields) {
		StringBuilder body = new StringBuilder();
		for (String f : fields) {
			body.append(f).append(SOH);
		}
		String msg = beginString + SOH + "9=" + body.length() + SOH + body;
		int sum = 0;
		for (byte b : msg.getBytes()) {
			sum += b & 0xff;
		}
		return msg + String.format("10=%03d", sum % 256) + SOH;
	}
}
