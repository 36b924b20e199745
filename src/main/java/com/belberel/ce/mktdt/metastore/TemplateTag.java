/*
 * Holds the string constants for element names, attribute names and fixed values in the XML output
 * templates, so parsers and writers compare against one shared spelling. TemplateNodeParser keys
 * its node handlers by EMPTY, CONSTANT, FAST, STEP, SEQUENCE, BRANCH, TIME and MERGE, so those
 * values must equal the template element names exactly, case included; an element spelled
 * differently is rejected there as an unknown node type.
 */
package com.belberel.ce.mktdt.metastore;

/**
 * 模板标签
 *
 */
public class TemplateTag {

	/** 文件的根节点 */
	public static final String FILE = "file";

	public static final String DB = "database";

	public static final String INFO = "info";
	/** 文件的头模板节点 */
	public static final String HEAD = "head";

	/** 文件的正文节点 */
	public static final String BODY = "body";

	/** 文件的尾模板节点 */
	public static final String END = "end";

	/** 正文开头添加分割符 */
	public static final String SPLIT_CHAR = "splitChar";

	/** 常量模板节点 */
	public static final String CONSTANT = "constant";

	/** 数据为空时的模板节点 */
	public static final String EMPTY = "empty";

	/** 步骤模板节点 */
	public static final String STEP = "step";

	/********************* Fast 信息 *********************************/
	/** FAST数据模板节点 */
	public static final String FAST = "fast";

	/** FAST专用 顺序关系模板节点 */
	public static final String SEQUENCE = "sequence";

	/** FAST专用 当前时间标签 */
	public static final String TIME = "time";

	/** FAST专用 合并模板节点 */
	public static final String MERGE = "merge";

	/** 步骤模板中的筛选条件 */
	public static final String WHERE = "where";

	/** 分支模板节点，用于简单的逻辑判断 */
	public static final String BRANCH = "branch";

	/** 分支模板节点中的if判断 */
	public static final String IF = "if";

	/** 分支模板节点中的else */
	public static final String ELSE = "else";

	/** if分支的比较条件 */
	public static final String CONDITION = "condition";

	/** if分支所作的映射模板 */
	public static final String RESULT = "result";

	/** if条件 */
	public static final String NOT_EMPTY = "notEmpty";

	/** if条件节点中的大于 */
	public static final String MORE_THAN = "moreThan";

	/** 文件体长度 */
	public static final String BODYLENGTH = "bodylength";

	/** 此次交换的信息数量 */
	public static final String TOTNUM_TRADE_REPORTS = "totNumTradeReports";

	/** 校验和 */
	public static final String CHECKSUM = "checksum";

	/**
	 * These values are in mixed case ("MDEntries", "NoMDEntries", "streamIDVal") and must be
	 * written the same way wherever they are matched.
	 */
	public static final String MDENTRIES = "MDEntries";

	public static final String NO_MDENTRIES = "NoMDEntries";

	public static final String STREAMID_VAL = "streamIDVal";

	public static final String TYPE = "type";

	/** string型右对齐补0 */
	public final static String STRING_RIGHTSIDE = "CR";

	/** string型左对齐不补 */
	public final static String STRING_LEFTSIDE = "CL";

	/** number型右对齐补0 */
	public final static String NUMBER_RIGHTSIDE = "NR";

	/** number型左对齐不补 */
	public final static String NUMBER_LEFTSIDE = "NL";

	/** 长度 */
	public final static String LENGTH = "length";

	/** number精度 */
	public static final String SCALE = "scale";
	
	/** 名称 */
	public static final String NAME = "name";

	public static final String FIELD = "field";

	public static final String VALUE = "value";

	public static final String MORETHAN_VAL = "moreThan_val";

	public static final String MERGE_CHAR = "mergeChar";
	
    public static final String MSG_TYPE_TAG = "msgType";
    
    public static final String MARKET_MSG_TYPE = "W";
    
    public static final String STATUS_MSG_TYPE = "h";
        
    /** 默认格式化格式 */
	public static final String FORMAT = "format";
	
	public static final String TEMP_FORMAT = "tformat";
	
	/**系统日期*/
	public static final String SYSDATE ="sysdate";
	
	/**转化数据*/
	public static final String MDTEXT ="Mdtext";
	
	/**广播数据类型*/
	public static final String BCASTTYPE = "Bcasttype";
	
	
	/**数据标识*/
	public static final String SETID = "Setid";
	
	/**行情更新时间*/
	public static final String MDTIME = "MDTime";
	
	/**模板对应的域原标识*/
	public static final String TAG = "tag";

	/**模板执行产生的值的格式*/
	public static final String DECIMAL_FORMAT = "decimalFormat";
	
	/**默认值*/
	public static final String DEFAULT_VALUE = "defaultVal";
}
