package com.belberel.ce.mktdt.cache;

/**
 * Cached pubnum and seqnum values.
 */
public class DBCacheData
{
    /**
     * Both counters start at 0. The fields are public, so they can be changed without the setters.
     */
    public long pubnum = 0;
    public long seqnum = 0;
    /**
     * Get pubnum
     * @return long int
     */
    public long getPubNum() 
    {
        return pubnum;
    }
    /**
     * Set pubnum
     * @param pubnum
     */
    public void setPubNum(long pubnum) 
    {
        this.pubnum = pubnum;
    }
    /**
     * Gets the seqnum
     * @return long int
     */
    public long getSeqNum()
    {
        return seqnum;
    }
    /**
     * Set seqnum
     */
    public void setSeqNum(long seqnum)
    {
        this.seqnum = seqnum;
    }
    
}
