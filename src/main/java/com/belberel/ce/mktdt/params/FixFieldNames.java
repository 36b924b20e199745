/*
 * Constant keys for FIX header and body fields, each beginning with FIX_PREFIX. The prefix keeps
 * them apart from the fast.field. keys even where the short names match, as SENDINGTIME, TRADEDATE
 * and CHANNELNO do in FastFieldNames. The constants only name keys; nothing here reads or writes
 * values.
 */
package com.belberel.ce.mktdt.params;

public interface FixFieldNames {
    String FIX_PREFIX = "fix.field.";

    String MSGTYPE = "fix.field.msgtype";
    String SENDERCOMPID = "fix.field.sendercompid";
    String TARGETCOMPID = "fix.field.targetcompid";
    String MSGSEQNUM = "fix.field.msgseqnum";
    String POSSDUPFLAG = "fix.field.possdupflag";
    String POSSRESEND = "fix.field.possresend";
    String SENDINGTIME = "fix.field.sendingtime";
    String MESSAGEENCODING = "fix.field.messageencoding";
    String SECURITYTYPE = "fix.field.securitytype";
    String APPLID = "fix.field.applid";
    String APPLSEQNUM = "fix.field.applseqnum";
    String TRADEDATE = "fix.field.tradedate";
    String LASTUPDATETIME = "fix.field.lastupdatetime";
    String MDUPDATETYPE = "fix.field.mdupdatetype";
    String RAWDATALENGTH = "fix.field.rawdatalength";
    String NOSECURITIES = "fix.field.nosecurities";
    String CHECKSUM = "fix.field.checksum";
    String TRADSESMODE = "fix.field.tradsesmode";
    String TRADINGSESSIONID = "fix.field.tradingsessionid";
    String TOTNORELATEDSYM = "fix.field.totnorelatedsym";
    String CHANNELNO = "fix.field.channelno";
}
