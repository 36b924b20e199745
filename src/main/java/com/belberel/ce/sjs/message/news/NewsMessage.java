/*
 * Holds a news message that is either a single item, with ID, headline and raw-data metadata, or a
 * NewsSummary of several bulletins. toString chooses between the two by whether newsID is set and
 * feeds the text into the parent's format template. toByteBuffer appends the inherited msgBody
 * after the parent's bytes and rewinds; it does not write rawdata or the other fields.
 */
package com.belberel.ce.sjs.message.news;

import com.belberel.ce.sjs.message.AbstractMsg;

import java.nio.ByteBuffer;

public class NewsMessage extends AbstractMsg {
    private long origTime; // OrigTime
    private short channelNo; // ChannelNO
    private String newsID; // NewsID
    private String headLine; // Headline
    private String rawdataFormat; // RawDataFormat
    /**
     * Stored apart from rawdata; nothing here checks that it matches rawdata's length.
     */
    private int rawdataLength; // RawDataLength
    /**
     * Left out of toString, which prints only the format and length.
     */
    private byte[] rawdata; // rawdata;
    private NewsSummary newsSummary; // NewsSummary

    public NewsMessage() {
        msgHeader.setMsgType(NEWS);
    }

    public long getOrigTime() {
        return origTime;
    }

    public void setOrigTime(long origTime) {
        this.origTime = origTime;
    }

    public short getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(short channelNo) {
        this.channelNo = channelNo;
    }

    public String getNewsID() {
        return newsID;
    }

    public void setNewsID(String newsID) {
        this.newsID = newsID;
    }

    public String getHeadLine() {
        return headLine;
    }

    public void setHeadLine(String headLine) {
        this.headLine = headLine;
    }

    public String getRawdataFormat() {
        return rawdataFormat;
    }

    public void setRawdataFormat(String rawdataFormat) {
        this.rawdataFormat = rawdataFormat;
    }

    public int getRawdataLength() {
        return rawdataLength;
    }

    public void setRawdataLength(int rawdataLength) {
        this.rawdataLength = rawdataLength;
    }

    public byte[] getRawdata() {
        return rawdata;
    }

    public void setRawdata(byte[] rawdata) {
        this.rawdata = rawdata;
    }

    public NewsSummary getNewsSummary() {
        return newsSummary;
    }

    /**
     * Stores the reference as given; toString prints it only when newsID is null or empty.
     */
    public void setNewsSummarys(NewsSummary newsSummary) {
        this.newsSummary = newsSummary;
    }

    public void genNewsSummary() {
    }

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer();

        strBuf.append("MessageBody:");
        strBuf.append("OrigTime=").append(origTime).append(",");
        strBuf.append("ChannelNO=").append(channelNo).append(",");
        // An empty or unset newsID selects the summary form, and a null newsSummary prints as
        // "null".
        if (newsID == null || newsID.equals(""))
            strBuf.append(newsSummary);
        else {
            // In the single-item form the raw bytes are left out and the text ends with a period,
            // so newsID=N1 reads NewsID=N1,Headline=h,RawDataFormat=f,RawDataLength=n.
            strBuf.append("NewsID=").append(newsID).append(",");
            strBuf.append("Headline=").append(headLine).append(",");
            strBuf.append("RawDataFormat=").append(rawdataFormat).append(",");
            strBuf.append("RawDataLength=").append(rawdataLength).append(".");
        }
        // the parent's toString is a format template for the body
        return String.format(super.toString(), strBuf.toString());
    }

    @Override
    public ByteBuffer toByteBuffer() {
        ByteBuffer buf = super.toByteBuffer();
        // msgBody goes in at the position the parent leaves, and rewind resets position to zero
        // before return.
        buf.put(msgBody);

        buf.rewind();
        return buf;
    }
}
