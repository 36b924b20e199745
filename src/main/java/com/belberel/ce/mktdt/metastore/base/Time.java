/*
 * Produces a formatted time string from either the current system time or the text of its
 * evaluated child nodes joined together. That text is parsed with the tformat pattern and
 * rewritten with the format pattern. For example, children giving "0930" and "15" with tformat
 * "HHmmss" and format "HH:mm:ss" yield "09:30:15".
 */
package com.belberel.ce.mktdt.metastore.base;

import com.belberel.ce.mktdt.metastore.DataNodeType;
import com.belberel.ce.mktdt.metastore.StepData;
import com.belberel.ce.mktdt.metastore.TemplateNodeParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.dom4j.Element;

public class Time implements DataNodeType{

	@SuppressWarnings("unchecked")
	@Override
	public String getValuefromNode(Element fieldnode, StepData data)
			throws Exception {
		String timeFormat = fieldnode.attributeValue("format");
		String timeTFormat = fieldnode.attributeValue("tformat");
		String value = fieldnode.attributeValue("value");
		String defaultVal = fieldnode.attributeValue("defaultVal");
		Iterator timenodes = fieldnode.elementIterator();
		// The sysdate path needs only format and ignores the child nodes and tformat.
		if("sysdate".equals(value))
		{
			if(timeFormat == null)
				throw new Exception("文件模板错误，没有timeFormat字段:"+fieldnode.toString());
			SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
			return sdf.format(new Date());
		}		
		
		if(timeFormat == null || timeTFormat == null)
			throw new Exception("文件模板错误，没有timeFormat和timeTFormat字段:"+fieldnode.toString());
		String timeStr = "";
		while(timenodes.hasNext())
		{
			Element timenode = (Element)timenodes.next();
			String val = TemplateNodeParser.getInstance().getValuefromSecondLeverNode(timenode, data);
			timeStr = timeStr +(val==null?"":val);
		}
		SimpleDateFormat sdf = new SimpleDateFormat(timeTFormat);
		Date dtDate = null;
		try{
			dtDate = sdf.parse(timeStr);
		}catch (ParseException e) {}
		if(dtDate !=null)
		{
			sdf = new SimpleDateFormat(timeFormat);
			return sdf.format(dtDate);
		}
		else
			return defaultVal;		
		
	}

}
