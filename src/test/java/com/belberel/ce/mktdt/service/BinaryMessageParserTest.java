/*
 * Checks that binary M101 status and M201 snapshot messages, assembled byte by byte with
 * ByteBuffer, fill the SH service's cache zones and that the market zone keeps one formatted line
 * per security. openService writes both templates to a temporary folder, records them in a
 * MarketDataRequest on params and starts an SHMessageService around a BinaryMessageParser. Each
 * message then goes through send, which stores its bytes as the context attribute "data.content"
 * and calls doService. line reads back the formatted MD002 line, so most assertions compare whole
 * fixed-width lines whose columns come from the FILE template.
 */
package com.belberel.ce.mktdt.service;

import static org.junit.Assert.*;

import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.cache.MarketStatesZone;
import com.belberel.ce.mktdt.cache.MarketZone;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastLostedMessageException;
import com.belberel.ce.mktdt.params.BasicMessageParams;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.params.MarketFixData;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.util.BinaryMsgUtil;
import com.belberel.ce.sh.app.SHMessageService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BinaryMessageParser where a caller puts a MessageParser, in the SH service: M101 and M201 messages
 * built per the parser's layout (a 30-byte head: length, type, send time, MsgSeqNum, ApplID, 2 spare
 * bytes) go through parseHeader and the service's interceptors; MarketMessageHandler formats the
 * market zone with a small file template.
 */
public class BinaryMessageParserTest {
	/** FAST template 4001 with the fields the parser sets. */
	private static final String FAST = "<templates xmlns=\"http://www.fixprotocol.org/ns/fast/td/1.1\"><template name=\"Snap\" id=\"4001\">"
			+ "<string name=\"MDStreamID\"/><string name=\"SecurityID\"/><byteVector name=\"Symbol\"/><decimal name=\"PrevClosePx\"/>"
			+ "<int64 name=\"TradeVolume\"/><int64 name=\"NumTrades\"/><decimal name=\"TotalValueTraded\" presence=\"optional\"/>"
			+ "<string name=\"TradingPhaseCode\"/><decimal name=\"PrevSetPx\" presence=\"optional\"/><int64 name=\"TotalLongPosition\" presence=\"optional\"/>"
			+ "<sequence name=\"MDFullGrp\"><string name=\"MDEntryType\"/><decimal name=\"MDEntryPx\"/><int64 name=\"MDEntrySize\" presence=\"optional\"/>"
			+ "<uInt32 name=\"MDEntryPositionNo\" presence=\"optional\"/><string name=\"MDEntryTime\"/></sequence></template></templates>";
	/** One line per security of stream MD002: id, symbol, volume, bid, traded value, phase. */
	private static final String FILE = "<template><file><info><splitChar value=\"01111100\"/></info><body streamIDVal=\"MD002\" len=\"54\">"
			+ "<SecurityID type=\"CL\" length=\"6\"><fast field=\"SecurityID\"/></SecurityID>"
			+ "<Symbol type=\"CL\" length=\"8\"><fast field=\"Symbol\" charset=\"GBK\"/></Symbol>"
			+ "<TradeVolume type=\"NR\" length=\"10\"><fast field=\"TradeVolume\"/></TradeVolume>"
			+ "<Bid type=\"NR\" length=\"8\" scale=\"3\"><sequence name=\"MDFullGrp\" field=\"MDEntryPx\"><where MDEntryType=\"0\"/></sequence></Bid>"
			+ "<Value type=\"NR\" length=\"12\" scale=\"2\"><fast field=\"TotalValueTraded\"/></Value>"
			+ "<Phase type=\"CL\" length=\"4\"><fast field=\"TradingPhaseCode\"/></Phase></body></file></template>";

	/**
	 * Encodes the 21-byte stream, security and symbol string of each snapshot entry; "MD002600000
	 * ALPHA   " is 5+6+2+8 bytes, and "平安银行" also fills the 8 symbol bytes because each of its
	 * characters is 2 GBK bytes.
	 */
	private static final Charset GBK = Charset.forName("GBK");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Carries the MarketDataRequest in and, once the service is initialised, the CacheZone that
	 * the tests read through ConfigureParams.getCacheZone.
	 */
	private final MessageParams params = new BasicMessageParams();
	private final MessageParams statParams = new BasicMessageParams();
	/**
	 * Shared across every send: it holds the message bytes being handled and the ApplSeqNum that
	 * MarketFixData.getApplSeqNum reads back.
	 */
	private final MessageContext context = new MessageContext();
	private MessageService service;

	/** The SH service (back flow, market and states handlers) with the parser, opened for the day. */
	@Before
	public void openService() throws Exception {
		File fast = tmp.newFile("fast.xml");
		Files.write(fast.toPath(), FAST.getBytes(StandardCharsets.US_ASCII));
		File file = tmp.newFile("file.xml");
		Files.write(file.toPath(), FILE.getBytes(StandardCharsets.US_ASCII));
		MarketDataRequest request = new MarketDataRequest();
		request.setMarket("SH");
		// Id "2" matches the security type byte 2 written in status and snapshot, and the key used
		// in getMarketStatesZone, getMarketZone and getTradeDate.
		request.setId("2");
		request.setEncode("GBK");
		request.setFastTemplate(fast.getPath());
		request.setFileTemplate(file.getPath());
		ConfigureParams.setMarketDataRequest(params, request);
		service = new SHMessageService(new BinaryMessageParser(), new MessageProcesser(), null);
		service.initService(context, params, statParams);
		service.startService();
	}

	@Test
	public void statusAndSnapshotFillTheZonesThatMarketMessageHandlerFormats() throws Exception {
		send(status("T111"));
		// MsgSeqNum 2, ApplSeqNum 5 and traded value 129600000, which the expected line shows as
		// 1296000.00 in the 12-wide Value column of scale 2; the bid price 1050000 becomes 10.500.
		send(snapshot(2, 5, "MD002600000  ALPHA   ", 129600000, bid("0 ", 1050000)));

		CacheZone zone = ConfigureParams.getCacheZone(params);
		MarketStatesZone states = zone.getMarketStatesZone("2");
		assertEquals("T111", states.getLastMarketStatus());
		// The 1 is the product count that status writes at its end.
		assertEquals(1, MarketFixData.getTotNoRelatedSym(states.getContext()));
		assertTrue(states.isAllProductReady());
		assertEquals(1, states.getEndFlagNum());
		assertEquals("20150512", zone.getTradeDate("2"));
		assertEquals(5, MarketFixData.getApplSeqNum(context));
		assertEquals("600000|ALPHA   |    123456|  10.500|  1296000.00|T111\n", line("600000"));
	}

	@Test
	public void indexAndBidEntryLayoutsBackFlowBySnapshotSequenceAndSessionChange() throws Exception {
		send(status("T111"));
		// An index entry (type, price) before a stock whose z1 entry is a field, not a group entry.
		byte[] index = ByteBuffer.allocate(10).put("3 ".getBytes()).putLong(300000000).array();
		// Two entries, so the count short is 2; the index has one 10-byte group entry, the stock
		// two 19-byte bid entries, and the traded value 0 leaves the Value column as twelve
		// spaces.
		send(snapshot(8, 5, "MD001000001  INDEX   ", 0, index, "MD002600000  ALPHA   ", 0, bid("z1", 1010000), bid("0 ", 1050000)));
		assertEquals("600000|ALPHA   |    123456|  10.500|            |T111\n", line("600000"));
		// The z1 entry's price 1010000 at 5 decimals is read as 10.1 into PrevSetPx rather than
		// into a bid.
		assertEquals(10.1, zone().getMessage().getDouble("PrevSetPx"), 1e-9);

		// A new session restarts MsgSeqNum: the snapshot sequence (ApplSeqNum) decides back flow.
		send(snapshot(1, 6, "MD002600000  ALPHA   ", 0, bid("0 ", 1060000)));
		assertEquals("600000|ALPHA   |    123456|  10.600|            |T111\n", line("600000"));
		try {
			// Same ApplSeqNum 6 as the accepted snapshot, so it is rejected even though MsgSeqNum
			// goes up, and the line keeps 10.600.
			send(snapshot(2, 6, "MD002600000  ALPHA   ", 0, bid("0 ", 1070000)));
			fail();
		} catch (FastLostedMessageException e) {
			assertEquals("600000|ALPHA   |    123456|  10.600|            |T111\n", line("600000"));
		}

		// Status E110 ends the session and leaves the market zone with no data.
		send(status("E110"));
		assertTrue(zone().getMarketData().isEmpty());
	}

	@Test
	public void droppedSnapshotLeavesTheRecordedSequence() throws Exception {
		send(status("T111"));
		send(snapshot(1, 7, "MD002600000  ALPHA   ", 0, bid("0 ", 1070000)));
		// ApplSeqNum 5 and then 6 both fall at or below the recorded 7; the second rejection shows
		// the first left 7 in place rather than lowering it to 5.
		for (long stale : new long[] {5, 6}) {
			try {
				send(snapshot(2, stale, "MD002600000  ALPHA   ", 0, bid("0 ", 1080000)));
				fail("ApplSeqNum " + stale);
			} catch (FastLostedMessageException e) {
			}
		}
		assertEquals("600000|ALPHA   |    123456|  10.700|            |T111\n", line("600000"));
	}

	@Test
	public void gbkNameWiderThanItsFieldIsCutToWholeCharacters() throws Exception {
		// Overwrites file.xml after openService has started the service; the assertion relies on
		// the narrower layout being picked up when the snapshot is formatted.
		Files.write(new File(tmp.getRoot(), "file.xml").toPath(), FILE.replace("<Symbol type=\"CL\" length=\"8\">", "<Symbol type=\"CL\" length=\"5\">")
				.replace("<Phase type=\"CL\" length=\"4\"><fast field=\"TradingPhaseCode\"/></Phase>",
						"<Name type=\"CR\" length=\"7\"><fast field=\"Symbol\" charset=\"GBK\"/></Name>").getBytes(StandardCharsets.US_ASCII));
		send(status("T111"));
		send(snapshot(1, 5, "MD002600000  平安银行", 0, bid("0 ", 1050000)));
		// Symbol of 5 bytes keeps two whole characters (4 bytes) and pads one space; the
		// right-aligned Name of 7 bytes keeps three characters (6 bytes) with a leading space.
		assertEquals("600000|平安 |    123456|  10.500|            | 平安银\n", line("600000"));
	}

	@Test
	public void typeIsReadAtItsOffsetFromAPositionBeyondIt() throws Exception {
		ByteBuffer b = head("M201", 1);
		// The type sits at offset 4 after the 4-byte length, while the buffer position is already
		// 30; getMessage reads it there and leaves the position unchanged.
		assertEquals("M201", new String(BinaryMsgUtil.getMessage(b, 4, 4), StandardCharsets.US_ASCII));
		assertEquals(30, b.position());
	}

	private void send(byte[] message) throws Exception {
		context.setAttribute("data.content", message);
		service.doService(context, statParams, params);
	}

	private MarketZone zone() {
		return ConfigureParams.getCacheZone(params).getMarketZone("2");
	}

	private String line(String securityID) throws Exception {
		ByteBuffer line = zone().getMarketDataByMDStreamID("MD002").get(securityID);
		// Only bytes up to the buffer's position belong to the line.
		return new String(line.array(), 0, line.position(), "GBK");
	}

	/** M101 of security type 2: mode, session status, one product. */
	private static byte[] status(String session) {
		// Mode 1, the session padded to 8 bytes and one product; the copy trims the 300-byte
		// buffer to what was written.
		ByteBuffer b = head("M101", 1).put((byte) 2).put((byte) 1).put(String.format("%-8s", session).getBytes()).putInt(1);
		return Arrays.copyOf(b.array(), b.position());
	}

	/**
	 * M201 of security type 2 (trade date 20150512, last frame "101"); per entry: stream ID with
	 * security ID and symbol (GBK), traded value, then its group entries (one entry each).
	 */
	private static byte[] snapshot(long msgSeqNum, long applSeqNum, Object... entries) {
		// Mode 1, ApplSeqNum, trade date 20150512 and the last-frame mark, then the entry count.
		ByteBuffer b = head("M201", msgSeqNum).put((byte) 2).put((byte) 1).putLong(applSeqNum).putInt(20150512).put("101".getBytes());
		int count = 0;
		for (Object o : entries) {
			// Each String starts an entry, so the number of Strings is the entry count.
			count += o instanceof String ? 1 : 0;
		}
		b.putShort((short) count);
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] instanceof String) {
				int groups = 0;
				// Starts at i+2 to skip the traded value and counts the byte arrays that follow as
				// that entry's group entries.
				for (int j = i + 2; j < entries.length && entries[j] instanceof byte[]; j++) {
					groups++;
				}
				// The ++i consumes the traded value, which must be passed as an int since it is
				// cast to Integer; the fixed longs are prev close, volume 123456 and trade count
				// 7.
				b.putShort((short) 0).put(((String) entries[i]).getBytes(GBK)).putLong(1000000).putLong(123456).putLong(7)
						.putLong((Integer) entries[++i]).put("T111    ".getBytes()).putInt(93015123).putShort((short) groups);
			} else {
				b.put((byte[]) entries[i]);
			}
		}
		return Arrays.copyOf(b.array(), b.position());
	}

	/** A bid-layout group entry: type, price (5 decimals), size 100, position 1. */
	private static byte[] bid(String type, long px) {
		// 2 type bytes + 8 price + 8 size + 1 position = 19 bytes.
		return ByteBuffer.allocate(19).put(type.getBytes()).putLong(px).putLong(100).put((byte) 1).array();
	}

	/** The parser's head: length (not read), type, send time, MsgSeqNum, ApplID, 2 spare bytes. */
	private static ByteBuffer head(String type, long seq) {
		// 4+4+8+8+4+2 = 30 bytes of head; 300 bytes is room for every message these tests build.
		return ByteBuffer.allocate(300).putInt(0).put(type.getBytes()).putLong(20150512093015123L).putLong(seq).putInt(1).putShort((short) 0);
	}
}
