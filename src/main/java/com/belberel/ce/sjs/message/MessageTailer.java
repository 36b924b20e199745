package com.belberel.ce.sjs.message;

/**
 * 消息尾: the 4-byte checksum that ends every frame.
 */
public class MessageTailer {

	//校验和
	private int checkSum;

	public int getCheckSum() {
		return checkSum;
	}

	public void setCheckSum(int checkSum) {
		this.checkSum = checkSum;
	}

	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer("MessageTailer:");
		strBuf.append("CheckSum=").append(checkSum).append(".");
		return strBuf.toString();
	}

}
