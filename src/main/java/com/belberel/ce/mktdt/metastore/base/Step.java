/*
 * Returns a value stored in the step context under "fix.field." plus the lowercased "field"
 * attribute, so field "Price" reads "fix.field.price".
 */
package com.belberel.ce.mktdt.metastore.base;

import com.belberel.ce.mktdt.metastore.DataNodeType;
import com.belberel.ce.mktdt.metastore.StepData;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.dom4j.Element;

public class Step implements DataNodeType{

	@Override
	public String getValuefromNode(Element fieldnode,StepData data) throws Exception 
	{
		String fieldname = fieldnode.attributeValue("field");
		if(fieldname == null)
			throw new Exception("文件模板错误，没有field字段:"+fieldnode.toString());
		Object dfVal = data.getContext().getAttribute("fix."+"field."+fieldname.toLowerCase());
		String decimalFormat = fieldnode.attributeValue("decimalFormat");
		String result = null;
		// Absent values give defaultVal. When decimalFormat is set, present values are formatted
		// from a BigDecimal of their toString; otherwise they are converted with String.valueOf.
		if(dfVal == null )
			result = fieldnode.attributeValue("defaultVal");
		else
		{
			if(decimalFormat != null && !"".equals(decimalFormat)){
				BigDecimal valBD = new BigDecimal(dfVal.toString());
	    		DecimalFormat formatter = new DecimalFormat(decimalFormat);
	    		result = formatter.format(valBD);		    		
	    	}else
	    		result = String.valueOf(dfVal); 
		}
		return result;
	}

}
