/*
 * Looks up a repeating group of the current FAST message by the "name" attribute. It returns the
 * "field" value of the first entry that matches all attributes of the "where" child. Each where
 * attribute's text is compared with the entry's string value of the same name, so where code="A1"
 * picks the first entry whose code is "A1". When no entry matches, defaultVal is returned.
 */
package com.belberel.ce.mktdt.metastore.base;

import com.belberel.ce.mktdt.metastore.DataNodeType;
import com.belberel.ce.mktdt.metastore.StepData;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.openfast.GroupValue;
import org.openfast.Message;
import org.openfast.SequenceValue;

public class Sequence implements DataNodeType{
	@Override
	public String getValuefromNode(Element fieldnode,StepData data) throws Exception
	{
		Message message = data.getMessage();
		String seqname = fieldnode.attributeValue("name");
		String resultfield = fieldnode.attributeValue("field");
		if(seqname == null || resultfield == null)
			throw new Exception("文件模板错误,节点属性不完整："+fieldnode.toString());
		SequenceValue seq =  message.getSequence(seqname);
		if(seq == null)
			throw new Exception("文件模板与FAST模版不匹配，没有SEQUENCE："+seqname);
		GroupValue[] values = seq.getValues();
		// A sequence without values returns null before the where clause is checked, so in that
		// case the missing-where error is never raised.
		if(values == null)
			return null;
		
		Element where = fieldnode.element("where");
		if(where == null || where.attributes().size() == 0 )
		{
			throw new Exception("文件模板错误,没有where字句："+fieldnode.toString());
		}
		else
		{
			for(int i=0;i<values.length;i++)
			{
				GroupValue groupValue = values[i];
				Iterator it = where.attributeIterator();
				boolean isfound = true;
				while(it.hasNext())
				{
					Attribute attribute = (Attribute)it.next();
					String tvalue = attribute.getValue();					
					if(!tvalue.equals(groupValue.getString(attribute.getName())))
					{
						isfound = false;
						break;
					}
					
				}
				if(isfound)
				{					
					String dfVal = groupValue.getString(resultfield);
					String decimalFormat = fieldnode.attributeValue("decimalFormat");	
					// A matched entry that lacks the result field falls back to defaultVal,
					// unformatted. Otherwise the value is parsed as a BigDecimal for the
					// decimalFormat pattern.
					if(dfVal == null)
						dfVal = fieldnode.attributeValue("defaultVal");
					else if(decimalFormat != null && !"".equals(decimalFormat)){
						BigDecimal valBD = new BigDecimal(dfVal);
			    		DecimalFormat formatter = new DecimalFormat(decimalFormat);
			    		dfVal = formatter.format(valBD);	    		
			    	}
					return dfVal;
				}
			}
			return fieldnode.attributeValue("defaultVal");
		}	
		
	}
}
