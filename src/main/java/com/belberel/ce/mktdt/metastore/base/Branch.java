package com.belberel.ce.mktdt.metastore.base;

import com.belberel.ce.mktdt.metastore.DataNodeType;
import com.belberel.ce.mktdt.metastore.StepData;
import com.belberel.ce.mktdt.metastore.TemplateNodeParser;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Returns the result of the first "if" whose condition matches, else the value of the first child
 * of "else", else null.
 */
public class Branch implements DataNodeType{
	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public String getValuefromNode(Element fieldnode,StepData data) throws Exception
	{
		Iterator itcond = fieldnode.elementIterator("if");
		while(itcond.hasNext())
		{
			Element ifNode = (Element)itcond.next();
			Element conditionNode = ifNode.element("condition");
			Element resultNode = ifNode.element("result");			
			String conditionValue = conditionNode == null ? null : conditionNode.attributeValue("value");
			if(conditionNode == null || resultNode == null || conditionValue == null)
				throw new Exception("文件模板错误，条件字段:"+fieldnode.toString());
			String tmpStr = null;
			
			List tmpList = conditionNode.elements();
			// Condition child values are joined in order. A null first value stays null, while
			// later nulls count as empty, so "A", null, "B" gives "AB".
			for(int i=0;i<tmpList.size();i++)
			{
				Element tmpNode = (Element)tmpList.get(i);
				String temVal = TemplateNodeParser.getInstance().getValuefromSecondLeverNode(tmpNode, data);
				if(tmpStr == null)
					tmpStr = temVal;
				else
					tmpStr = tmpStr+(temVal==null?"":temVal);
			}
			
			// An exact match on the condition value wins. "notEmpty" needs a joined value that is
			// non-null and not blank after trimming.
			if(conditionValue.equals(tmpStr) || ("notEmpty".equals(conditionValue) && tmpStr != null && (!"".equals(tmpStr.trim()) )))
			{
				tmpStr="";
				
				tmpList = resultNode.elements();
				for(int i=0;i<tmpList.size();i++)
				{					
					Element tmpNode = (Element)tmpList.get(i);
					String temVal = TemplateNodeParser.getInstance().getValuefromSecondLeverNode(tmpNode, data);
					tmpStr = tmpStr+(temVal==null?"":temVal);						
					
				}
				return tmpStr;
			}
			else if("moreThan".equals(conditionValue) && tmpStr != null){
				String value = conditionNode.attributeValue("moreThan_val");
				if(value == null)
					throw new Exception("文件模板错误，条件字段:"+fieldnode.toString());
				if(Float.parseFloat(tmpStr) > Float.parseFloat(value))
				{
					tmpStr="";
					
					tmpList = resultNode.elements();
					for(int i=0;i<tmpList.size();i++)
					{					
						Element tmpNode = (Element)tmpList.get(i);
						String temVal = TemplateNodeParser.getInstance().getValuefromSecondLeverNode(tmpNode, data);
						tmpStr = tmpStr+(temVal==null?"":temVal);						
						
					}
					return tmpStr;
				}		
			}
		}
		Element elseEle = fieldnode.element("else");
		if(elseEle != null)
		{
			// Only the first child of "else" is evaluated.
			Element tempNode = elseEle.elements().get(0);
			return TemplateNodeParser.getInstance().getValuefromSecondLeverNode(tempNode, data);
		}
		return null;
	}

}
