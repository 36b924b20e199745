/*
 * Constant keys for field values, each beginning with FAST_PREFIX. A class implementing both this
 * and FixFieldNames inherits two SENDINGTIME, TRADEDATE and CHANNELNO constants with different
 * values. An unqualified use of those names in such a class would then be ambiguous and would not
 * compile.
 */
package com.belberel.ce.mktdt.params;

public interface FastFieldNames {
    String FAST_PREFIX = "fast.field.";
    String SECURITYID = "fast.field.securityid";
    String SYMBOL = "fast.field.symbol";
    String TRADEDATE = "fast.field.tradedate";
    String SENDINGTIME = "fast.field.sendingtime";
    String PRECLOSEPX = "fast.field.preclosepx";
    String OPENPRICE = "fast.field.openprice";
    String TOTALVALUETRADED = "fast.field.totalvaluetraded";
    String HIGHPRICE = "fast.field.highprice";
    String LOWPRICE = "fast.field.lowprice";
    String CURRENTTRADEPRICE = "fast.field.currenttradeprice";
    String CURRENTTRADEVOLUME = "fast.field.currenttradevolume";
    String TRADEVOLUME = "fast.field.tradevolume";
    String CURRENTCLOSEPX = "fast.field.currentclosepx";
    String PERATIO1 = "fast.field.peratio1";
    String MARKETCLOSEDFLAG = "fast.field.marketclosedflag";
    String IOPV = "fast.field.iopv";
    String WAREXERCISEQTY = "fast.field.warexerciseqty";
    String MDFULLGRPMAP = "fast.field.mdfullgrpmap";
    String CHANNELNO = "fast.field.channelno";
    String SECURITYIDSOURCE = "fast.field.securityidsource";
    String STOCKNUM = "fast.field.stocknum";

}
