/*
 * Loads FAST message templates from an XML file and caches one parsed template registry per path
 * string. getInstance loads on first use, then hands each caller a fresh Context bound to the
 * cached registry, so registries are shared while per-caller coding state is not. A load that
 * throws caches nothing, so a later call tries again.
 */
package com.belberel.ce.mktdt.metastore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.openfast.Context;
import org.openfast.template.TemplateRegistry;
import org.openfast.template.loader.XMLMessageTemplateLoader;

public class FastTemplateLoader {
	private static final Logger log = Logger.getLogger(FastTemplateLoader.class);
	
	private static Map<String, Context> docMap = new HashMap<String, Context>();

	/**
	 * 获取组播模板后的实例
	 * 
	 * @param templatePath
	 * @return
	 * @throws Exception
	 */
	public synchronized static Context getInstance(String templatePath)
			throws Exception {
		Context instance = docMap.get(templatePath);
		if (instance == null) {
			docMap.put(templatePath, loadFileOutputTemplate(templatePath));
			log.info(new StringBuilder("load FAST Templates success:").append(templatePath).toString());
		}

		// Each caller gets its own Context over the cached templates: a Context keeps the last
		// template id and the field dictionaries, which encoders and decoders must not share.
		Context context = new Context();
		context.setTemplateRegistry(docMap.get(templatePath).getTemplateRegistry());
		return context;
	}
	
	
	
	/**
	 * 装载Template
	 * 
	 * @throws Exception
	 */
	public static Context loadFileOutputTemplate( String templatePath) throws Exception {
		
		Context fastContext = null;
		
		XMLMessageTemplateLoader loader = new XMLMessageTemplateLoader(false);
		loader.setLoadTemplateIdFromAuxId(true);

		// A null path is reported as FileNotFoundException before any file is opened; a missing
		// file is rethrown from the catch below as a RuntimeException wrapping it.
		if (templatePath == null) {
			log.error(new StringBuilder(String.valueOf(templatePath)).append(" FastTemplate file name not be null").toString());
			throw new FileNotFoundException(new StringBuilder(String.valueOf(templatePath)).append(" FastTemplate file name not be null").toString());
		}
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(templatePath);
			loader.load(in);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e.getMessage(),e);
		} finally {
			if (in != null) {
				// Closing in finally releases the stream whether or not load throws.
				in.close();
			}
		}

		TemplateRegistry templateRegistry = loader.getTemplateRegistry();
		
		fastContext = new Context();
		fastContext.setTemplateRegistry(templateRegistry);
		
		return fastContext;
	}
}
