package com.belberel.ce.mktdt.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.belberel.ce.fixt11.FinancialStatus;
import com.belberel.ce.fixt11.MktDataFull;

import sse.ngts.common.plugin.step.ConfigError;
import sse.ngts.common.plugin.step.STEPParser;
import sse.ngts.common.plugin.step.business.MarketStatus;
import sse.ngts.common.plugin.step.business.OrderCancelRequest;
import sse.ngts.common.plugin.step.field.MsgSeqNum;

public class StepParserFactoryTest {
	private static final String DICT = "conf/step.xml";

	/** '|' stands for SOH. */
	private static String step(String s) {
		return s.replace('|', '\u0001');
	}

	@Test
	public void shParserReadsMarketDataAndStatus() throws Exception {
		STEPParser parser = StepParserFactory.getParser("SH", DICT);
		// cached per id: a later path is ignored
		assertSame(parser, StepParserFactory.getParser("SH", "no/such.xml"));

		// as FastMessageParser hands it on: raw data cut out, the original 10= kept
		sse.ngts.common.plugin.step.business.MktDataFull w = (sse.ngts.common.plugin.step.business.MktDataFull) parser
				.parseMessage(step("8=FIXT.1.1|9=170|35=W|49=SSE|56=VDE|34=42|52=20240102-09:30:00.000|347=UTF-8"
						+ "|1180=3|1181=7|75=20240102|779=09300000|265=100|167=01|339=2|5468=3|95=120|10=123|"));
		assertEquals("SSE", w.getSenderCompID().getValue());
		assertEquals("VDE", w.getTargetCompID().getValue());
		assertEquals(42L, w.getHeader().getField(new MsgSeqNum()).getValue());
		assertEquals("20240102-09:30:00.000", w.getSendingTime().getValue());
		assertEquals("UTF-8", w.getMessageEncoding().getValue());
		assertEquals("01", w.getSecurityType().getValue());
		assertEquals(2, w.getTradSesMode().getValue());
		assertEquals("3", w.getApplID().getValue());
		assertEquals(7, w.getApplSeqNum().getValue());
		assertEquals("20240102", w.getTradeDate().getValue());
		assertEquals("09300000", w.getLastUpdateTime().getValue());
		assertEquals("100", w.getMDUpdateType().getValue());
		assertEquals(120, w.getRawDataLength().getValue());
		assertEquals(3, w.getMDCount().getValue());

		MarketStatus h = (MarketStatus) parser.parseMessage(step(
				"8=FIXT.1.1|9=90|35=h|49=SSE|56=VDE|34=43|52=20240102-09:30:01.000|167=01|339=1|336=T111|393=1500|10=045|"));
		assertEquals(43L, h.getHeader().getField(new MsgSeqNum()).getValue());
		assertNull(h.getMessageEncoding().getValue());
		assertEquals(1, h.getTradSesMode().getValue());
		assertEquals("T111", h.getTradingSessionID().getValue());
		assertEquals(1500, h.getTotNoRelatedSym().getValue());

		// any other id reads the default ./conf/step.xml, whatever path is given
		assertNotNull(StepParserFactory.getParser("XX", "no/such.xml"));
	}

	@Test
	public void szParserRetriesAfterConfigErrorAndUsesFixt11Factory() throws Exception {
		try {
			StepParserFactory.getParser("SZ", "no/such.xml");
			fail("unreadable dictionary");
		} catch (ConfigError expected) {
		}
		// the failure was not cached
		STEPParser parser = StepParserFactory.getParser("SZ", DICT);

		MktDataFull w = (MktDataFull) parser.parseMessage(
				step("8=FIXT.1.1|9=60|35=W|49=SZSE|56=VDE|34=5|52=20240102-09:30:00|10201=1010|95=0|10=200|"));
		assertTrue(w.isSetChannelNo());
		assertEquals("1010", w.getChannelNo().getValue());
		assertEquals(5L, w.getHeader().getField(new MsgSeqNum()).getValue());

		// message types are matched case-sensitively
		assertTrue(parser.parseMessage(step("8=FIXT.1.1|35=f|10201=2|10=000|")) instanceof FinancialStatus);
		assertTrue(parser.parseMessage(step("8=FIXT.1.1|35=F|10=000|")) instanceof OrderCancelRequest);
	}
}
