/*
 * Joins the values of all child nodes, each evaluated through TemplateNodeParser. Between the
 * values it puts a separator that StrBinaryTurn.BinstrToChar derives from the mergeChar attribute;
 * without mergeChar the values are joined directly.
 */
package com.belberel.ce.mktdt.metastore.base;

import com.belberel.ce.mktdt.metastore.DataNodeType;
import com.belberel.ce.mktdt.metastore.StepData;
import com.belberel.ce.mktdt.metastore.TemplateNodeParser;
import com.belberel.ce.mktdt.util.StrBinaryTurn;

import java.util.Iterator;

import org.dom4j.Element;

public class Merge implements DataNodeType {

	@SuppressWarnings("unchecked")
	@Override
	public String getValuefromNode(Element fieldnode, StepData data) throws Exception {		
		String mergeChar = fieldnode.attributeValue("mergeChar");
		Iterator secondNodes = fieldnode.elementIterator();
		if(mergeChar == null)
		{
			mergeChar="";
		}else		{
			mergeChar = StrBinaryTurn.BinstrToChar(mergeChar)+"";
		}
		String merged = "";
		if(secondNodes.hasNext())
		{
			Element node = (Element)secondNodes.next();
			merged = TemplateNodeParser.getInstance().getValuefromSecondLeverNode(node, data);
		}
		
		while(secondNodes.hasNext())
		{
			Element node = (Element)secondNodes.next();					
			String val = TemplateNodeParser.getInstance().getValuefromSecondLeverNode(node, data);
			// Null values become empty text, so children "A", null and "C" with no mergeChar give
			// "AC". A lone null child returns null, and no children return "".
			merged = (merged==null?"":merged)+mergeChar+(val==null?"":val);
		}
		
		return merged;
		
	}

}
