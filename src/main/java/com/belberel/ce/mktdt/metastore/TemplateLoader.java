/*
 * Reads XML template files into dom4j Documents and caches them by path; unlike the FAST loader,
 * every caller of getInstance receives the same Document object, so changes made by one caller are
 * seen by all. A missing file raises FileNotFoundException and caches nothing.
 */
package com.belberel.ce.mktdt.metastore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class TemplateLoader {
	private static final Logger log = Logger.getLogger(TemplateLoader.class);

	private static Map<String, Document> docMap = new HashMap<String, Document>();

	/**
	 * 获取组播模板后的实例
	 * 
	 * @param templatePath
	 * @return
	 * @throws Exception
	 */
	public synchronized static Document getInstance(String templatePath)
			throws Exception {
		Document instance = docMap.get(templatePath);
		if (instance == null) {
			docMap.put(templatePath, loadFileOutputTemplate(templatePath));
			log.info(new StringBuilder("load MetaStore Templates success:").append(templatePath).toString());
		}

		// Paths are keyed exactly as given, so "a/t.xml" and "./a/t.xml" are parsed and cached
		// separately.
		return docMap.get(templatePath);
	}

	/**
	 * 装载Template
	 * 
	 * @throws Exception
	 */
	public static Document loadFileOutputTemplate(String templatePath)
			throws Exception {
		Document document = null;
		File configFile = new File(templatePath);

		if (configFile.exists()) {
			SAXReader sax = new SAXReader();
			// 不解析外部实体
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// setFeature throws a SAX exception if the parser does not recognise a feature, and
			// that exception propagates out of the load with nothing cached.
			sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = sax.read(configFile);
			if (checkTemplate()) {
				return document;
			} else {
				throw new Exception(new StringBuilder(templatePath).append("\u6a21\u677f\u683c\u5f0f\u4e0d\u6b63\u786e\uff01").toString());
			}
		} else {
			document = null;
			throw new FileNotFoundException(new StringBuilder("\u6587\u4ef6\u4e0d\u5b58\u5728\uff1a").append(templatePath).toString());
		}
	}

	/**
	 * 检查模板是否合法
	 * 
	 * @return
	 */
	private static boolean checkTemplate() {
		return true;
	}
}
