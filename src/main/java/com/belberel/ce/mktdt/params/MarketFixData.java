package com.belberel.ce.mktdt.params;

import com.belberel.ce.mktdt.context.MessageContext;

/**
 * 用于在MessageContext中存储fix标准字段
 * 
 */
public class MarketFixData implements FixFieldNames {

	/**
	 * 获取SecurityType
	 * 
	 * Params the message context
	 * @return SecurityType
	 */
	public static String getSecurityType(MessageContext context) {
		// Every accessor in this class rejects a null context with IllegalArgumentException before
		// reading or writing; only the message text differs between them.
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		// Getter and setter pair through the literal key "fix.field.securitytype", so both must
		// change together. A non-String value under this key makes the cast throw
		// ClassCastException.
		return (String) context.getAttribute("fix.field.securitytype");
	}
	
	/**
	 * 设置SecurityType
	 * 
	 * Params the message context
	 * Params SecurityType String
	 */
	public static void setSecurityType(MessageContext context,String txt) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		// The text is stored as given; no format check is made here.
		context.setAttribute("fix.field.securitytype", txt);
	}
	
	/**
	 * 获取ApplID
	 * 
	 * Params the message context
	 * @return ApplID
	 */
	public static int getApplID(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		// The cast unboxes through Integer: a null under this key throws NullPointerException, and
		// any other boxed type, such as Long, throws ClassCastException. setApplID always stores
		// an Integer.
		return (Integer) context.getAttribute("fix.field.applid");
	}
	
	/**
	 * 设置ApplID
	 * 
	 * Params the message context
	 * Params ApplID
	 */
	public static void setApplID(MessageContext context,int number) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		// The int is autoboxed to Integer, the type getApplID casts back to; changing the
		// parameter to long would store a Long and make that getter throw.
		context.setAttribute("fix.field.applid", number);
	}
	
	/**
	 * 获取ApplSeqNum
	 * 
	 * Params the message context
	 * @return ApplSeqNum
	 */
	public static int getApplSeqNum(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		// Same Integer unboxing rule as getApplID; the value must have been written through
		// setApplSeqNum or as an Integer.
		return (Integer) context.getAttribute("fix.field.applseqnum");
	}
	
	/**
	 * 设置ApplSeqNum
	 * 
	 * Params the message context
	 * Params ApplSeqNum
	 */
	public static void setApplSeqNum(MessageContext context,int number) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		context.setAttribute("fix.field.applseqnum", number);
	}
	
	/**
	 * 获取MDUpdateType
	 * 
	 * Params the message context
	 * @return MDUpdateType
	 */
	public static String getMDType(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		// The key is "fix.field.mdupdatetype" even though the method is named getMDType; setMDType
		// writes the same key.
		return (String) context.getAttribute("fix.field.mdupdatetype");
	}
	
	/**
	 * 设置MDUpdateType
	 * 
	 * Params the message context
	 * Params MDUpdateType
	 */
	public static void setMDType(MessageContext context,String txt) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		context.setAttribute("fix.field.mdupdatetype", txt);
	}
	
	/**
	 * 获取RawDataLength
	 * 
	 * Params the message context
	 * @return RawDataLength
	 */
	public static int getRawDataLength(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		// Same Integer unboxing rule: a null or non-Integer value under this key throws instead of
		// returning 0.
		return (Integer) context.getAttribute("fix.field.rawdatalength");
	}
	
	/**
	 * 设置RawDataLength
	 * 
	 * Params the message context
	 * Params RawDataLength
	 */
	public static void setRawDataLength(MessageContext context,int number) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		context.setAttribute("fix.field.rawdatalength", number);
	}
	
	/**
	 * 获取NoSecurities
	 * 
	 * Params the message context
	 * @return NoSecurities
	 */
	public static int getNoSecurities(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		// Same Integer unboxing rule; there is no default, so a null count throws rather than
		// reading as 0.
		return (Integer) context.getAttribute("fix.field.nosecurities");
	}
	
	/**
	 * 设置NoSecurities
	 * 
	 * Params the message context
	 * Params NoSecurities
	 */
	public static void setNoSecurities(MessageContext context,int number) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		context.setAttribute("fix.field.nosecurities", number);
	}
	
	/**
	 * 获取msgtype
	 * 
	 * Params the message context
	 * @return msgtype
	 */
	public static String getMsgType(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		// A non-String value under this key makes the cast throw ClassCastException; a stored null
		// comes back as null.
		return (String) context.getAttribute("fix.field.msgtype");
	}
	
	/**
	 * 设置msgtype
	 * 
	 * Params the message context
	 * Params msgtype
	 */
	public static void setMsgType(MessageContext context,String msgType) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.msgtype", msgType);
	}
	
	/**
	 * 获取CheckSum
	 * 
	 * Params the message context
	 * @return CheckSum
	 */
	public static String getCheckSum(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		return (String) context.getAttribute("fix.field.checksum");
	}
	
	/**
	 * 设置CheckSum
	 * 
	 * Params the message context
	 * Params CheckSum
	 */
	public static void setCheckSum(MessageContext context,String checkSum) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.checksum", checkSum);
	}

	/**
	 * 获取 sendcompid(发送方)
	 * 
	 * Params the message context
	 * @return SendCompID
	 */
	public static String getSenderCompID(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		return (String) context.getAttribute("fix.field.sendercompid");
	}
	
	/**
	 * 设置 sendcompid(发送方)
	 * 
	 * Params the message context
	 * Params SendCompID
	 */
	public static void setSenderCompID(MessageContext context,String senderCompID) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.sendercompid", senderCompID);
	}
	
	/**
	 * 获取 TargerCompID(接收方)
	 * 
	 * Params the message context
	 * @return TargetCompID
	 */
	public static String getTargetCompID(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		return (String) context.getAttribute("fix.field.targetcompid");
	}

	/**
	 * 设置 TargerCompID(接收方)
	 * 
	 * Params the message context
	 * Params TargetCompID
	 */
	public static void setTargetCompID(MessageContext context,String targetCompID) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.targetcompid", targetCompID);
	}
	
	/**
	 * 设置msgSeqNum
	 * 
	 * Params the message context
	 * Params msgSeqNum
	 */				
	public static void setMsgSeqNum(MessageContext context,long msgSeqNum) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		// The long is boxed to Long, the only type getMsgSeqNum accepts; an Integer written under
		// this key, even a small one like 5, makes that getter throw ClassCastException.
		context.setAttribute("fix.field.msgseqnum", msgSeqNum);
	}
	
	/**
	 * 获取MsgSeqNum
	 * 
	 * Params the message context
	 * @return MsgSeqNum 
	 */
	public static long getMsgSeqNum(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		// Casts to Long, not Number, so the value must have been stored as a long.
		return (Long) context.getAttribute("fix.field.msgseqnum");
	}      

	/**
	 * 获取SendingTime
	 * 
	 * Params the message context
	 * @return SendingTime 
	 */
	public static String getSendingTime(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		return (String) context.getAttribute("fix.field.sendingtime");
	}
	
	/**
	 * 设置 SendingTime
	 * 
	 * Params the message context
	 * Params SendingTime
	 */
	public static void setSendingTime(MessageContext context,String time) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		// Stored as the caller's string; no time format is checked, so getSendingTime returns
		// exactly this text.
		context.setAttribute("fix.field.sendingtime", time);
	}
	
	/**
	 * 获取MessageEncoding
	 * 
	 * Params the message context
	 * @return MessageEncoding 
	 */
	public static String getMessageEncoding(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		return (String) context.getAttribute("fix.field.messageencoding");
	}
	
	/**
	 * 设置 MessageEncoding
	 * 
	 * Params the message context
	 * Params MessageEncoding
	 */
	public static void setMessageEncoding(MessageContext context,String coding) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.messageencoding", coding);
	}
	
	/**
	 * 获取TradSesMode
	 * 
	 * Params the message context
	 * @return TradSesMode 
	 */
	public static int getTradSesMode(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		// Same Integer unboxing rule as the other int getters.
		return (Integer) context.getAttribute("fix.field.tradsesmode");
	}
	
	/**
	 *  设置TradSesMode 
	 * 
	 * Params the message context
	 * Params TradSesMode
	 */
	public static void setTradSesMode(MessageContext context,int mode) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		// Boxed to Integer to match the cast in getTradSesMode.
		context.setAttribute("fix.field.tradsesmode", mode);
	}
	
	/**
	 * 获取TradeDate（交易日）
	 * 
	 * Params the message context
	 * @return TradeDate
	 */
	public static String getTradeDate(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		return (String) context.getAttribute("fix.field.tradedate");
	}
	
	/**
	 * 设置  TradeDate(交易日)
	 * 
	 * Params the message context
	 * Params TradeDate
	 */
	public static void setTradeDate(MessageContext context,String tradeDate) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		// Stored as given; the trade date format is not checked here.
		context.setAttribute("fix.field.tradedate", tradeDate);
	}
	
	/**
	 * 获取LastUpdateTime
	 * 
	 * Params the message context
	 * @return LastUpdateTime
	 */
	public static String getLastUpdateTime(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		return (String) context.getAttribute("fix.field.lastupdatetime");
	}
	
	/**
	 * 设置  LastUpdateTime
	 * 
	 * Params the message context
	 * Params LastUpdateTime
	 */
	public static void setLastUpdateTime(MessageContext context,String time) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.lastupdatetime", time);
	}
	
	/**
	 * 获取tradingSessionID
	 * 
	 * Params the message context
	 * @return tradingSessionID
	 */
	public static String getTradingSessionID(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		return (String) context.getAttribute("fix.field.tradingsessionid");
	}
	
	/**
	 * 设置  tradingSessionID
	 * 
	 * Params the message context
	 * Params tradingSessionID
	 */
	public static void setTradingSessionID(MessageContext context,String sessionID) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.tradingsessionid", sessionID);
	}
	
	/**
	 * 获取totNoRelatedSym
	 * 
	 * Params the message context
	 * @return totNoRelatedSym
	 */
	public static int getTotNoRelatedSym(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		// Same Integer unboxing rule; setTotNoRelatedSym is the matching writer.
		return (Integer) context.getAttribute("fix.field.totnorelatedsym");
	}
	
	/**
	 * 设置  totNoRelatedSym
	 * 
	 * Params the message context
	 * Params totNoRelatedSym
	 */
	public static void setTotNoRelatedSym(MessageContext context,int totNoRelatedSym) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.totnorelatedsym", totNoRelatedSym);
	}
	
	/**
	 * 获取PossDupFlag
	 * 
	 * Params the message context
	 * @return PossDupFlag
	 */
	public static String getPossDupFlag(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		// Returned as the stored String; this class does not convert it to a boolean.
		return (String) context.getAttribute("fix.field.possdupflag");
	}
	
	/**
	 * 设置  PossDupFlag
	 * 
	 * Params the message context
	 * Params PossDupFlag
	 */
	public static void setPossDupFlag(MessageContext context,String possDupFlag) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.possdupflag", possDupFlag);
	}
	
	/**
	 * 获取PossResend
	 * 
	 * Params the message context
	 * @return PossResend
	 */
	public static String getPossResend(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		return (String) context.getAttribute("fix.field.possresend");
	}
	
	/**
	 * 设置  PossResend
	 * 
	 * Params the message context
	 * Params PossResend
	 */
	public static void setPossResend(MessageContext context,String possResend) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.possresend", possResend);
	}
	
	/**
	 * 获取market ChannelNO
	 * 
	 * Params the message context
	 * @return channelNO
	 */
	public static short getChannnelNO(MessageContext context) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		// The cast needs a Short: setChannelNO boxes its short argument to one, but an int literal
		// such as 3 stored under this key is an Integer and makes this throw ClassCastException.
		return (Short) context.getAttribute("fix.field.channelno");
	}
	/**
	 * 设置  market ChannelNO
	 * 
	 * Params the message context
	 * Params channelNO
	 */
	public static void setChannelNO(MessageContext context,short channelNO) {
		if(null == context){
			throw new IllegalArgumentException("MessageContext Params not be null");
		}
		// The short parameter is what makes the stored value a Short; widening it to int would
		// break getChannnelNO.
		context.setAttribute("fix.field.channelno", channelNO);
	}

	/**
	 * 设置  totNoRelatedSymHead(DBF头记录数)
	 * 
	 * Params the message context
	 * Params totNoRelatedSymHead
	 */
	public static void setTotNoRelatedSymHead(MessageContext context,int totNoRelatedSymHead) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.totnorelatedsymhead", totNoRelatedSymHead);
	}
	
	/**
	 * 设置  dbfHeadLen(DBF头长度)
	 * 
	 * Params the message context
	 * Params dbfHeadLen
	 */
	public static void setDbfHeadLen(MessageContext context,int dbfHeadLen) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.dbfheadlen", dbfHeadLen);
	}
	
	/**
	 * 设置  dbfHead(DBF头字节)
	 * 
	 * Params the message context
	 * Params dbfHead
	 */
	public static void setDbfHead(MessageContext context,byte[] dbfHead) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.dbfhead", dbfHead);
	}
	
	/**
	 * 设置  indexFactor
	 * 
	 * Params the message context
	 * Params indexFactor
	 */
	public static void setIndexFactor(MessageContext context,String indexFactor) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.indexfactor", indexFactor);
	}
	
	/**
	 * 设置  lastNewsTime
	 * 
	 * Params the message context
	 * Params lastNewsTime
	 */
	public static void setLastNewsTime(MessageContext context,String lastNewsTime) {
		if(null == context){
			throw new IllegalArgumentException("Messaege Params not be null");
		}
		context.setAttribute("fix.field.lastnewstime", lastNewsTime);
	}
	
}
