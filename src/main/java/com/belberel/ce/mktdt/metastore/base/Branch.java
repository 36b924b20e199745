/*
 * Evaluates a conditional template field. Each "if" child is tried in document order, and the
 * first one whose condition holds returns the joined values of its "result" children. Condition
 * and result children are evaluated through the shared TemplateNodeParser singleton, so any node
 * type it dispatches to can appear inside them. When no "if" matches, the first child of "else" is
 * evaluated; with no else, the result is null.
 */
package com.belberel.ce.mktdt.metastore.base;

import com.belberel.ce.mktdt.metastore.DataNodeType;
import com.belberel.ce.mktdt.metastore.StepData;
import com.belberel.ce.mktdt.metastore.TemplateNodeParser;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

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
			// A missing condition element, result element or value attribute fails the whole field
			// with an exception rather than skipping this branch.
			if(conditionNode == null || resultNode == null || conditionValue == null)
				throw new Exception("文件模板错误，条件字段:"+fieldnode.toString());
			String joinedValue = null;
			
			List children = conditionNode.elements();
			for(int i=0;i<children.size();i++)
			{
				Element childNode = (Element)children.get(i);
				String childValue = TemplateNodeParser.getInstance().getValuefromSecondLeverNode(childNode, data);
				// Leading null children are skipped until a non-null value appears, so children
				// yielding null then "A" give "A", and all-null children leave the joined value
				// null.
				if(joinedValue == null)
					joinedValue = childValue;
				else
					joinedValue = joinedValue+(childValue==null?"":childValue);
			}
			
			// This matches when value equals the joined text exactly, or when value is "notEmpty"
			// and the text has non-whitespace content.
			if(conditionValue.equals(joinedValue) || ("notEmpty".equals(conditionValue) && joinedValue != null && (!"".equals(joinedValue.trim()) )))
			{
				joinedValue="";
				
				children = resultNode.elements();
				for(int i=0;i<children.size();i++)
				{					
					Element childNode = (Element)children.get(i);
					String childValue = TemplateNodeParser.getInstance().getValuefromSecondLeverNode(childNode, data);
					joinedValue = joinedValue+(childValue==null?"":childValue);						
					
				}
				return joinedValue;
			}
			else if("moreThan".equals(conditionValue) && joinedValue != null){
				String value = conditionNode.attributeValue("moreThan_val");
				if(value == null)
					throw new Exception("文件模板错误，条件字段:"+fieldnode.toString());
				// Both sides must parse as floats, or NumberFormatException ends evaluation; for
				// example, joined "12.5" with moreThan_val "10" selects this branch.
				if(Float.parseFloat(joinedValue) > Float.parseFloat(value))
				{
					joinedValue="";
					
					children = resultNode.elements();
					for(int i=0;i<children.size();i++)
					{					
						Element childNode = (Element)children.get(i);
						String childValue = TemplateNodeParser.getInstance().getValuefromSecondLeverNode(childNode, data);
						joinedValue = joinedValue+(childValue==null?"":childValue);						
						
					}
					return joinedValue;
				}		
			}
		}
		Element elseEle = fieldnode.element("else");
		if(elseEle != null)
		{
			// Only the first child of else is used, and an else with no children throws
			// IndexOutOfBoundsException.
			Element elseNode = elseEle.elements().get(0);
			return TemplateNodeParser.getInstance().getValuefromSecondLeverNode(elseNode, data);
		}
		return null;
	}

}
