/*
 * Handler contract: turns one template node plus step data into text.
 */
package com.belberel.ce.mktdt.metastore;

import org.dom4j.Element;

public interface DataNodeType {

    public String getValuefromNode(Element fieldnode,StepData data) throws Exception;
}
