/*
 * Builds a STEP subscription request of message type V. Its body is the single tag 167 carrying
 * securityType. toString joins the header, the body and the tailer.
 */
package com.belberel.ce.sh.step;

import com.belberel.ce.sjs.step.AbstractSTEPMsg;

public class QuotSubscribeMessage extends AbstractSTEPMsg {
    private String securityType;

    public QuotSubscribeMessage() {
    	super();
    	header.setMsgType("V");
    }
    
    public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}
    

    @Override
    public String getBodyContent() {
        StringBuffer bodymsg = new StringBuffer(50);
        // If securityType was never set, StringBuffer appends the text "null", so the body reads
        // "167=null".
        bodymsg.append("167=").append(getSecurityType()).append(STEP_SPLITE);
        return bodymsg.toString();
    }
    
    @Override
    public String toString() {
   	 StringBuffer strmsg = new StringBuffer(50);
   	 strmsg.append(header.toString()).append(getBodyContent()).append(tailer.toString());
        return strmsg.toString();
    }
}
