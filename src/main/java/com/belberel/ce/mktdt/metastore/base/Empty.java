/*
 * Always yields an empty string, ignoring both the node and the step data.
 */
package com.belberel.ce.mktdt.metastore.base;

import com.belberel.ce.mktdt.metastore.DataNodeType;
import com.belberel.ce.mktdt.metastore.StepData;

import org.dom4j.Element;

public class Empty implements DataNodeType{

	@Override
	public String getValuefromNode(Element node,StepData data) throws Exception {
		return "";
	}

}
