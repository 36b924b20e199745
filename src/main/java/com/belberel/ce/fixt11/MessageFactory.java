/*
 * Turns a message type code into an empty message object of the matching class for the step
 * plugin's message-factory interface. create tests the code against each literal with equals, and
 * the match is case-sensitive. Four codes (W, UA001, UA004, f) build this package's classes, and
 * the rest build library business classes. Any other code, including null, falls through to a
 * plain Message, so create never returns null.
 */
package com.belberel.ce.fixt11;

import sse.ngts.common.plugin.step.Group;
import sse.ngts.common.plugin.step.Message;
import sse.ngts.common.plugin.step.business.CloseMktDataFull;
import sse.ngts.common.plugin.step.business.DesignationReport;
import sse.ngts.common.plugin.step.business.DesignationRequest;
import sse.ngts.common.plugin.step.business.ExecutionReport;
import sse.ngts.common.plugin.step.business.Heartbeat;
import sse.ngts.common.plugin.step.business.IOI;
import sse.ngts.common.plugin.step.business.MarketDataRequest;
import sse.ngts.common.plugin.step.business.MarketStatus;
import sse.ngts.common.plugin.step.business.MktDataPrice;
import sse.ngts.common.plugin.step.business.MktDataTrade;
import sse.ngts.common.plugin.step.business.NewOrderSingle;
import sse.ngts.common.plugin.step.business.News;
import sse.ngts.common.plugin.step.business.OrderCancelReject;
import sse.ngts.common.plugin.step.business.OrderCancelRequest;
import sse.ngts.common.plugin.step.business.PartyDetailsListReport;
import sse.ngts.common.plugin.step.business.PartyDetailsListRequest;
import sse.ngts.common.plugin.step.business.Quote;
import sse.ngts.common.plugin.step.business.QuoteCancel;
import sse.ngts.common.plugin.step.business.QuoteRequest;
import sse.ngts.common.plugin.step.business.QuoteResponse;
import sse.ngts.common.plugin.step.business.QuoteStatusReport;
import sse.ngts.common.plugin.step.business.QuoteStatusSend;
import sse.ngts.common.plugin.step.business.TCPLogin;
import sse.ngts.common.plugin.step.business.TCPLogout;
import sse.ngts.common.plugin.step.business.Vote;

public class MessageFactory implements sse.ngts.common.plugin.step.MessageFactory {
	public Message create(String msgType) {
		// Every literal is distinct, so the order of these checks does not change the result. A
		// new code needs one more branch placed before the fallback.
		if ("U013".equals(msgType)) {
			return new CloseMktDataFull();
		}
		if ("U002".equals(msgType)) {
			return new DesignationReport();
		}
		if ("U001".equals(msgType)) {
			return new DesignationRequest();
		}
		if ("8".equals(msgType)) {
			return new ExecutionReport();
		}
		if ("6".equals(msgType)) {
			return new IOI();
		}
		// MktDataFull is not imported, so it resolves to this package's class, whose constructor
		// sets MsgType W.
		if ("W".equals(msgType)) {
			return new MktDataFull();
		}
		// The three codes UA001, UA004 and f must stay in step with the MSGTYPE constants of the
		// matching classes in this package.
		if ("UA001".equals(msgType)) {
			return new ChannelHeartBt();
		}
		if ("UA004".equals(msgType)) {
			return new MDChannelStatistic();
		}
		if ("f".equals(msgType)) {
			return new FinancialStatus();
		}
		if ("U010".equals(msgType)) {
			return new MktDataPrice();
		}
		if ("U011".equals(msgType)) {
			return new MktDataTrade();
		}
		if ("D".equals(msgType)) {
			return new NewOrderSingle();
		}
		if ("B".equals(msgType)) {
			return new News();
		}
		if ("9".equals(msgType)) {
			return new OrderCancelReject();
		}
		if ("F".equals(msgType)) {
			return new OrderCancelRequest();
		}
		if ("U015".equals(msgType)) {
			return new PartyDetailsListReport();
		}
		if ("U014".equals(msgType)) {
			return new PartyDetailsListRequest();
		}
		if ("S".equals(msgType)) {
			return new Quote();
		}
		if ("Z".equals(msgType)) {
			return new QuoteCancel();
		}
		if ("R".equals(msgType)) {
			return new QuoteRequest();
		}
		if ("AJ".equals(msgType)) {
			return new QuoteResponse();
		}
		if ("AI".equals(msgType)) {
			return new QuoteStatusReport();
		}
		if ("U012".equals(msgType)) {
			return new QuoteStatusSend();
		}
		if ("0".equals(msgType)) {
			return new Heartbeat();
		}
		if ("A".equals(msgType)) {
			return new TCPLogin();
		}
		if ("5".equals(msgType)) {
			return new TCPLogout();
		}
		if ("V".equals(msgType)) {
			return new MarketDataRequest();
		}
		if ("h".equals(msgType)) {
			return new MarketStatus();
		}
		if ("U004".equals(msgType)) {
			return new Vote();
		}
		// An unknown or null code gets a generic library Message instead of an exception, so
		// callers cannot rely on the returned class to detect an unsupported type.
		return new Message();
	}

	/**
	 * Returns null for every type and field id, so this factory never builds a repeating-group
	 * instance.
	 */
	public Group create(String msgType, int correspondingFieldID) {
		return null;
	}
}
