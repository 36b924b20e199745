/*
 * Keeps one STEPParser per request id in a static map shared by all callers, building it on first
 * request and returning the cached one afterwards. "SZ" parsers get a custom message factory, "SH"
 * parsers use the given XML path, and other ids use a fixed default path.
 */
package com.belberel.ce.mktdt.step;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import sse.ngts.common.plugin.step.ConfigError;
import sse.ngts.common.plugin.step.MessageFactory;
import sse.ngts.common.plugin.step.STEPParser;

public class StepParserFactory {
    private final static Logger log = Logger.getLogger(StepParserFactory.class);

    private static Map<String, STEPParser> parserMap = new ConcurrentHashMap<String, STEPParser>();

    private static String STEP_XML_PATH = "./conf/step.xml";

    /**
     * getParser.
     *
     * @param reqId       string
     * @param stepXmlPath string
     * @return STEPParser
     * @throws ConfigError error
     */
    public static STEPParser getParser(String reqId, String stepXmlPath) throws ConfigError {

        // The lock makes the check and the put one step, so two threads cannot each build a parser
        // for the same id. A null reqId makes ConcurrentHashMap throw.
        synchronized (parserMap) {
            if (parserMap.get(reqId) == null) {
                STEPParser parser = createParser(reqId, stepXmlPath);
                if (parser != null) {
                    parserMap.put(reqId, parser);
                }
            }
        }

        return parserMap.get(reqId);
    }

    /**
     * createParser.
     *
     * @param reqId       string
     * @param stepXmlPath string
     * @return STEPParser
     * @throws ConfigError error
     */
    private static STEPParser createParser(String reqId, String stepXmlPath) throws ConfigError {
        STEPParser parser = null;
        try {
            if (reqId.equals("SZ")) {
                parser = new STEPParser(stepXmlPath);
                // Create message factories
                MessageFactory messageFactory = new com.belberel.ce.fixt11.MessageFactory();
                parser.setMessageFactory(messageFactory);
            } else if (reqId.equals("SH")) {
                parser = new STEPParser(stepXmlPath);
            } else {
                // The caller's stepXmlPath is ignored here.
                parser = new STEPParser(STEP_XML_PATH);
            }
        } catch (ConfigError e) {
            log.error(e.getMessage(), e);
            // Nothing is cached on failure, so the next call for this id tries again.
            throw e;
        }

        return parser;
    }
}
