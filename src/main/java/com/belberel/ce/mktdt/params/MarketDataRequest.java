/*
 * Mutable holder for one market data request's settings: source and standby file paths, output
 * location, template names, encoding and timing values. It does no validation or derivation, and
 * each field is set and read on its own. ConfigureParams stores an instance in a MessageParams
 * under MARKETDATA_REQUEST. toString is the only method with logic.
 */
package com.belberel.ce.mktdt.params;

public class MarketDataRequest {
    private String market;
    private String id;
    private String name;
    /**
     * outputFilePath and filename are independent strings; no joining of the two is done here.
     */
    private String outputFilePath;
    private String filename;
    /**
     * An int, so it reads 0 when never set, rather than null like the String fields.
     */
    private int fileOffset;
    private String fastTemplate;
    private String fastTemplateId;
    private String messageTemplate;
    private String fileTemplate;
    private String dbTemplate;
    /**
     * A primitive long, unlike the String timeOut and readInterval, so it reads 0 when unset.
     */
    private long incInterval;
    private String hostFilePath;
    private String standbyFilePath;
    private String encode;
    /**
     * Held as text, like readInterval; this class never converts it to a number.
     */
    private String timeOut;
    private String readInterval;

    /**
     * Kept apart from hostFilePath and standbyFilePath; nothing here derives them from those
     * fields, so callers must set both pairs themselves.
     */
    private String hostFilePathReplaced;
    private String standbyFilePathReplaced;

    public String getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    public String getReadInterval() {
        return readInterval;
    }

    public void setReadInterval(String readInterval) {
        this.readInterval = readInterval;
    }

    public String getHostFilePathReplaced() {
        return hostFilePathReplaced;
    }

    public void setHostFilePathReplaced(String hostFilePathReplaced) {
        this.hostFilePathReplaced = hostFilePathReplaced;
    }

    public String getStandbyFilePathReplaced() {
        return standbyFilePathReplaced;
    }

    public void setStandbyFilePathReplaced(String standbyFilePathReplaced) {
        this.standbyFilePathReplaced = standbyFilePathReplaced;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public int getFileOffset() {
        return fileOffset;
    }

    public void setFileOffset(int fileOffset) {
        this.fileOffset = fileOffset;
    }

    public String getFastTemplate() {
        return fastTemplate;
    }

    public void setFastTemplate(String fastTemplate) {
        this.fastTemplate = fastTemplate;
    }

    /**
     * Null when no template id is set, so the parser takes its own default.
     */
    public String getFastTemplateId() {
        return fastTemplateId;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public String getFileTemplate() {
        return fileTemplate;
    }

    public void setFileTemplate(String fileTemplate) {
        this.fileTemplate = fileTemplate;
    }

    public String getDbTemplate() {
        return dbTemplate;
    }

    public void setDbTemplate(String dbTemplate) {
        this.dbTemplate = dbTemplate;
    }

    public long getIncInterval() {
        return incInterval;
    }

    public void setIncInterval(long incInterval) {
        this.incInterval = incInterval;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getHostFilePath() {
        return hostFilePath;
    }

    public void setHostFilePath(String hostFilePath) {
        this.hostFilePath = hostFilePath;
    }

    public String getStandbyFilePath() {
        return standbyFilePath;
    }

    public void setStandbyFilePath(String standbyFilePath) {
        this.standbyFilePath = standbyFilePath;
    }

    public String getEncode() {
        return encode;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }

    /**
     * Lists the fields as name:value pairs in a fixed order, separated by commas, and a null field
     * prints as the text null. fastTemplateId, messageTemplate and readInterval are not included.
     * The output ends with a period, not a closing brace. The initial capacity of 50 only sizes
     * the start, since StringBuffer grows as needed.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(50);
        buf.append("MarketDataRequest{market:").append(market).append(",");
        buf.append("id:").append(id).append(",");
        buf.append("name:").append(name).append(",");
        buf.append("outputFilePath:").append(outputFilePath).append(",");
        buf.append("fileName:").append(filename).append(",");
        buf.append("offset:").append(fileOffset).append(",");
        buf.append("fastTemplate:").append(fastTemplate).append(",");
        buf.append("fileTemplate:").append(fileTemplate).append(",");
        buf.append("dbTemplate:").append(dbTemplate).append(",");
        buf.append("incInterval:").append(incInterval).append(",");
        buf.append("hostFilePath:").append(hostFilePath).append(",");
        buf.append("standbyFilePath:").append(standbyFilePath).append(",");
        buf.append("encode:").append(encode).append(",");
        buf.append("timeout:").append(timeOut).append(",");
        buf.append("hostFilePathReplaced:").append(hostFilePathReplaced).append(",");
        buf.append("standbyFilePathReplaced:").append(standbyFilePathReplaced).append(".");
        return buf.toString();
    }
}
