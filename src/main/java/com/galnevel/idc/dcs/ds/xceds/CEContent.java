/*
 * Carries one message fragment, made of header numbers, a type string and a body, and copies it to
 * and from a data stream in a fixed field order. The read and write methods must match field by
 * field, because the stream carries no names or tags. equals and hashCode look only at seq,
 * msgType and timestamp, so fragments with different bodies or counts can compare equal.
 */
package com.galnevel.idc.dcs.ds.xceds;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class CEContent implements Serializable{
	
	private static final long serialVersionUID = 3340098403155973807L;
	private int len;
	private int count;
	private String msgType;
	private int timestamp;
	private int duplicate;
	private int seq;
	private int remain;
	private int totalin;
	private int lost;
	
	private byte[] content;

	public CEContent()
	{
		
	}
	
	/**
	 * timestamp, remain, totalin and lost stay at 0, and timestamp counts in equals and hashCode.
	 */
	public CEContent(int seq,int len,
			int count,
			int duplicate,String msgType,byte[] bufData) {
		
		this.seq=seq;
		this.len=len;;
		this.count=count;
		this.duplicate=duplicate;
		this.msgType=msgType;
		
		this.content=bufData;
	}
	
	public CEContent(int len,int count,String msgType,int timestamp,int duplicate,int seq,int remain,int totalin,int lost,byte[] content) {
		this.len=len;
		this.count=count;
		this.msgType=msgType;
		this.timestamp=timestamp;
		this.duplicate=duplicate;
		this.seq=seq;
		this.remain=remain;
		this.totalin=totalin;
		this.lost=lost;
		this.content=content;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getDuplicate() {
		return duplicate;
	}

	public void setDuplicate(int duplicate) {
		this.duplicate = duplicate;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	
	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public int getRemain() {
		return remain;
	}

	public void setRemain(int remain) {
		this.remain = remain;
	}

	public int getTotalin() {
		return totalin;
	}

	public void setTotalin(int totalin) {
		this.totalin = totalin;
	}

	public int getLost() {
		return lost;
	}

	public void setLost(int lost) {
		this.lost = lost;
	}


	/**
	 * Expects the layout writeContent produces: two ints, a type string in modified UTF-8 with a
	 * two-byte length, six ints, an int body length and then the body. An early end of stream
	 * throws EOFException after the earlier fields have already been replaced.
	 */
	public void readContent(DataInputStream in) throws IOException
	{
		len=in.readInt();
		count=in.readInt();
		msgType=in.readUTF();
		timestamp=in.readInt();
		duplicate=in.readInt();
		seq=in.readInt();
		remain=in.readInt();
		totalin=in.readInt();
		lost=in.readInt();
		int contentLen=in.readInt();
		content=readBytes(in, contentLen);
	}

	/**
	 * Reads chunks of up to 8192 bytes, so memory follows the data actually received and not the
	 * claimed length. read may deliver fewer bytes than requested, so only what arrived is
	 * subtracted; 20000 bytes need at least reads of 8192, 8192 and 3616. A length of 0 returns an
	 * empty array.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException
	{
		if (length < 0)
			throw new IOException("Invalid content length: " + length);
		byte[] buf = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0)
				throw new EOFException();
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Needs non-null msgType and content, and writeUTF rejects a type over 65535 encoded bytes.
	 * len is written as stored, with no check against content.length, and the flush at the end
	 * pushes the record through.
	 */
	public void writeContent(DataOutputStream os) throws IOException
	{
		os.writeInt(len);
		os.writeInt(count);
		os.writeUTF(msgType);
		os.writeInt(timestamp);
		os.writeInt(duplicate);
		os.writeInt(seq);
		os.writeInt(remain);
		os.writeInt(totalin);
		os.writeInt(lost);
		os.writeInt(content.length);
		os.write(content);
		os.flush();
	}
	
	/**
	 * The argument's type must be non-null, since its equals is the one invoked.
	 */
	public boolean equals(Object o)

	{
		if(o instanceof CEContent)
		{
			CEContent f=(CEContent) o;
			if(f.getSeq()==this.getSeq() && f.getMsgType().equals(this.getMsgType())
					 && f.getTimestamp()==this.getTimestamp())	
				return true;
			else
				return false;
		}
		else
			return false;
	}

	/**
	 * Made from the same fields as equals, so equal fragments share a hash.
	 */
	public int hashCode()
	{
		// For seq 2, a null type and timestamp 5 the result is (2*31+0)*31+5 = 1927; int overflow
		// just wraps.
		return (seq*31+(msgType==null?0:msgType.hashCode()))*31+timestamp;
	}

	public String toString()
	{
		// The text omits timestamp and the body, and labels duplicate as upd.
		StringBuffer strCE=new StringBuffer(100);
		strCE.append("type:"+msgType+" len:"+len+" count:"+count+
        		" upd: "+duplicate+" seq:"+seq+" remain:"+remain+
        		" TotalIn:"+totalin+" Lost:"+lost );
		return strCE.toString();
	}
	
}
