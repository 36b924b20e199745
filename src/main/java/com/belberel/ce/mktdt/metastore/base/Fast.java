/*
 * Reads the field of the current FAST message named by the "field" attribute. It can decode raw
 * bytes with a charset and reformat numbers through a DecimalFormat pattern.
 */
package com.belberel.ce.mktdt.metastore.base;

import com.belberel.ce.mktdt.metastore.DataNodeType;
import com.belberel.ce.mktdt.metastore.StepData;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.dom4j.Element;
import org.openfast.Message;

public class Fast implements DataNodeType{
	
	@Override
	public String getValuefromNode(Element fieldnode,StepData data) throws Exception
	{
		String fieldname = fieldnode.attributeValue("field");
		if(fieldname == null)
			throw new Exception("文件模版错误，没有field字段:"+fieldnode.toString());
		Message message = data.getMessage();	
		String dfVal = null;
		
		String charset = fieldnode.attributeValue("charset");
		// Without a charset, the message's own string conversion is used; with one, the raw bytes
		// are decoded, and absent bytes leave the value null.
		if(charset == null)
			dfVal = message.getString(fieldname);
		else
		{
			byte[] bytes = message.getBytes(fieldname);
			if(bytes != null)
				dfVal = new String(bytes,charset);
		}
		
		String decimalFormat = fieldnode.attributeValue("decimalFormat");		
		// The defaultVal fallback is returned unformatted. A present value must parse as a
		// BigDecimal, so "12.5" with pattern "0.00" gives "12.50".
		if(dfVal == null)
			dfVal = fieldnode.attributeValue("defaultVal");				
		else if(dfVal != null && decimalFormat != null && !"".equals(decimalFormat)){
			BigDecimal valBD = new BigDecimal(dfVal);
			DecimalFormat formatter = new DecimalFormat(decimalFormat);
			dfVal = formatter.format(valBD);	    		
		}
	    
		return dfVal;
	}	

}
