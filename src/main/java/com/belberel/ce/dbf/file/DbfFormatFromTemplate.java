/*
 * Builds the bytes of one DBF-style output file from an XML template, the current market data zone
 * and the market status zone. init must run first: it keeps both zones, reads the split and
 * line-break strings, and keeps the head and end elements of the template. formatFromTemplate then
 * writes the head fields, the cached per-security message bytes as the body, and the end fields,
 * taking each field value from singleFieldObject or singleFieldString. When the end section names
 * a checksum, the checksum is computed over all other output and written last.
 */
package com.belberel.ce.dbf.file;

import com.belberel.ce.app.codec.ByteData;
import com.belberel.ce.mktdt.cache.MarketStatesZone;
import com.belberel.ce.mktdt.cache.MarketZone;
import com.belberel.ce.mktdt.file.MktdtFormatFromTemplate;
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

/**
 * 写完成的模板工具类,应用模板信息无缝解析
 * 
 */
public class DbfFormatFromTemplate extends
		MktdtFormatFromTemplate {

	@Override
	public void init(MarketZone marketData,
			MarketStatesZone  statesData,Document template) {
		
		this.marketData = marketData;
		this.statesData  = statesData;
		
		Element root = template.getRootElement();
		Element	file = root.element("file");
		
		// A missing splitChar element gives an empty separator, while an element with no value
		// attribute leaves splitchar as it was.
		Element  splitEle = file.element("info").element("splitChar");
		if(splitEle != null){
			String splitStr = splitEle.attributeValue("value");
			if(splitStr != null){
				splitchar = StrBinaryTurn.BinstrToStr(splitStr);
			}
		}else{
			splitchar = "";
		}
		
		// Same rule as splitChar: when the element is absent, no line break is added.
		Element lineEle = file.element("info").element("lineBreak");
		if(lineEle != null){
			String lineBreakBin = lineEle.attributeValue("value");
			if(lineBreakBin != null){
				lineBreak = StrBinaryTurn.BinstrToStr(lineBreakBin);
			}
		}else{
			lineBreak = "";
		}
		headEle = file.element("head");
		
		endEle = file.element("end");
	}

	/**
	 * For fields whose type starts with 'B', returns the raw context attribute
	 * fix.field.<lower-case field name> of the first child. It reads from the status zone when
	 * msgType is h, and from the market zone when msgType is absent or W. Other types join the
	 * parser values of all children and format the result.
	 */
	@SuppressWarnings("unchecked")
	protected Object singleFieldObject(Element fieldnode,String encoding) throws Exception
	{
		String tagtype = fieldnode.attributeValue("type");	
		if(tagtype.charAt(0) == 'B')
		{
			Element valEle = fieldnode.elements().get(0);

			if(valEle == null) return new byte[0];
			
			Object value = new byte[0];
			String msgType = valEle.attributeValue("msgType");
			String fieldname = valEle.attributeValue("field");
			
			// Any msgType other than W or h leaves the value as the empty array.
			if (msgType != null  && !"W".equalsIgnoreCase(msgType)) {
				if ("h".equalsIgnoreCase(msgType))
					value = statesData.getContext().getAttribute(
							"fix.field." + fieldname.toLowerCase());
			}else
			{
				value = marketData.getContext().getAttribute(
						"fix.field." + fieldname.toLowerCase());
			}
			return value;
		}
		
		Iterator it = fieldnode.elementIterator();
		String value="";
		while( it.hasNext())
		{
			Element e = (Element)it.next();
			String msgType = e.attributeValue("msgType");
			
			String secondLeverVal = null;
			
			if (msgType != null  && !"W".equalsIgnoreCase(msgType)) {
				if ("h".equalsIgnoreCase(msgType))
					secondLeverVal = parser.getValuefromSecondLeverNode(e, statesData);
			} else {
				secondLeverVal = parser.getValuefromSecondLeverNode(e, marketData);
			}
			
			if(secondLeverVal!= null) value=value+secondLeverVal;
		}

		return FormatUtils.formatSingleField(fieldnode, value, encoding);
	}
	
	@SuppressWarnings("unchecked")
	public byte[] formatFromTemplate() throws Exception {
		StringBuffer checksumFragment = null;
		StringBuffer bodyBytesFragment = null;
		// Output is assembled as an ordered list of fragments; the head and body entries are empty
		// markers compared by identity, and their real bytes come from headBytes and bodyBytes.
		List<StringBuffer> mktframents = new ArrayList<StringBuffer>();
		
		String encoding = MarketFixData.getMessageEncoding(marketData.getContext());
		
		Iterator headEles = headEle.elementIterator();
		StringBuffer headFragment = new StringBuffer();
		mktframents.add(headFragment);
		ByteData headByteData = new ByteData();
		while (headEles.hasNext()) {
			Element e = (Element) headEles.next();
			String tagtype = e.attributeValue("type");	
			Object value = singleFieldObject(e, encoding);
			
			if(tagtype.charAt(0)=='B')
				headByteData.write((byte[]) value);
			else
				headByteData.write(value.toString().getBytes(encoding));
		}

		// 后面的包含了会被校验到.
		StringBuffer curFragment = new StringBuffer();
		// 二进制的字段,如 FAST 处理后的编码之后的字符串
		bodyBytesFragment = new StringBuffer();
		mktframents.add(bodyBytesFragment);
		ByteData bodyByteData = new ByteData();
			
		Map<String, TreeMap<String, ByteBuffer>> allMarketData = marketData.getMarketData();		
		for (String streamID : allMarketData.keySet())
		{
			TreeMap<String, ByteBuffer> productMsg = allMarketData.get(streamID);
			// TreeMap keys put securities in sorted ID order within each stream; array() writes
			// the whole backing array, not just the bytes from position to limit.
			for (String sercurityID: productMsg.keySet())
				bodyByteData.write(productMsg.get(sercurityID).array());
		}
				
		byte[] bodyBytes = bodyByteData.getData();
		byte[] headBytes = headByteData.getData();
		

		if (endEle != null) {
			Iterator endEles = endEle.elementIterator();
			curFragment = new StringBuffer();
			mktframents.add(curFragment);

			while (endEles.hasNext()) {
				// The separator goes between end fields and before the checksum, but not at the
				// start of the fragment that follows a checksum.
				if (curFragment.length() != 0)
					curFragment.append(splitchar);

				Element e = (Element) endEles.next();
				String attvalue = e.attributeValue("value");

				if ("checksum".equalsIgnoreCase(attvalue)) {
					checksumFragment = new StringBuffer();
					// Placeholder only: this fragment is skipped when bytes are collected, and the
					// real value is appended afterwards.
					checksumFragment.append("000"); // 正常情况
					mktframents.add(checksumFragment);

					// 下一个区域
					curFragment = new StringBuffer();
					mktframents.add(curFragment);
					continue;
				}

				curFragment.append(singleFieldString(e, encoding));
			}
		}

		if (checksumFragment != null) {
			ByteData tmpcsByteData = new ByteData();
			for(int index=0;index <mktframents.size();index++)
			{
				if(mktframents.get(index) == headFragment)
				{
					tmpcsByteData.write(headBytes);
				}else if(mktframents.get(index) == bodyBytesFragment)
				{
					tmpcsByteData.write(bodyBytes);
				}else if(mktframents.get(index) != checksumFragment)
				{	
					tmpcsByteData.write(mktframents.get(index).toString().getBytes(encoding));
				}
			}
			byte[] headBodyByte = tmpcsByteData.getData();
			
			// The sum covers the head, the body and every end fragment except the checksum one, in
			// list order.
			int checksum = generateCheckSum(headBodyByte, encoding);
			
			DecimalFormat df = new DecimalFormat("000");
			// Three zero-padded digits, so 7 becomes "007", followed by the line break; these
			// bytes end the output even if end fields came after the checksum tag.
			String checksumString = df.format(checksum) + lineBreak;
			tmpcsByteData.write(checksumString.getBytes(encoding));
			
			return tmpcsByteData.getData();
		}else
		{
			// 加上结束的换行符
			if (endEle != null) curFragment.append(lineBreak);
			
			ByteData resultByteData = new ByteData();
			Iterator<StringBuffer> keys = mktframents.iterator();
			StringBuffer msg = null;
			while (keys.hasNext())
			{
				msg = keys.next();
				if(msg == headFragment)
					resultByteData.write(headBytes);
				else if(msg == bodyBytesFragment)
					resultByteData.write(bodyBytes);
				else
					resultByteData.write(msg.toString().getBytes(encoding));	
			}
			return resultByteData.getData();
		}
	}
}
