/*
 * Builds the logon message (MsgType A). Setters hold the encryption method, heartbeat interval,
 * credentials and a custom version ID, and getBodyContent turns them, together with fixed reset,
 * sequence and version values, into tag=value pairs each ended by the SOH separator. toString
 * joins header, body and tailer, and the base class's checkSum and computeBodyLen also call
 * getBodyContent, so all three work from the same body text.
 */
package com.belberel.ce.sjs.step;

public class LoginMessage extends AbstractSTEPMsg {
	private String encryptMethod;
	private int heartBtInt;
	private String username;
	private String password;
	/**
	 * These four constants are written as tags 141, 789, 1137 and 1407 and cannot be changed per
	 * instance.
	 */
	private final String resetSeqNumFlag = "Y";
	private final String nextExpectedMsgSeqNum = "1";
	private final String defaultApplVerID = "9";
	private final String defaultExtApplVerID = "124";
	private String defaultCstmApplVerID;
	
	public LoginMessage() {
		header.setMsgType("A");
	}
	
	public void setEncryptMethod(String encryptMethod) {
		this.encryptMethod = encryptMethod;
	}

	public void setHeartBtInt(int heartBtInt) {
		this.heartBtInt = heartBtInt;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	
	public String getEncryptMethod() {
		return encryptMethod;
	}

	/**
	 * Widens the int field to long; append prints it as plain decimal, e.g. 30 gives 108=30.
	 */
	public long getHeartBtInt() {
		return heartBtInt;
	}


	public String getUsername() {
		return username;
	}


	public String getPassword() {
		return password;
	}
	

	public String getDefaultCstmApplVerID() {
		return defaultCstmApplVerID;
	}

	public void setDefaultCstmApplVerID(String defaultCstmApplVerID) {
		this.defaultCstmApplVerID = defaultCstmApplVerID;
	}

	@Override
	public String getBodyContent() {
		// Unset string fields are appended as the text null, since StringBuffer.append(String)
		// writes null that way; heartBtInt prints 0 if never set.
		StringBuffer bodymsg = new StringBuffer(50);
		bodymsg.append("98=").append(this.getEncryptMethod()).append(STEP_SPLITE);
		bodymsg.append("108=").append(this.getHeartBtInt()).append(STEP_SPLITE);
		bodymsg.append("141=").append(this.resetSeqNumFlag).append(STEP_SPLITE);
		bodymsg.append("789=").append(this.nextExpectedMsgSeqNum).append(STEP_SPLITE);
		bodymsg.append("553=").append(this.getUsername()).append(STEP_SPLITE);
		bodymsg.append("554=").append(this.getPassword()).append(STEP_SPLITE);
		bodymsg.append("1137=").append(this.defaultApplVerID).append(STEP_SPLITE);
		bodymsg.append("1407=").append(this.defaultExtApplVerID).append(STEP_SPLITE);
		// Tag order here is the order on the wire, and the base class's checksum and body length
		// are computed over exactly these bytes.
		bodymsg.append("1408=").append(this.getDefaultCstmApplVerID()).append(STEP_SPLITE);

		
		return bodymsg.toString();
	}

	@Override
	public String toString() {
		StringBuffer strmsg = new StringBuffer(50);
		strmsg.append(header.toString()).append(getBodyContent()).append(tailer.toString());
		
		return strmsg.toString();
	}


}
