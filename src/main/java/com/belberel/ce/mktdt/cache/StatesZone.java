/*
 * Sequencing state for one security type, where -1 and "" mean not yet set; reset restores those
 * values.
 */
package com.belberel.ce.mktdt.cache;

public class StatesZone{
	private int applId = -1;
	private int applSeqNum = -1;
	private String mdUpdateType = "";
	
	public int getApplSeqNum() {
		return applSeqNum;
	}

	public void setApplSeqNum(int applSeqNum) {
		this.applSeqNum = applSeqNum;
	}

	public String getMdUpdateType() {
		return mdUpdateType;
	}
	
	public void setMdUpdateType(String mdUpdateType) {
		this.mdUpdateType = mdUpdateType;
	}

	public int getApplId() {
		return applId;
	}

	public void setApplId(int applId) {
		this.applId = applId;
		
	}
	
	public void reset(){
		this.mdUpdateType = "";
		this.applSeqNum = -1;
		this.applId = -1;
	}

}
