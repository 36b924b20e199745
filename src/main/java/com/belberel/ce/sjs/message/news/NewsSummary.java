/*
 * Holds a list of news bulletins as four parallel arrays indexed 0 to bulletNum-1 and renders them
 * as text; NewsMessage appends this text when it has no newsID.
 */
package com.belberel.ce.sjs.message.news;

public class NewsSummary {
    private int bulletNum;
    private String[] newsID;
    private String[] headLine;
    private int[] rawdataLength;
    private long[] origTime;

    public int getBulletNum() {
        return bulletNum;
    }

    public void setBulletNum(int bulletNum) {
        this.bulletNum = bulletNum;
    }

    public String[] getNewsID() {
        return newsID;
    }

    public void setNewsID(String[] newsID) {
        this.newsID = newsID;
    }

    public String[] getHeadLine() {
        return headLine;
    }

    public void setHeadLine(String[] headLine) {
        this.headLine = headLine;
    }

    public int[] getRawdataLength() {
        return rawdataLength;
    }

    public void setRawdataLength(int[] rawdataLength) {
        this.rawdataLength = rawdataLength;
    }

    public long[] getOrigTime() {
        return origTime;
    }

    public void setOrigTime(long[] origTime) {
        this.origTime = origTime;
    }

    @Override
    public String toString() {
        // 100 is only the starting capacity; the buffer grows as needed.
        StringBuffer strBuf = new StringBuffer(100);
        strBuf.append("BulletNum=").append(bulletNum).append(",");
        strBuf.append("[NewsID,Headline,RawDataLength,OrigTime]=[");
        // Every array must hold at least bulletNum elements; bulletNum=1 gives
        // BulletNum=1,[NewsID,Headline,RawDataLength,OrigTime]=[{id,h,10,t}], and bulletNum=0
        // gives the same prefix with [].
        for (int i = 0; i < bulletNum; i++) {
            strBuf.append("{").append(newsID[i]).append(",");
            strBuf.append(headLine[i]).append(",");
            strBuf.append(rawdataLength[i]).append(",");
            strBuf.append(origTime[i]).append("}");

            if (i < bulletNum - 1) {
                strBuf.append(",");
            }
        }
        strBuf.append("]");
        // The text is returned directly rather than formatted into a template, so a caller can
        // append it to its own body.
        return strBuf.toString();
    }
}
