/*
 * Feeds STEPCodec byte streams and checks how it splits them into whole STEP or FIXT messages. It
 * also checks that the codec keeps an unfinished tail between calls and drops a message whose body
 * length disagrees with its checksum.
 */
package com.belberel.ce.app.codec;

import static org.junit.Assert.*;

import com.belberel.ce.PipeDriver;
import com.belberel.ce.app.step.CommonSTEP;

import java.nio.ByteBuffer;

import org.junit.Test;

public class STEPCodecTest {
	/**
	 * This reads the packet's remaining bytes, so each packet can be decoded this way only once.
	 */
	private static String decodeOne(ByteBuffer[] pckts, int i) {
		byte[] b = new byte[pckts[i].remaining()];
		pckts[i].get(b);
		return new String(b);
	}

	@Test
	public void splitsMessagesAndKeepsAnIncompleteTail() throws Exception {
		STEPCodec codec = new STEPCodec();
		codec.setFIXHeader(STEPCodec.STEP);
		String a = PipeDriver.step("8=STEP.1.0.0", "35=UA3201", "96=abc");
		String b = PipeDriver.step("8=STEP.1.0.0", "35=UA3113", "96=defgh");
		String stream = "junk" + a + b;
		// The cut falls 10 characters before the end, inside b, so the first call can finish only
		// a.
		int cut = stream.length() - 10;

		ByteBuffer[] first = codec.decode(ByteBuffer.wrap(stream.substring(0, cut).getBytes()));
		assertEquals(1, first.length);
		assertEquals(a, decodeOne(first, 0));
		assertEquals(b.length() - 10, codec.getRemaining());

		ByteBuffer[] second = codec.decode(ByteBuffer.wrap(stream.substring(cut).getBytes()));
		assertEquals(1, second.length);
		assertEquals(b, decodeOne(second, 0));
		// An empty buffer with no tail left gives null, not an empty array.
		assertNull(codec.decode(ByteBuffer.wrap(new byte[0])));
	}

	@Test
	public void dropsAMessageWhoseLengthMissesTheChecksumAndReadsFixt() throws Exception {
		STEPCodec codec = new STEPCodec();
		String good = PipeDriver.step("8=FIXT.1.1", "35=W", "96=ok");
		// 35=W plus SOH and 96=ok plus SOH make 11 bytes, so 9=13 makes the first message's
		// declared length wrong.
		String bad = good.replace("9=11", "9=13");
		ByteBuffer[] pckts = codec.decode(ByteBuffer.wrap((bad + good + good).getBytes()));
		assertNotNull(pckts);
		assertEquals(good, decodeOne(pckts, pckts.length - 1));
		assertEquals(1, pckts.length);
	}

	@Test
	public void checkSumCountsGbkBytes() throws Exception {
		String body = "35=W" + PipeDriver.SOH + "55=600000" + PipeDriver.SOH + "58=浦发银行" + PipeDriver.SOH;
		// Length and checksum are built by hand from GBK bytes, where each Chinese character takes
		// two, because PipeDriver.step counts default-charset bytes.
		String msg = "8=STEP.1.0.0" + PipeDriver.SOH + "9=" + body.getBytes("GBK").length + PipeDriver.SOH + body;
		int sum = 0;
		for (byte b : msg.getBytes("GBK")) {
			sum += b & 0xff;
		}
		assertTrue(CommonSTEP.CheckSum(msg + String.format("10=%03d", sum % 256) + PipeDriver.SOH));
	}
}
