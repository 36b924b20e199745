/*
 * Tracks, for each security type, whether a full set of market data has arrived, and counts
 * end-of-snapshot frames. For each non-empty quote message it updates the MarketStatesZone receive
 * time. When that zone holds a context, it compares the total symbol count with the last one seen,
 * clears cached data on a change if configured, sets the all-product flag once enough entries are
 * cached, and counts new update times. An MDType whose third character is 1 adds one end frame.
 */
package com.belberel.ce.mktdt.service;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.cache.MarketStatesZone;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.LostedMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketFixData;
import com.belberel.ce.mktdt.params.MessageParams;

import org.apache.log4j.Logger;

public class StatesMessageHandler extends AbstractFastMessageInterceptor
{
  private static final Logger log = Logger.getLogger(StatesMessageHandler.class);
  private static final String FULL_AMOUNT_END_FLG = "1";

  public void process(MessageContext context) throws TemplateException, FileMessageException, FastMessageException
  {
    if ((context.isEmpty()) || (!isQutoMsgType(context))) {
      return;
    }
    processStatesMessage(context);
  }

  private void processStatesMessage(MessageContext context)
    throws LostedMessageException
  {
    MessageParams params = (MessageParams)context.getAttribute("fast.params");

    CacheZone cacheZone = ConfigureParams.getCacheZone(params);
    String securityType = MarketFixData.getSecurityType(context);

    MarketStatesZone msz = cacheZone.getMarketStatesZone(securityType);
    msz.setLastReceiveTime(System.currentTimeMillis());

    MessageContext mszContext = msz.getContext();

    if (mszContext != null)
    {
      int totalNum = MarketFixData.getTotNoRelatedSym(mszContext);
      // With a total of 0, the cached market data is dropped and the type is marked complete at
      // once, with no count to wait for.
      if (totalNum == 0) {
        cacheZone.clearMarketData(securityType);
        if (!msz.isAllProductReady()) {
          cacheZone.setAllProductFlag(securityType, true);
        }
        msz.setLastTotalNum(totalNum);
      } else {
        if (context.getIsFirstMessage()) {
          msz.setLastTotalNum(totalNum);
        }
        // Example: a last total of 480 and a new total of 500 mark the type incomplete and store
        // 500; if cleanCache is set, the cached data is also cleared so that counting starts
        // again.
        if (totalNum != msz.getLastTotalNum()) {
          LogQ.debug("securityType=" + securityType + " totalnum changed,totalNum=" + totalNum + ",last=" + msz.getLastTotalNum());

          cacheZone.setAllProductFlag(securityType, false);

          msz.setLastTotalNum(totalNum);

          boolean cleanCache = ConfigureParams.getCleanCache(params);
          if (cleanCache) {
            cacheZone.clearMarketData(securityType);
          }

        }

        int receiveNum = cacheZone.getMarketZone(securityType).getTradeVolumeMapSize();

        if (!msz.isAllProductReady()) {
          LogQ.debug("securityType=" + securityType + ",hava received Num=" + receiveNum);
          LogQ.debug("securityType=" + securityType + ",totalNum=" + totalNum);

          // Readiness is judged by the size of the trade volume map; for example, 300 cached out
          // of 500 keeps waiting, while 500 or more sets the flag.
          if (receiveNum >= totalNum) {
            cacheZone.setAllProductFlag(securityType, true);
          }
        }
      }
      String lastUpdateTime = MarketFixData.getLastUpdateTime(context);

      // Only a changed update time counts, and only when the total is 0, so repeated frames with
      // the same time add nothing.
      if ((lastUpdateTime != null) && (!lastUpdateTime.equals(msz.getLastUpdateTime())))
      {
        if (totalNum == 0) {
          msz.plus1ToEndFlagNum();
        }
        msz.setLastUpdateTime(lastUpdateTime);
      }
    }

    String mdType = MarketFixData.getMDType(context);

    // The third character of MDType marks the last frame of a full snapshot
    String endFlg = mdType.substring(2, 3);

    // mdType must be non-null and at least three characters long, or substring throws; this check
    // runs even when the zone holds no context.
    if (endFlg.equals("1")) {
      LogQ.debug(ConfigureParams.getName(params) + " =>  securityType=" + securityType + ",mdType=" + mdType + ",行情的末幅");

      msz.plus1ToEndFlagNum();
    }
  }
}
