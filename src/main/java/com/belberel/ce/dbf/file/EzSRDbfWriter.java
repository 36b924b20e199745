/*
 * Prepares the DBF formatter for one security type. It reads the request and cache zone from the
 * parameters, picks that type's market and status zones, loads the XML template named by the
 * request, and hands all three to a new DbfFormatFromTemplate. A missing template name stops with
 * TemplateException before any zone is looked up.
 */
package com.belberel.ce.dbf.file;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.cache.MarketStatesZone;
import com.belberel.ce.mktdt.cache.MarketZone;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.file.EzSRMktdtWriter;
import com.belberel.ce.mktdt.metastore.TemplateLoader;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.params.MessageParams;

import org.dom4j.Document;

/**
 * 行情数据写文件．
 */
public class EzSRDbfWriter extends EzSRMktdtWriter
{
		
	@Override
	public void init(MessageParams params, String securityType)	
			throws Exception {
		this.params = params;

		MarketDataRequest request = ConfigureParams.getMarketDataRequest(params);
		CacheZone zone = ConfigureParams.getCacheZone(params);

		String fileDBTemplate = request.getFileTemplate();
		
		if (fileDBTemplate==null) throw new TemplateException("fileDBTemplate file name not be null");
		
		MarketZone marketDataMap =zone.getMarketZone(securityType);
		MarketStatesZone statusZone = zone.getMarketStatesZone(securityType);
		
		Document template = TemplateLoader.getInstance(fileDBTemplate);
 
		mktdtFormat = new DbfFormatFromTemplate();
		// The formatter must be initialised here, because formatFromTemplate reads the head and
		// end elements that init stores.
		mktdtFormat.init(marketDataMap, statusZone, template);
		LogQ.debug(new StringBuilder()
			.append("securityType=")
			.append(securityType)
			.append(",fileDBTemplate=")
			.append(fileDBTemplate)
			.toString());
	}

	
}
