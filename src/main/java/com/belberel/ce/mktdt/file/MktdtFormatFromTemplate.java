/*
 * Builds the bytes of a market-data file from a dom4j template: a head line of fields, a body made
 * of the cached binary records, and optional end fields. formatFromTemplate collects the output as
 * an ordered list of StringBuffer fragments. The body length, total record count and checksum
 * fields each get their own fragment, so their values can be filled in once the rest of the
 * content is known. The body is marked by a separate empty fragment that is replaced by the raw
 * body bytes when the output is assembled. Field values come from singleFieldString, which reads
 * the market zone or the state zone given to init.
 */
package com.belberel.ce.mktdt.file;

import com.belberel.ce.app.codec.ByteData;
import com.belberel.ce.mktdt.cache.MarketStatesZone;
import com.belberel.ce.mktdt.cache.MarketZone;
import com.belberel.ce.mktdt.metastore.TemplateNodeParser;
import com.belberel.ce.mktdt.params.MarketFixData;
import com.belberel.ce.mktdt.util.FormatUtils;
import com.belberel.ce.mktdt.util.StrBinaryTurn;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Element;

public class MktdtFormatFromTemplate {

    protected MarketZone marketData;
    protected MarketStatesZone statesData;
    /**
     * Stays the default unless the template's info/splitChar element has a value.
     */
    protected String splitchar = "|";

    protected Element headEle;
    protected Element endEle;
    protected TemplateNodeParser parser;
    /**
     * Stays the default unless the template's info/lineBreak element has a value.
     */
    protected String lineBreak = "\n";

    public MktdtFormatFromTemplate(){
        this.parser = TemplateNodeParser.getInstance();
    }

    public MktdtFormatFromTemplate(MarketZone marketData,MarketStatesZone statesData,Document template){
        this();
        init(marketData, statesData, template);
    }

    /**
     * The template must contain file/info/splitChar, because it is read without null checks.
     * Values are converted with StrBinaryTurn.BinstrToStr before use. The head element is required
     * by formatFromTemplate, while end may be absent.
     */
    public void init(MarketZone marketData,MarketStatesZone statesData,Document template){
        this.marketData = marketData;
        this.statesData = statesData;
        Element root = template.getRootElement();

        Element file = root.element("file");
        String splitStr = file.element("info").element("splitChar").attributeValue("value");
        if (splitStr != null) {
            splitchar = StrBinaryTurn.BinstrToStr(splitStr);
        }
        Element lineEle = file.element("info").element("lineBreak");
        if (null != lineEle){
        	String lineBreakBin = lineEle.attributeValue("value");
        	if (null != lineBreakBin){
        		lineBreak = StrBinaryTurn.BinstrToStr(lineBreakBin);
        	}
        }
        headEle = file.element("head");
        endEle = file.element("end");

    }

    public byte[] formatFromTemplate() throws Exception{

    	
		StringBuffer bodyLengthFragment = null;
		StringBuffer checksumFragment = null;		
		StringBuffer totNumTradeFragment = null;
		Element bodyLengthElement = null;
		Element totNumTradeElement = null;
		StringBuffer bodyBytesFragment = null;
		// Output order is the order of this list, and both the body-length and checksum steps
		// depend on it.
		List<StringBuffer> mktframents = new ArrayList<StringBuffer>();
		String encoding = MarketFixData.getMessageEncoding(marketData.getContext());
		String headLastFieldName = "";
		// 处理头域
		Iterator headEles = headEle.elementIterator();
		StringBuffer curFragment = new StringBuffer();
		mktframents.add(curFragment);
        while(headEles.hasNext()){
			// Adds a separator before each field except the first in a fragment. For the head
			// fields A, bodylength and C this gives "A|", then a placeholder, then "C", and the
			// placeholder later receives "<len>|".
			if (0 != curFragment.length()){
				curFragment.append(splitchar);
			}
            Element e = (Element) headEles.next();
			headLastFieldName= e.getName();
			String attvalue = e.attributeValue("value");
            if ("bodylength".equalsIgnoreCase(attvalue)) {
				bodyLengthFragment = new StringBuffer();
				bodyLengthElement = e;
				mktframents.add(bodyLengthFragment);
				curFragment = new StringBuffer();
				mktframents.add(curFragment);
            }else if ("totNumTradeReports".equalsIgnoreCase(attvalue)){
	           	totNumTradeFragment = new StringBuffer();
				totNumTradeElement = e;
				mktframents.add(totNumTradeFragment);
				curFragment = new StringBuffer();
				mktframents.add(curFragment);
			}else{	
				curFragment.append(singleFieldString(e,encoding));
			}
        }
		// Ends the head line in whichever fragment is current, which is empty when a placeholder
		// field came last.
		curFragment.append(lineBreak);
		// 处理体域
		bodyBytesFragment = new StringBuffer();
		mktframents.add(bodyBytesFragment);
		ByteData bodyByteData = new ByteData();
    	Map<String,TreeMap<String, ByteBuffer>> allMarketData = marketData.getMarketData();  

		int totNumTrade =0;
		
		for (String  streamID : allMarketData.keySet()) {  
			TreeMap<String, ByteBuffer> productMsg = allMarketData.get(streamID);
			// Each inner TreeMap is walked in security-id order, and every entry counts as one
			// trade report.
			for (String sercurityID : productMsg.keySet()){
				// Writes the whole backing array of each buffer, whatever its position or limit.
				bodyByteData.write(productMsg.get(sercurityID).array());
				totNumTrade++;
			}
		}
		byte[] bodyBytes = bodyByteData.getData();
		
		// 处理尾域
		if (null != endEle){
			Iterator endEles = endEle.elementIterator();
	        // End fields are joined with the same separator rules as the head fields.
	        curFragment = new StringBuffer();
			mktframents.add(curFragment);

			while (endEles.hasNext()){
				if (0 != curFragment.length()){
					curFragment.append(splitchar);
				}
				Element e = (Element) endEles.next();
				String attvalue = e.attributeValue("value");
				if ("checksum".equalsIgnoreCase(attvalue)){
					checksumFragment = new StringBuffer();
					// This placeholder is three bytes wide, the same as the final checksum, so the
					// body length counted below matches the real output; it is skipped when the
					// checksum is summed.
					checksumFragment.append("000");
					mktframents.add(checksumFragment);
					curFragment = new StringBuffer();
					mktframents.add(curFragment);
				}else{
					curFragment.append(singleFieldString(e,encoding));
				}
			}
		}

		// 处理头域中总报价数域
		if (null != totNumTradeFragment){
   			// Filled before the body length is computed, so its bytes count when this fragment
   			// follows the body-length field.
   			totNumTradeFragment.append(FormatUtils.formatSingleField(totNumTradeElement,String.valueOf(totNumTrade),encoding));
   			// The head's last field gets no trailing separator.
   			if (!"TotNumTradeReports".equalsIgnoreCase(headLastFieldName)){
				totNumTradeFragment.append(splitchar);
   			}
		}
		// 处理 头域中 体长域
		if (null != bodyLengthFragment){
			int bodylength = 0;

			int index = mktframents.indexOf(bodyLengthFragment);
			
			// Counts every fragment after the body-length field, so its own value is left out. For
			// example, a remaining head of "C\n" (2 bytes), a body of 100 bytes, an end of "E1|E2"
			// and a one-byte line break give 2+100+5+1 = 108.
			for (index++; index<mktframents.size();index++){
				if (mktframents.get(index) == bodyBytesFragment){
					bodylength += bodyBytes.length;
				}else{
					bodylength += mktframents.get(index).toString().getBytes(encoding).length;
				}
			}
			// The line break written after the end fields, or after the checksum.
			if (null != endEle){
				bodylength+= lineBreak.getBytes(encoding).length;
			}
			bodyLengthFragment.append(FormatUtils.formatSingleField(bodyLengthElement,String.valueOf(bodylength),encoding));
			if (!"BodyLength".equalsIgnoreCase(headLastFieldName)){
				bodyLengthFragment.append(splitchar);
			}
		}		
		// 处理 checksum
		if (null != checksumFragment){
			ByteData tmpcsByteData = new ByteData();
			// Sums every fragment in order except the checksum placeholder, substituting the raw
			// body bytes at the body marker.
			for (int index = 0; index < mktframents.size();index++){
				if (mktframents.get(index) == bodyBytesFragment){
					tmpcsByteData.write(bodyBytes);
				}else if (mktframents.get(index) != checksumFragment){
					tmpcsByteData.write(mktframents.get(index).toString().getBytes(encoding));
				}
			}
			byte[] headBodyByte = tmpcsByteData.getData();
			int checksum = generateCheckSum(headBodyByte,encoding);
			DecimalFormat df = new DecimalFormat("000");
			// The checksum is padded to three digits and ends the file with the line break, and
			// this path returns early, so the line break below is not added as well.
			String checksumString = new StringBuilder(String.valueOf(df.format(checksum))).append(lineBreak).toString(); 
			tmpcsByteData.write(checksumString.getBytes(encoding));
   			return tmpcsByteData.getData();
		}
		// if not have checksum
		if (null != endEle){
    		curFragment.append(lineBreak);
		}

		// get data bytes.
		ByteData resultByteData = new ByteData();
		for (StringBuffer msg : mktframents){
			if (msg == bodyBytesFragment){
				resultByteData.write(bodyBytes);
			}else{
				resultByteData.write(msg.toString().getBytes(encoding));
			}
		}
		return resultByteData.getData();

    }


    /**
     * Joins the values of the field's child nodes. A msgType of null or "W" reads the market zone,
     * "h" reads the state zone, and children with any other msgType or a null value add nothing.
     * The joined value is then formatted according to the field node.
     */
    protected String singleFieldString(Element fieldnode,String encoding) throws Exception{
        Iterator it = fieldnode.elementIterator();
        String value = "";
        while(it.hasNext()){
            Element e = (Element) it.next();
            String msgType = e.attributeValue("msgType");
            String secondLeverVal = null;

            if (msgType == null || "W".equalsIgnoreCase(msgType)){
                secondLeverVal = parser.getValuefromSecondLeverNode(e,marketData);
            }else if ("h".equalsIgnoreCase(msgType)){
                secondLeverVal = parser.getValuefromSecondLeverNode(e,statesData);
            }
            if (secondLeverVal != null){
                value += secondLeverVal;
            }
        }
       	return FormatUtils.formatSingleField(fieldnode,value,encoding);
    }


    public int generateCheckSum(byte[] headBodyByte, String encoding){
	  	int sum = 0;
		for (int i = 0; i < headBodyByte.length; i++){
			sum += (0xFF & headBodyByte[i]);
		}
	    // Sum of the unsigned byte values modulo 256; for bytes summing to 1000 the result is 232,
	    // written as "232".
	    return  sum % 256;
    }



}
