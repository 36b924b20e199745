/*
 * Dispatches each template child element to a handler chosen by the element's name and returns the
 * text value that handler computes from step data. Handlers are created once in the private
 * constructor and reused for every node, and the parser itself is a lazily created single
 * instance.
 */
package com.belberel.ce.mktdt.metastore;

import com.belberel.ce.mktdt.metastore.base.Branch;
import com.belberel.ce.mktdt.metastore.base.Constant;
import com.belberel.ce.mktdt.metastore.base.Empty;
import com.belberel.ce.mktdt.metastore.base.Fast;
import com.belberel.ce.mktdt.metastore.base.Merge;
import com.belberel.ce.mktdt.metastore.base.Sequence;
import com.belberel.ce.mktdt.metastore.base.Step;
import com.belberel.ce.mktdt.metastore.base.Time;

import java.util.HashMap;

import org.dom4j.Element;

/**
 * 模板节点解析器
 *
 */
public class TemplateNodeParser {


    private static TemplateNodeParser parser = null;
    
    private HashMap<String,DataNodeType> dataNodeParsers = new HashMap<String,DataNodeType>();
    
    private TemplateNodeParser( ) {
    	// Registers eight handlers; adding a node type needs a handler class and a line here,
    	// keyed by the matching TemplateTag constant.
    	dataNodeParsers.put(TemplateTag.EMPTY, new Empty());
    	dataNodeParsers.put(TemplateTag.CONSTANT, new Constant());
    	dataNodeParsers.put(TemplateTag.FAST,new Fast());
    	dataNodeParsers.put(TemplateTag.STEP, new Step());
    	dataNodeParsers.put(TemplateTag.SEQUENCE, new Sequence());
    	dataNodeParsers.put(TemplateTag.BRANCH,new Branch());
    	dataNodeParsers.put(TemplateTag.TIME,new Time());
    	dataNodeParsers.put(TemplateTag.MERGE,new Merge());
    }


    /**
     * 获得模板节点解析器的实例,如果没有则先创建
     * @return: 节点解析器实例
     */
    public static TemplateNodeParser getInstance() {
        if (parser == null) {

            parser = new TemplateNodeParser();
        }
        return parser;
    }

    /**
     * 返回模板第二层节点中取出的值
     * @return
     * @throws Exception
     */
    public String getValuefromSecondLeverNode(Element fieldnode,StepData data) throws Exception {
    	String nameString = fieldnode.getName();
    	DataNodeType dnt = dataNodeParsers.get(nameString);
    	// Unknown names raise an exception naming the node rather than returning an empty value.
    	if(dnt == null){
    		throw new Exception(new StringBuilder("\u4e0d\u80fd\u8bc6\u522b\u7684\u8282\u70b9\u7c7b\u578b\uff1a").append(fieldnode.toString()).toString());
    	}
    	return dnt.getValuefromNode(fieldnode,data);
    }

}
