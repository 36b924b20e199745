/*
 * Reads fields out of STEP messages held as strings or bytes. Each field is tag=value, and fields
 * are split by the SOH character from MessageHelper. A field is located by searching for SOH plus
 * its tag, so one at the very start of the text is never found. CheckSum recomputes the tag 10
 * trailer, and the remaining static helpers split or strip strings, read text files line by line
 * and turn HH:mm:ss times into numbers.
 */
package com.belberel.ce.app.step;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * 一些公共的操作
 */
public class CommonSTEP {

	/**
	 * Offset 4 skips SOH and "35=". For example, SOH"35=A"SOH gives "A", and a missing tag gives
	 * null.
	 */
	public static String getMsgType(String stepstring) {
		String msgtype = null;
		String typeflag = MessageHelper.SOH + "35=";
		int istart = stepstring.indexOf(typeflag);

		if (istart == -1) {
			return null;
		} else {
			msgtype = stepstring.substring(istart + 4);
			istart = msgtype.indexOf(MessageHelper.SOH);
			if (istart == -1) {
				return msgtype;
			} else {
				return msgtype.substring(0, istart);
			}
		}
	}

	/**
	 * 按标签获得内容
	 * @param stepstring
	 *            要分析的word
	 * @param mytag
	 *            标签名
	 * @return 标签的内容
	 */
	public static String getValue(String stepstring, String mytag) {
		// The tag is matched as a prefix, and the value starts mytag.length()+1 characters on.
		// Pass the tag with its '=' (e.g. "35="), or the '=' lands in the result.
		String flag = MessageHelper.SOH + mytag.trim();
		int iPos = stepstring.indexOf(flag);
		if (iPos == -1) {
			return null;
		} else {
			String toval = stepstring.substring(iPos + mytag.length() + 1);
			iPos = toval.indexOf(MessageHelper.SOH);
			if (iPos == -1) {
				return toval;
			}
			else
			{
				return toval.substring(0, iPos);
			}
		}
	}

	/**
	 * 取得特殊格式的内容(特殊STEP Tag)
	 * @param b
	 *            STEP原字符串
	 * @param len
	 *            要取得的特殊格式长度
	 * @return 特殊格式消息内容
	 */
	public static byte[] getByteValue(byte[] b, int len) {
		int pos96 = 0;
		int i = 0;
		int j = 0;
		// Works on bytes because tag 96 data may hold SOH. Without a SOH"96=", pos96 stays 0 and
		// copying starts at b[0]. Example: ...SOH"96=abc" with len 3 returns the bytes of "abc".
		for (int z = 0; z + 3 < b.length; z++) {
			if (b[z] == (byte) 1 && b[z + 1] == (byte) '9'
					&& b[z + 2] == (byte) '6' && b[z + 3] == '=') {
				pos96 = z + 4;
				break;
			}
		}
		if (len < 0 || len > b.length - pos96) {
			System.out.println("tag96 bytes length < tag95 value: 95="+len+"  96len="+(b.length-pos96));
			System.out.println(new String(b));
			return null;//如果length(96)<length(95)，则返回null
		}
		byte[] ret = new byte[len];
		for (i = 0, j = 0; i < len; i++, j++) {
			
			if((pos96 + j) >= b.length){
				System.out.println("tag96 bytes length < tag95 value: 95="+len+"  96len="+(b.length-pos96));
				System.out.println(new String(b));
				return null;//如果length(96)<length(95)，则返回null
			}
			
			ret[j] = b[pos96 + j];
		}
		return ret;
	}

	// 检查和的部分
	public static boolean CheckSum(String s) throws STEPException {
		int Sum = 0;
		int iCheckSum = 0;
		int len = 0;
		int MsgCheckSum = 0;
		// GBK and the UTF-8 used by MessageHelper.calcCheckSum give equal sums only for ASCII
		// text.
		String sEnCoding = "GBK";
		byte[] Msg = null;
		// Encodes with GBK, whatever the platform default charset.
		Msg = s.getBytes(Charset.forName(sEnCoding));
		// Scans backwards for the last SOH"10=" and reads its three digits; len = i - 2 makes the
		// sum cover every byte up to and including the SOH before "10=".
		for (int i = Msg.length - 1; i >= 0; i--) {
			if (Msg[i] == (byte) 61) {
				if (i >= 8
						&& (Msg[i - 1] == (byte) 48 && Msg[i - 2] == (byte) 49 && Msg[i - 3] == 1)) {
					len = i - 2;
					MsgCheckSum = Character.getNumericValue((char) Msg[i + 1]);
					MsgCheckSum = 10 * MsgCheckSum
							+ Character.getNumericValue((char) Msg[i + 2]);
					MsgCheckSum = 10 * MsgCheckSum
							+ Character.getNumericValue((char) Msg[i + 3]);
					break;
				}
			}
		}

		// A missing trailer leaves len at 0 and throws instead of returning false. Example: a byte
		// sum of 1000 gives 1000 % 256 = 232, so the trailer must read 10=232.
		if (len > 0) {

			for (int i = 0; i < len; i++) {
				Sum = Sum + (0x00FF & Msg[i]);
			}
			iCheckSum = Sum % 256;
			System.out.println("计算的10:" + iCheckSum + ";消息中的10:" + MsgCheckSum);
			if (iCheckSum == MsgCheckSum) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new STEPException("Error Encoding! STEP: no checksum");
		}

	}

	public static String getNow() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		return formatter.format(new Date());
	}

	public static String[] splitSTEPByChar1(String step) {
		// SOH is not a regex metacharacter, so it splits literally. A leading SOH yields an empty
		// first element, and trailing empty strings are dropped.
		return step.split(String.valueOf(MessageHelper.SOH));
	}

	public static String[] splitSTEPByEquals(String step) {
		return step.split("=");
	}
	
    /**
     * Reads every line of file fileName, decoded as UTF-8, without line terminators. A missing file
     * becomes a plain Exception.
     */
    public static Vector getReadFileUTF8(String fileName) throws Exception {
    	BufferedReader reader = null;    
    	Vector ret = new Vector();
	 	String line = null;	 	      	   	     
	 	try {   	 	
	 		FileInputStream fis = new FileInputStream(fileName);
	 		InputStreamReader isr = null;
	 		try{
	 			isr = new InputStreamReader(fis, "UTF-8");
	 		}catch(UnsupportedEncodingException e1)
	 	    {
	 	    	throw new Exception(fileName+"is UnsupportedEncodingException");
	    	} 	 		
	 		reader =  new BufferedReader(isr);	       
            // Sentinel so the read loop starts; readLine returning null ends it.
            line = "";
	 	} catch (FileNotFoundException e)
	 	{    	
	    	throw new Exception(fileName+"is not be found");
	 	}
	 	while (line != null) { // loop until the line is null 
            try { 
                  line = reader.readLine(); 
                  if(line != null) ret.addElement(line); 
                  
            } catch (IOException e) 
            {   
            	reader.close();
                throw new Exception(fileName + " reading is wrong");
            }
	 	}
	 	reader.close();
    	return ret; 
    }
    
    /**
     * Removes every space, not only the outer ones, so "1 2 3" becomes "123"; tabs stay.
     */
    public static String trim(String s)
	 {
	 	String[] parts = null; 
	 	String ret = "";
	 	
	 	if(!s.equals(""))
	 	{	 		 		
            parts = s.split(" ");
            for(int i=0; i<parts.length; i++)
            {
            	ret += parts[i];
            }
            return ret;
	 	}   
	 	return ret;     	
	}

	public static Vector getReadFileUnicode(String fileName) throws Exception {
		BufferedReader reader = null;    
    	Vector ret = new Vector();
	 	String line = null;	 	      	   	     
	 	try {   	 	
	 		FileInputStream fis = new FileInputStream(fileName);
	 		InputStreamReader isr = null;
	 		
	 		// Uses the platform default charset, unlike getReadFileUTF8.
	 		isr = new InputStreamReader(fis);
	 		reader =  new BufferedReader(isr);	       
            line = "";
	 	} catch (FileNotFoundException e)
	 	{    	
	    	throw new Exception(fileName+"is not be found");
	 	}
	 	while (line != null) { // loop until the line is null 
            try { 
                  line = reader.readLine(); 
                  if(line != null) ret.addElement(line);
                  
            } catch (IOException e) { 
                reader.close();
                throw new Exception(fileName + " reading is wrong");
            }
	 	}
	 	reader.close();
    	return ret; 
	}
	public static boolean VerifyClose(String time){
		boolean ret = false;
		String[] times = time.split(":");
		StringBuffer s = new StringBuffer();
		for (int i=0 ; i<times.length;i++){
			s.append(times[i]);   
		}
		String digits = s.toString();
		if(!digits.equals("")){
		// With colons removed, "11:45:00" is 114500 and gives true, while "14:00:00" is 140000 and
		// gives false. A fraction such as ".5" makes parseInt throw.
		int hhmmss = Integer.parseInt(digits);
		if(hhmmss>=150500){
			ret = true;
		}
		if(hhmmss>=113000&&hhmmss<130000){
			ret = true;
		}
		}
		return ret;
	}
	
	public static long ChangeTimeToLong(String time){
		
		String[] times = time.split(":");
		StringBuffer s = new StringBuffer();
		for (int i=0 ; i<times.length;i++){
			s.append(times[i]);
		}
		String digits = s.toString();
		// "09:30:15.250" becomes "093015" and returns 93015; an empty time makes parseLong throw.
		String ret = digits.split("\\.")[0]; //去掉毫秒
		return Long.parseLong(ret);
	}
	
	public static String[] getAllValues(String stepstring, String mytag) 
	{
		ArrayList ret = new ArrayList();
		
		String[] ret2 = new String[1];
		
		String flag = MessageHelper.SOH + mytag.trim();
		
		while(true) 
		{
			int iPos = stepstring.indexOf(flag);
			if (iPos == -1) 
			{
				break;
			} else 
			{
				// Cutting at the match, then past its first '=', and later at the value's SOH
				// keeps that SOH for the next search. Since no '=' is appended, "35" also matches
				// "350=".
				stepstring = stepstring.substring(iPos);
				stepstring = stepstring.substring(stepstring.indexOf('=')+1);
				
				int iPos2 = stepstring.indexOf(MessageHelper.SOH);
				if (iPos2 == -1) {
					// last value, no trailing SOH
					ret.add(stepstring);
					break;
				}
				else
				{
					String toval = stepstring.substring(0, iPos2);
					ret.add(toval);
				}
				
				stepstring = stepstring.substring(iPos2);
			}
		}
		
		
		// With no match, toArray returns ret2 itself: one element holding null, not an empty
		// array.
		return (String[]) ret.toArray(ret2);
	}
	public static void main(String[] args) {

	}

}
