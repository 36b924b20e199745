/*
 * Splits a byte stream into FIX or STEP messages. decode joins the bytes left from the previous
 * call with the new chunk. It then repeatedly finds a begin-string header and reads the body
 * length from tag 9 to compute the message end. Each complete message is wrapped as a slice of
 * that joined array. Incomplete bytes stay in workingBuf for the next call, so each stream needs
 * its own instance, with setFIXHeader called first unless the stream is FIXT.
 */
package com.belberel.ce.app.codec;

import com.belberel.ce.app.step.MessageHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.List;
import java.util.Vector;

public class STEPCodec implements ICodec {
	/**
	 * default buffer length: working buffer
	 */
	private static final int BUFSIZE = 1000000;

	/**
	 * char SOH, ascii 01
	 */
	private static final char SOH = (char) 0x01;

	/**
	 * working buffer
	 */
	private byte[] workingBuf = new byte[BUFSIZE];
	

	/**
	 * working buffer length
	 */
	private int workingBufLen = 0;

	// supported protocol headers: step|qda
	public static final String LFIX = "8=FIXT.1.1";
	public static final String STEP = "8=STEP.1.0.0";
	
	/* gets sequence of characters preceding 9=[bodylength] */
	private String FIXHeader = LFIX + SOH + "9";
	
	// bytes of header and trailer (begin string, "9=", delimiters, checksum field) not counted in the body length
	private int otherLen = 21;
	/** set when the body length could not be parsed */
	private boolean isParserError = false;
	
	public String getFIXHeader() {
		return FIXHeader;
	}

	/**
	 * Takes the full begin string. otherLen counts the bytes outside the body and its length
	 * digits: "8=STEP.1.0.0" (12) + SOH + "9=" + SOH + the 7-byte "10=nnn" trailer gives 23;
	 * FIXT's 10-character string gives 21. Any value other than LFIX gets 23.
	 */
	public void setFIXHeader(String fIXHeader) {
		FIXHeader = fIXHeader + SOH + "9";
		if (fIXHeader.equals(LFIX)) {
			otherLen = 21;
		} else {
			otherLen = 23;
		}
	}

	/**
	 * @param tag
	 * @param buf
	 *            : byte buffer array
	 * @param startSearchPos
	 * @param endSearchPos
	 * @return -1: not found, >0 start position of the tag 说明 返回标签在byteBuffer中的起始下标
	 */
	public static int getFieldPosByTag(String tag, byte[] buf, int startSearchPos, int endSearchPos) {
		// Linear scan for the bytes of tag + "=" in the platform charset. It returns the first
		// match only if at least one byte follows it before endSearchPos, else -1.
		int i = startSearchPos;
		int pos = -1;
		byte[] tagBytes = (tag + "=").getBytes(); // Tag=
		int tagLen = tagBytes.length;
		int k = 0;
		boolean bTagFound = true;
		for (i = startSearchPos; i < endSearchPos; i++) {
			if (i + tagLen <= endSearchPos) {
				bTagFound = true;
				for (k = 0; k < tagLen; k++) {
					try {
						if (buf[i + k] != tagBytes[k]) {
							bTagFound = false;
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (bTagFound == true) {
					if ((i + tagLen < endSearchPos)) {
						pos = i;
					}
					break;
				}
			}
		}
		return pos;
	}

	/*** -1:not found ***/
	protected int findSTEPStartPos(byte[] buf, int from, int to) {
		return getFieldPosByTag(FIXHeader, buf, from, to);
	}

	/**
	 * Returns the index one past the first message's end, or -1 when there is no header, the
	 * message is incomplete, or tag 9 fails to parse; a parse failure also sets isParserError.
	 * E.g. a FIXT header at 0 with 9=100 gives 0 + 100 + 3 + 21 = 124, accepted only if to >= 123.
	 */
	protected int findSTEPEndPos(byte[] buf, int from, int to) {
		int found = -1;
		String value = "0";
		int startPos = findSTEPStartPos(buf, from, to);
		if (startPos != -1) { // start pos found
			value = MessageHelper.getFieldByTag("9", buf, startPos, to);
			try {
				int bodyLen = Integer.parseInt(value);
				long end = (long) startPos + bodyLen + value.length() + otherLen;
				if (bodyLen < 0 || end > Integer.MAX_VALUE) {
					isParserError = true;
					return -1;
				}
				found = (int) end;
			} catch (Exception ex) {
				isParserError = true;
				ex.printStackTrace();
				return -1;
			}
			if (found - 1 <= to) {
				return found;
			} else {
				return -1;
			}
		}
		return found;
	}

	@Override
	public ByteBuffer[] decode(ByteBuffer buf) throws IOException {
		// Consumes the whole input buffer. inbuf is a fresh array on every call, so returned
		// slices are not overwritten by later calls.
		byte[] received = new byte[buf.remaining()];
		buf.get(received);

		// combine the working buffer with next arriving data
		byte[] inbuf = null;
		if (workingBufLen > 0) {
			inbuf = new byte[workingBufLen + received.length];
			System.arraycopy(workingBuf, 0, inbuf, 0, workingBufLen);
			System.arraycopy(received, 0, inbuf, workingBufLen, received.length);
		} else {
			inbuf = received;
		}

		List list = new Vector();
		int start = 0;
		int next = findSTEPEndPos(inbuf, start, inbuf.length - 1);
		while (next >= 0) {
			// Re-finds the header from start, so any bytes before it are skipped; if none is
			// found, nothing is kept for the next call.
			start = findSTEPStartPos(inbuf, start, inbuf.length - 1);
			if (start == -1) {
				workingBufLen = 0;
				break;
			}
			// A message is returned only when MessageHelper places the checksum field exactly at
			// next - 8; otherwise its bytes are passed over.
			int endPos = MessageHelper.getFieldPosByTag("10", inbuf, next - 8, next - 1);
			if (endPos == (next - 8)) {
				ByteBuffer packet = ByteBuffer.wrap(inbuf, start, next - start);
				list.add(packet);
			}

			start = next;
			// If 20 or fewer bytes follow start, the search stops and they become leftover.
			if ((inbuf.length - 1 - start) > 20) {
				next = findSTEPEndPos(inbuf, start, inbuf.length - 1);
			} else {
				next = -1;
			}
		}

		// After a bad body length, start advances by the header's byte count before the rest is
		// kept, so the next search begins beyond it.
		if (isParserError && (start != -1)) {
			start = start + FIXHeader.getBytes().length; // move the start pos
															// past the header
			if (start > inbuf.length) {
				workingBufLen = 0;
			}
		}

		// keep the unprocessed rest for the next call
		if (start <= inbuf.length && start >= 0) {
			workingBufLen = inbuf.length - start;
			if (workingBufLen > workingBuf.length) {
				workingBuf = new byte[workingBufLen];
			}
			if (workingBufLen > 0) {
				System.arraycopy(inbuf, start, workingBuf, 0, workingBufLen);
			}
		}

		if (isParserError) {
			isParserError = false;
		}

		int count = list.size();
		if (count > 0) {
			ByteBuffer[] pckts = new ByteBuffer[count];
			for (int i = 0; i < count; i++) {
				pckts[i] = (ByteBuffer) list.get(i);
			}
			return pckts;
		} else {
			// No complete message yields null, not an empty array.
			return null;
		}
	}

	@Override
	public ByteBuffer encode(ByteBuffer buf) throws IOException {
		return buf;
	}

	@Override
	public int getRemaining() {
		return workingBufLen;
	}

	/**
	 * Reads a file, named by the only argument or built in, in 180-byte chunks. Each chunk is fed
	 * through decode, and only packets whose running index is at least 28550 are printed.
	 */
	public static void main(String[] args) {
		String file = "C:/Users/Administrator/Desktop/upstream_20150710.dat";
		if (args.length == 1) {
			file = args[0];
		}

		try {
			System.out.println("opening: " + file + "...");
			FileInputStream fis = new FileInputStream(file);
			ReadableByteChannel channel = Channels.newChannel(fis);
			ByteBuffer inbuf = ByteBuffer.allocateDirect(180);
			STEPCodec codec = new STEPCodec();
			int count = 0;
			int read = 0;
			while (read != -1) {
				read = channel.read(inbuf);
				if (read == -1) {
					break;
				} else if (read < 180) {
					System.out.println("111");
				}
				if (read > 0) {
					inbuf.flip();
					ByteBuffer bbuf = ByteBuffer.allocateDirect(inbuf.remaining());
					bbuf.put(inbuf);
					bbuf.flip();
					inbuf.clear();
					ByteBuffer[] pckts = codec.decode(bbuf);
					if (pckts != null) {
						for (int i = 0; i < pckts.length; i++) {
							if ((count + i) < 28550)
								continue;
							byte[] tmp = new byte[pckts[i].remaining()];
							pckts[i].get(tmp);
							String step = new String(tmp, "UTF-8");
							System.out.println("msg [" + (count + i) + "]: " + step + " (len: " + tmp.length + ")");
							System.out.println("10");
						}
						count += pckts.length;
					}
				}

			}
			System.out.println("finished reading...");
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
