/*
 * Initialises the DBF writer from the message parameters and the shared write lock, then builds an
 * EzSRDbfWriter keyed by the request id; a failure there is logged, not thrown.
 */
package com.belberel.ce.dbf.file;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.mktdt.file.MktdtWrite;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MessageParams;

/**
 * DBF file writer.
 */
public class DbfWrite extends MktdtWrite
{
	
	@Override
	public void init(MessageParams params, Object writelock)
	{
		this.params = params;
		this.writelock = writelock;
		this.cacheZone = ConfigureParams.getCacheZone(params);
		this.request = ConfigureParams.getMarketDataRequest(params);
		
		try {
			 writer = new EzSRDbfWriter();
			 writer.init(params, request.getId());
		}
		catch (Exception e) {
			LogQ.error(new StringBuilder("EzSRDbfWriter.ctor() error:").append(e.getMessage()).toString());
		}

	}
}
