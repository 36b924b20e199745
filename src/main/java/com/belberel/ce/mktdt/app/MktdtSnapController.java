/*
 * Answers snapshot checks for each key through a FileImageRule that is created on first use and
 * cached in the inherited rulesMap, keyed by key name, with one "IMAGE" entry. A new rule copies
 * baseTime, both intervals and serviceID when it is created, so later setter calls only affect
 * rules built after the next reset. reset moves baseTime to the current second and drops every
 * cached rule, so the next control call rebuilds each rule with the new values.
 */
package com.belberel.ce.mktdt.app;

import com.belberel.ce.app.AbstractSnapController;
import com.belberel.ce.app.rule.FileImageRule;
import com.belberel.ce.app.rule.IRule;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MktdtSnapController extends AbstractSnapController 
{
    public static final Logger log = Logger.getLogger(MktdtSnapController.class);

    /**
     * Truncated to the whole second: 1700000012345 ms becomes 1700000012000.
     */
    protected long baseTime = (System.currentTimeMillis()/1000)*1000;
    private int fullInterval;
    private int updateInterval;
    
    public MktdtSnapController( )
    {
        log.info("MktdtSnapController baseTime:" + new Date(baseTime));
    }
    
    public MktdtSnapController(String serviceID)
    {
        super(serviceID);
        log.info(this.serviceID + " MktdtSnapController baseTime:" + new Date(baseTime));
    }
    

    // current time truncated to the whole minute
    public long computeBaseTime(){
    	Calendar date = Calendar.getInstance();
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        
    	return date.getTime().getTime();
    }
    
    public int getFullInterval()
    {
        return fullInterval;
    }

    public void setFullInterval(int fullInterval)
    {
        this.fullInterval = fullInterval;
    }

    public int getUpdateInterval()
    {
        return updateInterval;
    }

    public void setUpdateInterval(int updateInterval)
    {
        this.updateInterval = updateInterval;
    }
    
    /**
     * The first call for a key builds, stores and evaluates a new rule. Later calls evaluate the
     * stored one, so interval changes made after the first call do not reach that key until reset.
     */
    public int control(String keyName)
    {
        if(rulesMap.containsKey(keyName))
        {
            // The cast holds for entries this class inserts, since each one maps "IMAGE" to a
            // FileImageRule.
            FileImageRule imageRule = (FileImageRule)rulesMap.get(keyName).get("IMAGE");
            return imageRule.rule();
        }else
        {
            FileImageRule imageRule = new FileImageRule(keyName);
            imageRule.setBaseTime(baseTime);
            imageRule.setFullInterval(fullInterval);
            imageRule.setUpdateInterval(updateInterval);
            imageRule.setServiceID(serviceID);
            HashMap<String, IRule> ruleTree = new HashMap<String, IRule>();
            ruleTree.put("IMAGE", imageRule);
            rulesMap.put(keyName, ruleTree);
            return imageRule.rule();
        }
    }

    public void reset()
    {
        // A new base time, followed by clearing the rules, makes rules created from now on use
        // this value.
        baseTime = (System.currentTimeMillis()/1000)*1000;
        rulesMap.clear();
        log.info(this.serviceID + " MktdtSnapController baseTime:" + new Date(baseTime));
    }
}
