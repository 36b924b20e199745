package com.belberel.ce.dbf.service;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.app.step.ByteArrayBuffer;
import com.belberel.ce.app.step.CommonSTEP;
import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.cache.MarketStatesZone;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketFixData;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.service.FastMessageParser;

import sse.ngts.common.plugin.step.Message;
import sse.ngts.common.plugin.step.business.MktDataFull;

public class DbfFastMessageParser extends FastMessageParser {

	protected final String dbfHeadTag = "\u000115002=";
		
	@Override
	public void parseHeader(MessageContext context, MessageParams statParams,
			MessageParams params) throws TemplateException, FileMessageException,FastMessageException {
		byte[] in = (byte[]) context.getAttribute("data.content");
		// 记录参数信息到context中
		context.setAttribute("fast.params", params);
		context.setAttribute("fast.state.params", statParams);
		if(mdRequest == null) mdRequest = ConfigureParams.getMarketDataRequest(params) ;
		
		getFASTTemplate(context);
		
		int rawDataOffset = 0;
		int totNoRelatedSymOffset = 0;
		int checkSumOffset = 0;
		int dbfHeadOffset = 0;

		//  DBF 的数据格式:RawData(96) FAST raw data Tag10 
		// or  TotNoRelatedSym(393)  DBF Data Tag10
		try {
			rawDataOffset = ByteArrayBuffer.fixByteOffset(in, "\u000196=".getBytes("US-ASCII"));
			totNoRelatedSymOffset = ByteArrayBuffer.fixByteOffset(in, "\u0001393=".getBytes("US-ASCII"));
			checkSumOffset = ByteArrayBuffer.fixByteLastOffset(in, "\u000110=".getBytes("US-ASCII"));
			dbfHeadOffset = ByteArrayBuffer.fixByteLastOffset(in, dbfHeadTag.getBytes("US-ASCII"));
		} catch (Exception e) {
			throw new FastMessageException(new StringBuilder()
					.append("DbfFastMessageParser.parseHeader() ")
					.append(ConfigureParams.getName(params))
					.append(" UnSupport Charset")
					.toString());
		}
		
		if (checkSumOffset < 0)
		{
			throw new FastMessageException(new StringBuilder()
				.append("DbfFastMessageParser.parseHeader() ")
				.append(ConfigureParams.getName(params))
				.append(" STEP Data Format Incorrect").toString());
		}

		if (!checkSumIsRight(in, checkSumOffset))
		{
			throw new FastMessageException(new StringBuilder()
					.append("DbfFastMessageParser.parseHeader() ")
					.append(ConfigureParams.getName(params))
					.append(" STEP Data CheckSum Is Not Right").toString());
		}
		
		byte[] fixbyte = null;
		if (rawDataOffset>0) {
			byte[] fixbody =  ByteArrayBuffer.toByteArray(in, 0, rawDataOffset);
			byte[] fixend  =  ByteArrayBuffer.toByteArray(in, checkSumOffset, 8);
			
			fixbyte = new byte[fixbody.length+fixend.length];
			System.arraycopy(fixbody, 0, fixbyte, 0, fixbody.length);
			System.arraycopy(fixend, 0, fixbyte, fixbody.length, fixend.length);

		} else if (totNoRelatedSymOffset>0) {
			byte[] fixbody =  ByteArrayBuffer.toByteArray(in, 0, dbfHeadOffset);
			byte[] fixend  =  ByteArrayBuffer.toByteArray(in, checkSumOffset, 8);
			
			fixbyte = new byte[fixbody.length+fixend.length];
			System.arraycopy(fixbody, 0, fixbyte, 0, fixbody.length);
			System.arraycopy(fixend, 0, fixbyte, fixbody.length, fixend.length);
		}

		if (fixbyte != null && fixbyte.length>0) {
			try {
				if (totNoRelatedSymOffset>0){ 
					String fixString = new String(fixbyte);
					LogQ.debug(new StringBuilder()
                		.append(ConfigureParams.getName(params))
                		.append(" => fix : ")
						.append(fixString)
                		.toString());
					String dbfHeadLenStr = CommonSTEP.getValue(fixString, "15001=");
					int dbfHeadLen = Integer.parseInt(dbfHeadLenStr);
					// skip the 7-byte "\u000115002=" tag to reach the DBF head
					if (dbfHeadOffset < 0 || dbfHeadLen < 0 || dbfHeadLen > in.length - (dbfHeadOffset + 7)) {
						throw new FastMessageException(new StringBuilder()
								.append("DBF head length out of range: ")
								.append(dbfHeadLen)
								.toString());
					}
					byte[] dbfHeadBytes = ByteArrayBuffer.toByteArray(in,dbfHeadOffset+7,dbfHeadLen);
					
					parseMarketStatusMsg(context,fixString,dbfHeadBytes);
				} 
				else {
    				Message msg = this.parseFixMessage(context, fixbyte);

					if (msg instanceof MktDataFull) {
						setMktDataFull2Zone(context,(MktDataFull)msg);
						int fastDataLen =  MarketFixData.getRawDataLength(context);
						
						LogQ.debug(new StringBuilder()
                    		.append(ConfigureParams.getName(params))
                    		.append(" => MDCount : ")
						.append(MarketFixData.getNoSecurities(context))
                    		.toString());

						LogQ.debug(new StringBuilder()
                    		.append(ConfigureParams.getName(params))
                    		.append(" => ApplSeqNum : ")
						.append(MarketFixData.getApplSeqNum(context))
                    		.toString());

						// skip the 4-byte "\u000196=" tag to reach the FAST data
						if (fastDataLen < 0 || fastDataLen > in.length - (rawDataOffset + 4)) {
							throw new FastMessageException(new StringBuilder()
									.append("RawData length out of range: ")
									.append(fastDataLen)
									.toString());
						}
						byte[] fastbyte = ByteArrayBuffer.toByteArray(in, rawDataOffset+4, fastDataLen);
						parseFastMessage(context,fastbyte);
						context.removeAttribute("data.content");
					}
					else {
						//markdt过程还有其它类型的msg输入
						LogQ.info(new StringBuilder("\u6c92\u6709\u5904\u7406\u89e3\u6790\u540e\u7684 Message\uff1a")
							.append(msg.toString())
							.toString());
					}
				}
			} catch (Exception e) {
				throw new FastMessageException(new StringBuilder()
						.append("DbfFastMessageParser.parseHeader() ")
						.append(ConfigureParams.getName(params))
						.append(" parser fast error:")
						.append(e.getMessage())
						.toString());
			}
		}
	}
	
	protected void parseMarketStatusMsg(MessageContext context, String fixString,byte[] dbfhead) {
		MarketFixData.setMsgType(context, "h");

		String senderCompID = CommonSTEP.getValue(fixString, "49=");
		MarketFixData.setSenderCompID(context, senderCompID);

		String targetCompID = CommonSTEP.getValue(fixString, "56=");
		MarketFixData.setTargetCompID(context, targetCompID);

		long msgSeqNum = Long.parseLong(CommonSTEP.getValue(fixString, "34="));
		MarketFixData.setMsgSeqNum(context, msgSeqNum);

		String sendingTime = CommonSTEP.getValue(fixString, "52=");
		MarketFixData.setSendingTime(context, sendingTime);

		String messageEncoding = CommonSTEP.getValue(fixString, "347=");
		// 没有取到时设置为默认值
		if (messageEncoding == null)
			messageEncoding = "GBK"; 
		MarketFixData.setMessageEncoding(context, messageEncoding);


		String securityType = CommonSTEP.getValue(fixString, "167=");
		MarketFixData.setSecurityType(context, securityType);
		
		int tradSesMode = Integer.parseInt(CommonSTEP.getValue(fixString, "339="));
		MarketFixData.setTradSesMode(context, tradSesMode);

		MessageParams params = (MessageParams) context.getAttribute("fast.params");
		CacheZone zone =ConfigureParams.getCacheZone(params);
		MarketStatesZone msz = zone.getMarketStatesZone(securityType);

		// 不相同则清空 markdata 缓衰区.
		String tradingSessionID = CommonSTEP.getValue(fixString, "336=");
		if (!tradingSessionID.equals(msz.getLastMarketStatus()))
		{
			clearMarketData(zone, securityType);
			LogQ.debug(new StringBuilder()
				.append("tradingSessionID Change: tradingSessionID=")
				.append(tradingSessionID).append(",lastTradingSessionID=")
				.append(msz.getLastMarketStatus()).toString());
		}
		
		MarketFixData.setTradingSessionID(context, tradingSessionID);

		int totNoRelatedSym = Integer.parseInt(CommonSTEP.getValue(fixString, "393="));
		MarketFixData.setTotNoRelatedSym(context, totNoRelatedSym);
		
		// 最后一次处理的行情状态
		msz.setLastMarketStatus(tradingSessionID);
		msz.setContext(context);
				
		/* 这些字段是 markdt 中需要加的字段 */
		int totNoRelatedSymHead = Integer.parseInt(CommonSTEP.getValue(fixString, "15000="));
		MarketFixData.setTotNoRelatedSymHead(context, totNoRelatedSymHead);

		int dbfHeadLen = Integer.parseInt(CommonSTEP.getValue(fixString, "15001="));
		MarketFixData.setDbfHeadLen(context, dbfHeadLen);
		MarketFixData.setDbfHead(context,dbfhead);
		
		String indexFactor = CommonSTEP.getValue(fixString, "15003=");
		MarketFixData.setIndexFactor(context, indexFactor);
		
		String lastNewsTime = CommonSTEP.getValue(fixString, "15004=");
		MarketFixData.setLastNewsTime(context,lastNewsTime);
	}
    
}
