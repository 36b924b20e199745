/*
 * Returns the node's "value" attribute verbatim and ignores the step data, so a node without that
 * attribute yields null.
 */
package com.belberel.ce.mktdt.metastore.base;

import com.belberel.ce.mktdt.metastore.DataNodeType;
import com.belberel.ce.mktdt.metastore.StepData;

import org.dom4j.Element;

public class Constant implements DataNodeType  {

	@Override
	public String getValuefromNode(Element fieldnode,StepData data) throws Exception {
		return fieldnode.attributeValue("value");
	}
}
