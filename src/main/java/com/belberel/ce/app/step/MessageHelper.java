/*
 * Builds outgoing STEP messages as SOH-separated tag=value strings and reads fields from received
 * byte buffers. Each prepare method builds header2 and the body first and puts their UTF-8 byte
 * count in tag 9 of header1. It then sums the bytes of all three into the three-digit tag 10
 * trailer, so the parts must be built in that order. The buffer scans recognise a field only where
 * SOH precedes the tag and '=', and their value loops may read the byte at endSearchPos. The
 * static isHideMessage flag, set by the constructor, silences the parts printed by the prepare
 * methods.
 */
package com.belberel.ce.app.step;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * MessageHelper
 */

public class MessageHelper
{
    public static final char SOH = (char) 1;
    public static final char symEqual = '=';
    
    /**
     * Static, so constructing with a flag changes it for every caller and the last such call wins;
     * the no-argument constructor leaves it unchanged.
     */
    private static boolean isHideMessage = false;
    
    public MessageHelper() {
    	
    }
    
    public MessageHelper(boolean isHideMessage) {
    	MessageHelper.isHideMessage = isHideMessage;
    }

    
    /**
     * 准备logon 电文
     */
    public static byte[] prepareLogonMessage()
    {
    	byte[] b = null;
        String data = "";

		String header2 = getHeader2("A");
		
        String body = "";
		body += ("98=0" + SOH);
		body += ("108=0" + SOH);

		// Tag 9 counts the header2 and body bytes only, not header1 or the trailer.
		String countedBody = header2 + body;
		b = getUTF8Bytes(countedBody);
		
		if(b != null) {
			String header1 = getHeader1("" + b.length);
			if(!isHideMessage) {
				System.out.println("header1:" + header1);
				System.out.println("header2:" + header2);
				System.out.println("body:" + body);
			}
			String checkSumData = header1 + header2 + body;
			// The checksum covers everything before the trailer that carries it.
			String chkSum = calcCheckSum(checkSumData);
			String trailer = getTrailer(chkSum);
			data = header1 + header2 + body + trailer;
			if(!isHideMessage) {
				System.out.println("logon message: " + data);
			}
		}
        else {
        	System.out.println("Failed to create message");
        }
        
        // If the first encoding gave null, data is still "" and no message content is returned.
        return getUTF8Bytes(data);
    }
    
    
    public static byte[] prepareRebuildMessage(String method, String category, String tradeChannel, String beginID, String endID)
    {
        String data = "";
        String header2 = getHeader2("UA1201");
        String body = "";
        
        // Tags 10075 and 10142 are always written, with null becoming the text "null". Tags 10077,
        // 10073 and 10074 are written only when non-empty, so those arguments must not be null.
        body += ("10075=" + method + SOH);
        body += ("10142=" + category + SOH);
        if(!tradeChannel.equals("")) {
        	body += ("10077=" + tradeChannel + SOH);
        }
		if(!beginID.equals("")) {
			body += ("10073=" + beginID + SOH);
		}
		if(!endID.equals("")) {
			body += ("10074=" + endID + SOH);
		}
		
		// Length and checksum are built in the same order as for logon.
		String countedBody = header2 + body;
		byte[] b = getUTF8Bytes(countedBody);
		if(b != null) {
			String header1 = getHeader1("" + b.length);
			if(!isHideMessage) {
				System.out.println("header1:" + header1);
				System.out.println("header2:" + header2);
				System.out.println("body:" + body);
			}
			String checkSumData = header1 + header2 + body;
			String chkSum = calcCheckSum(checkSumData);
			String trailer = getTrailer(chkSum);
			data = header1 + header2 + body + trailer;
			if(!isHideMessage) {
				System.out.println("message: " + data);
			}
		}
        else {
        	System.out.println("fail to create logout message");
        }
        
        return getUTF8Bytes(data);
    }

    public static String getHeader1(String bodyLength) 
    {
        String data = "";
        // bodyLength goes in as given; the prepare methods pass a decimal byte count.
        String s8 = "8=STEP.1.0.0";
        String s9 = "9=" + bodyLength;
        
        data += s8;
        data += SOH;
        data += s9;
        data += SOH;
        
        return data; 
    }
    
    public static String getHeader2(String msgType) 
    { 
        String data = "";
        String s35 = "35=" + msgType;
        String s49 = "49=VSS";
        String s56 = "56=VDE";
        // Sequence number and sending time are constants, so every message built here carries the
        // same tags 34 and 52.
        String s34 = "34=0";
        String s52 = "52=20060226-12:01:01";
         
        data += s35;
        data += SOH;
        data += s49;
        data += SOH;
        data += s56;
        data += SOH;
        data += s34;
        data += SOH;
        data += s52;
        data += SOH;
        
        return data; 
    }
    
    public static String getTrailer(String checkSum) 
    { 
        String data = "";
        // checkSum is written as given; calcCheckSum already pads it to three digits.
        String s10 = "10=" + checkSum;
         
        data += s10;
        data += SOH;
        
        return data; 
    }
    
    public static String calcCheckSum(String data) 
    { 
        String csum = "";
        int sum = 0;
        byte[] buffer = getUTF8Bytes(data);
        for(int i=0; i<buffer.length; i++) {
            // Masking turns each signed byte into 0 to 255 before adding.
            sum += (0x00FF & buffer[i]);           
        }
        System.out.println("Sum = " + sum);
        sum %= 256;
        // Zero-padded to three digits: a sum of 1000 gives "232", 65 gives "065" and 7 gives
        // "007". Both sums print whatever isHideMessage says.
        if(sum >= 100) {
        	csum = "" + sum;
        }
        else if(sum >= 10) {
        	csum = "0" + sum;
        }
        else {
        	csum = "00" + sum;
        }
        System.out.println("adjusted sum = " + sum);
        
        return csum; 
    }
    
    public static byte[] getUTF8Bytes(String in) 
    {     
        byte b[] = null;
        try {
			// Null when encoding fails, after the stack trace is printed.
			b = in.getBytes("UTF-8");
		} catch (Exception e) {
            System.out.println("Failed to convert message to UTF-8");
			e.printStackTrace();
		}
        return b;
    }
    
    public static int findFIXEndPos(byte[] buf, int startSearchPos, int endSearchPos)
    {
        int i = 0;
        int j = 0;
        int foundPos = -1; 
        
        // Finds the first SOH"10=" in [startSearchPos, endSearchPos) and returns the index of the
        // SOH closing that trailer, or -1. The bound is checked only after buf[i] matched SOH and
        // before buf[i+1..i+3] are read.
        for(i=startSearchPos; i< endSearchPos; i++) {
            if((buf[i] == SOH) && 
               (i+3 <= endSearchPos) && 
               (buf[i+1] == '1') &&  // 10=
               (buf[i+2] == '0') &&
               (buf[i+3] == '=')) {
                // Normally SOH,1,0,=,three digits,SOH puts the end at i+7, so a trailer SOH at 50
                // gives 57. If i+7 is past endSearchPos the message may be cut off, so the first
                // SOH from i+4 on is taken, and -1 stays when there is none.
                if((i + 7 <= endSearchPos) &&
                   (buf[i+7] == SOH)) {
                        //FIX消息找到头和尾，不多不少
                        foundPos = i + 7;
                        break;
                }
                else if(i + 7 > endSearchPos) {
                    //有可能FIX消息不完整，需要进一步检测找到SOH
                    for(j=i+4; j<=endSearchPos; j++) {
                        if(buf[j] == SOH) {
                            foundPos = j;
                            break;
                        }
                    }
                    break;
                }
                else {
                    // no SOH at i+7: take the first SOH within the checksum field, else i+7
                    foundPos = i + 7;
                    for(j=i+4; j<=i+7; j++) {
                        if(buf[j] == SOH) {
                            foundPos = j;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        
        // Only the first trailer counts, so a buffer with several messages yields the end of the
        // first.
        return foundPos;
    }

    public static String getFieldByTag(String tag, byte[] buf, int startSearchPos, int endSearchPos)
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int tagLen;
        boolean bTagFound;
        StringBuffer sb = new StringBuffer(20);
        byte[] tagBytes;
        String value = "";
        // The pattern is SOH, tag, '=', so "35" cannot match inside "135=" or "350=".
        tagBytes = getUTF8Bytes(tag + symEqual);
        tagLen = tagBytes.length;
    //*****************************************************************************
    //  start searching tags...
    //*****************************************************************************
        bTagFound = true;
        // Only the first match counts; "" comes back when the tag is absent or its value is empty.
        for(i=startSearchPos; i< endSearchPos; i++) {
            if((buf[i] == SOH) && 
               ((i + tagLen + 1) <= endSearchPos)) {
                bTagFound = true;
                for(k=0; k<tagLen; k++) {
                    if(buf[i+k+1] != tagBytes[k]) {
                        bTagFound = false;
                        break;
                    }
                }
            }
            else {
                bTagFound = false;
            }
            if(bTagFound) {
                //find the tag!
                if((i + tagLen) < endSearchPos) {
                    // Each byte is cast to char, so non-ASCII UTF-8 values are not decoded. For
                    // example, SOH"35=A"SOH with tag "35" gives "A".
                    for(j= i + tagLen + 1; j<= endSearchPos; j++) {
                        if(buf[j] != SOH) {
                            sb.append((char) buf[j]);
                        }
                        else
                            break;
                    }
                    if(sb.length() > 0) {
                        value = sb.toString();
                    }
                    return value;
                }  
                else
                    //reach the end of the buffer, return immediately
                    return value;
            }
        }
        return value;
    }
    
    /**
     * 找到指定TAG字段在buffer中的起始位置,将SOH留在TAG之前
     * @param tag
     * @param buf
     * @param startSearchPos
     * @param endSearchPos
     * @return  -1 no found
     */
    public static int getFieldPosByTag(String tag, byte[] buf, int startSearchPos, int endSearchPos)
    {
        int i = 0;
        int k = 0;
        int tagLen;
        boolean bTagFound;
        byte[] tagBytes;
        int pos = -1;
        tagBytes = getUTF8Bytes(tag + symEqual);
        tagLen = tagBytes.length;
    //*****************************************************************************
    //  start searching tags...
    //*****************************************************************************
        bTagFound = true;
        for(i=startSearchPos; i< endSearchPos; i++) {
            if((buf[i] == SOH) && 
               ((i + tagLen + 1) <= endSearchPos)) {
                bTagFound = true;
                for(k=0; k<tagLen; k++) {
                    if(buf[i+k+1] != tagBytes[k]) {
                        bTagFound = false;
                        break;
                    }
                }
            }
            else {
                bTagFound = false;
            }
            if(bTagFound) {
                //find the tag!
                if((i + tagLen) < endSearchPos) {
                	// pos is the index of the SOH before the tag, e.g. 20 when buf[20..] reads
                	// SOH"35=".
                	pos = i;
                	return pos;
                }  
                else
                    //reach the end of the buffer, return immediately
                    return pos;
            }
        }
        return pos;
    }    
    
  //*****************************************************************************
    //  start searching tags...
    //*****************************************************************************
    public static byte[] getRawFieldByTag(String tag, byte[] buf, int startSearchPos, int endSearchPos)
    throws IOException
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int tagLen;
        boolean bTagFound;
        // Same search as getFieldByTag, but the value keeps its raw bytes for the caller to
        // decode. An empty value gives an empty array, and an absent tag gives null.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] tagBytes;
        tagBytes = getUTF8Bytes(tag + symEqual);
        tagLen = tagBytes.length;

        bTagFound = true;
        for(i=startSearchPos; i< endSearchPos; i++) {
            if((buf[i] == SOH) && 
               ((i + tagLen + 1) <= endSearchPos)) {
                bTagFound = true;
                for(k=0; k<tagLen; k++) {
                    if(buf[i+k+1] != tagBytes[k]) {
                        bTagFound = false;
                        break;
                    }
                }
            }
            else {
                bTagFound = false;
            }
            if(bTagFound) {
                //find the tag!
                if((i + tagLen) < endSearchPos) {
                    for(j= i + tagLen + 1; j<= endSearchPos; j++) {
                        if(buf[j] != SOH) {
                            baos.write(buf[j]);
                        }
                        else
                            break;
                    }                    
                    return baos.toByteArray();
                }  
                else
                    //reach the end of the buffer, return immediately
                    return null;
            }
        }
        return null;
    }    
     
    
}
