/*
 * Turns cached market data for one security type into a file image and keeps writing it over a
 * single output file. init (or the two-argument constructor) loads the request's template and
 * builds a MktdtFormatFromTemplate over that type's market and state zones. open(tradeDate)
 * resolves the output path, and each later done() formats the whole image and overwrites the file
 * through one stream that stays open between calls. close() releases that stream, and the next
 * write opens it again.
 */
package com.belberel.ce.mktdt.file;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.app.HandleDate;
import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.cache.MarketStatesZone;
import com.belberel.ce.mktdt.cache.MarketZone;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.metastore.TemplateLoader;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.util.DateFormatRegexHelper;
import com.belberel.ce.mktdt.util.RegexHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.dom4j.Document;

public class EzSRMktdtWriter {

	protected MessageParams params;
	
	// for the content with file
	private FileOutputStream fos = null;
	private String outputfile;
	private String mktfilename;
	protected MktdtFormatFromTemplate mktdtFormat;


	public EzSRMktdtWriter() {
		 super();
	}

	/**
	 * Same as the no-argument constructor followed by init.
	 */
	public EzSRMktdtWriter(MessageParams params,final String securityType) throws Exception {
		 super();
		 init(params, securityType);
	}

	/**
	 * The template name is checked before any zone lookup, so a missing template fails with
	 * TemplateException and leaves mktdtFormat unset.
	 */
	public void init(MessageParams params,final String securityType) throws Exception {
		 this.params = params;
		 MarketDataRequest request = ConfigureParams.getMarketDataRequest(params);
		 CacheZone zone = ConfigureParams.getCacheZone(params);
		 String fileDBTemplate = request.getFileTemplate();
		 if (null == fileDBTemplate){
		 	throw new TemplateException("fileDBTemplate file name not be null");
		 }
		 MarketZone marketDataMap = zone.getMarketZone(securityType);
		 MarketStatesZone statusZone = zone.getMarketStatesZone(securityType);
		 Document template = TemplateLoader.getInstance(fileDBTemplate);
		 mktdtFormat = new MktdtFormatFromTemplate(marketDataMap,statusZone,template);
		 LogQ.debug(new StringBuilder("securityType=").append(securityType).append(",fileDBTemplate=").append(fileDBTemplate).toString());
	}

	/**
	 * write the output data.
	 */
	public void done() throws Exception{
		// Runs the formatter again on each call, so every write reflects the cache as it is at
		// that moment.
		write(mktdtFormat.formatFromTemplate());
	}

	private void write(byte[] result) throws Exception { // for the file output
		try {
			if (null == result)
				return;
			if (fos == null) {
				// The stream is opened only when none is held, so a stream that is already open
				// keeps writing to its first path until close() is called, even after open()
				// changes outputfile.
				fos = new FileOutputStream(outputfile,false);
			}
			// Truncating to the new length and moving to position 0 makes each write replace the
			// whole file while reusing the stream; for example, 500 old bytes followed by a
			// 300-byte result leaves a 300-byte file.
			fos.getChannel().truncate(result.length);
			fos.getChannel().position(0);
			fos.write(result);		
			fos.flush();
			// Forces the bytes to storage before the update time is recorded.
			fos.getFD().sync();
		} catch (Exception e) {
			String pathError = new StringBuilder("行情数据输出路径(").append(outputfile).append(")无法读写，请确认路径是否正确且可用").toString();
			LogQ.error(new StringBuilder(String.valueOf(ConfigureParams.getName(params))).append(" => ").append(pathError).append(",error:").append(e.getMessage()).toString());
			// recreate it			
			close();
			try {
				// Reopens the stream so the next done() has one ready; if this fails, fos stays
				// null and the next write tries to open it again.
				fos = new FileOutputStream(outputfile,false); 
			} catch (FileNotFoundException fnfe) {
				LogQ.error(new StringBuilder(String.valueOf(ConfigureParams.getName(params))).append(" => ").append("创建行情数据文件输出流错误：").append(fnfe.getMessage()).toString());
			} 
			throw e;
		} 
		// Reached only after a write that succeeded; a failed write throws from done() and records
		// nothing, and a null result returns earlier and records nothing.
		ConfigureParams.addUpdateTime(params, mktfilename);
		ConfigureParams.setTime(params, mktfilename, obtainLocalTime());
	}
	
	/**
	 * Local wall-clock time of day only, stored against the file name when a write succeeds.
	 */
	private String obtainLocalTime(){
		DateFormat df = new SimpleDateFormat("HH:mm:ss");
		return df.format(Calendar.getInstance().getTime());
	}

	/**
	 * builds the output file name for the given trade date.
	 */
	public boolean open(String tradeDate) {
		try {
			replaceOutputfile(tradeDate);
			return true;
		} catch (Exception e) {
			LogQ.error(new StringBuilder(String.valueOf(ConfigureParams.getName(params))).append(" EzSRMktdtWriter.open() generate output file error:").append(e.getMessage()).toString());
		}
		return false;
	}

	/**
	 * closes the output stream if it is open.
	 */
	public void close() {
		if (fos != null) {
			try {
				LogQ.debug(new StringBuilder("outputfile=").append(outputfile).append(" happen to close").toString());
				fos.close();
			} catch (Exception e) {
				LogQ.error(new StringBuilder(String.valueOf(ConfigureParams.getName(params))).append(" => ")
						.append(e.getMessage()).toString());
			}finally{
				fos = null;
			}
		}
	}

	public String getOutputfile() {
		return outputfile;
	}

	/**
	 * Both the directory and the file name come from the request, and the same trade date is
	 * applied to each.
	 */
	public void replaceOutputfile(String tradeDateParam) throws Exception {
		MarketDataRequest request = ConfigureParams.getMarketDataRequest(params);
		Date tradeDate = HandleDate.parserDateString(tradeDateParam);
		this.outputfile = request.getOutputFilePath();
		this.mktfilename = request.getFilename();
		if (null == outputfile || null == mktfilename){
			throw new FileMessageException("mktdt file path or name not be null");
		}
		// Makes sure joining the directory and the name puts a separator between them, so
		// "/data/out" and "mktdt.txt" give "/data/out/mktdt.txt".
		if (!outputfile.endsWith(File.separator)){
			outputfile = new StringBuilder(outputfile).append(File.separator).toString();
		}		
		RegexHelper dateFormatRegex = new DateFormatRegexHelper();
		// The name after substitution is kept in mktfilename, because write() uses it as the key
		// for the update-time records.
		mktfilename = dateFormatRegex.regexString(mktfilename, tradeDate);
		outputfile = dateFormatRegex.regexString(outputfile,tradeDate);
		outputfile = new StringBuilder(outputfile).append(mktfilename).toString();
	}
}
