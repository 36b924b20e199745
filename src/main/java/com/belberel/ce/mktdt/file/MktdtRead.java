package com.belberel.ce.mktdt.file;

import com.belberel.ce.app.ErrorMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * @description A utility class to access mktdt using RandomAccessFile.
 * 
 */
public class MktdtRead {

	/**
	 * Double-buffered reader: content_used holds the last accepted file contents, and read() fills
	 * the other buffer and compares it against them.
	 */
	private static final Logger log = Logger.getLogger(MktdtRead.class);

	public static final int FILE_MAXLENGTH = 100 * 1024 * 1024; // file max
	public static final int BUFFER_SIZE = 60 * 1024; // read size;
	private int txtLength; // file length
	private int maxlength = 2 * 1024 * 1024; // buffer capacity
	private int rdpos; // current line position
	private String filePath;
	private RandomAccessFile accessFile = null;

	private ByteBuffer content_used; // A buffer for file content.
	private ByteBuffer content_one, content_two; // two buffers for switching
													// at runtime.
	private int endLen; // length of the trailing end segment

	protected ErrorMessage lastMsg;

	public void setLastMessage(ErrorMessage msg) {
		lastMsg = msg;
	}

	// constructor function
	public MktdtRead() {
		content_one = null;
		content_two = null;
		endLen = 0;
		filePath = "";
		allocatebuffer();
		txtLength = 0; // file length
		rdpos = 0; // buffer read stream position
	}

	protected void allocatebuffer() {
		if (content_one != null)
			content_one.clear();
		if (content_two != null)
			content_two.clear();
		content_one = ByteBuffer.allocate(maxlength);
		content_two = ByteBuffer.allocate(maxlength);
		content_used = content_one;
	}

	// whether the market ascii txt file to re-read and analysis
	public int isModify() {
		return read(0);
	}

	// get txt file path
	public String getFilePath() {
		return filePath;
	}

	// get txt file length
	public int getTxtLength() {
		return txtLength;
	}

	public void setFilePath(String filePath) {
		// Closing here makes the next open() use the new path.
		if (accessFile != null) {
			try {
				accessFile.close();
			} catch (IOException e) {
				log.error(new StringBuilder("MktdtRead.setFilePath accessFile close ").
						append(filePath).append(" error").toString(), e);
			}
			accessFile = null;
		}
		this.filePath = filePath;
	}

	public void setEndLen(int endLen) {
		this.endLen = endLen;
	}

	public int getEndLen() {
		return endLen;
	}

	public boolean open() {
		if (accessFile == null) {
			try {
				accessFile = new RandomAccessFile(filePath, "r");
				long fileLength = accessFile.length();
				if (fileLength > FILE_MAXLENGTH) {
					log.error(new StringBuilder("MktdtRead.open file ").append(filePath).
							append(",more than max processing.").toString());
					// Closing makes the next open() check the file again.
					accessFile.close();
					accessFile = null;
					return false;
				}
				// The buffers only grow, to the file length plus 128 KB of headroom so a slightly
				// longer file still fits. For example, a 3 MB file gives 3 MB + 128 KB.
				if (maxlength < fileLength + 128 * 1024) {
					maxlength = (int) (fileLength + 128 * 1024);
					allocatebuffer();
				}
			} catch (FileNotFoundException e) {
				log.error(new StringBuilder("MktdtRead.open file ").append(filePath).
						append(" error,it does not exist.").toString(), e);
				return false;
			} catch (IOException e) {
				log.error(new StringBuilder("MktdtRead.open file ").append(filePath).
						append(" error.").toString(), e);
				// Closes the handle, if any, so the next open() tries again.
				setFilePath(filePath);
				return false;
			}
		}
		return true;
	}

	/**
	 * @param[in] mode 0 = for check, 1= read.
	 * @return -1=open error;-2=read error;-3 read to endless loop;-4 read
	 *         blank;0 unchanged or too long;or,file length.
	 */
	public int read(int mode) {
		if (!open())
			return -1;
		try {
			accessFile.seek(0);
		} catch (IOException e) {
			log.error(new StringBuilder("MktdtRead.read() read ").append(filePath).append(" error.").toString(), e);
			return -2;
		}
		ByteBuffer content_free = null; // an empty buffer
		if (content_used == content_one)
			content_free = content_two;
		else
			content_free = content_one;
		content_free.clear();

		int inLen = 0;
		int rdLen;
		int cycleindex = 0;
		byte[] chunk = new byte[BUFFER_SIZE];
		do {
			try {
				rdLen = accessFile.read(chunk);
				if (rdLen > 0) {
					content_free.put(chunk, 0, rdLen);
					inLen += rdLen;
				}
				// A read shorter than BUFFER_SIZE is taken as end of file, and -1 at end of file
				// also lands here.
				if (rdLen < BUFFER_SIZE) {
					if (inLen == 0) {
						return -4;
					}
					content_used.rewind();
					byte[] byteused = new byte[content_used.remaining()];
					content_used.get(byteused);
					content_free.flip();
					byte[] bytefree = new byte[content_free.remaining()];
					content_free.get(bytefree);
					if (Arrays.equals(byteused, bytefree)) {
						return 0;
					}
					// Mode 0 only reports a change and keeps the old contents, so a later read(1)
					// compares against the same data again.
					if (mode == 1) {
						rdpos = 0;
						// Swaps buffers: the new data becomes current and the old buffer is
						// cleared on the next read.
						content_used = content_free;
						txtLength = inLen;
					}
					return inLen;
				}

				if (maxlength - inLen < BUFFER_SIZE) {
					log.error(new StringBuilder("MktdtRead.read() ").append(filePath).append(" filelength more than allocatebuffer.").toString());
					// Closing makes the next open() re-measure the file and enlarge the buffers
					// before retrying.
					accessFile.close();
					accessFile = null;
					return 0;
				}
			} catch (IOException e) {
				log.error(new StringBuilder("MktdtRead.read() ").append(filePath).append(" error.").toString(), e);
				return -2;
			}
		} while (cycleindex++ < 2000);

		return -3;
	}

	/**
	 * get a line-data from *.txt file
	 * 
	 * @param buffer
	 *            output buffer
	 * @param size
	 *            allowed buffer size;
	 * @return 0 : end of read;>0 : normal read,means read out char length; -1 :
	 *         read more than size of buffer.
	 */
	public int getLine(ByteBuffer buffer, int size) {
		buffer.clear();
		if (rdpos >= txtLength)
			return 0; // end of read stream;

		int pos = 0;
		while (rdpos < txtLength && pos < size) {
			buffer.put(content_used.get(rdpos++));
			// The returned length includes the '\n'. If size or the content runs out first, -1 is
			// returned but the bytes read stay consumed.
			if (buffer.get(pos++) == '\n') {
				buffer.flip();
				return pos; // read successfully
			}
		}
		return -1; // read more than size of buffer
	}

	/**
	 * get a line-data, and assign data length
	 * 
	 * @param buffer
	 *            output buffer
	 * @param size
	 *            allowed buffer size
	 * @param recLen
	 *            record length
	 * @return 0 : end of read;>0 : normal read,means read out char length; -1 :
	 *         read more than size of buffer or content.
	 */
	public int getLine(ByteBuffer buffer, int size, int recLen) {
		buffer.clear();
		if (rdpos >= txtLength)
			return 0;
		// Fixed-length record. On -1, rdpos does not move.
		if (rdpos + recLen <= txtLength && recLen <= size) {
			buffer.put(content_used.array(), rdpos, recLen);
			buffer.flip();
		} else {
			return -1;
		}
		rdpos += recLen;
		return recLen;
	}

	/**
	 * get a line-data from the body (excluding the end segment), and assign
	 * data length
	 * 
	 * @param buffer
	 *            output buffer
	 * @param size
	 *            allowed buffer size
	 * @param recLen
	 *            record length
	 * @return 0 : end of read;>0 : normal read,means read out char length; -1 :
	 *         read more than size of buffer or body.
	 */
	public int getLineByBody(ByteBuffer buffer, int size, int recLen) {
		buffer.clear();
		// The body excludes the last endLen bytes. For example, with txtLength 1000 and endLen 20,
		// records must end by offset 980.
		if (rdpos >= txtLength - endLen)
			return 0;
		if (rdpos + recLen <= txtLength - endLen && recLen <= size) {
			buffer.put(content_used.array(), rdpos, recLen);
			buffer.flip();
		} else {
			return -1;
		}

		rdpos += recLen;
		return recLen;
	}

	/**
	 * copy data from the current position without advancing it
	 * 
	 * @param buffer
	 *            output buffer
	 * @param readLen
	 *            length to copy
	 * @return 0 : end of read;>0 : copied length; -1 : read more than content.
	 */
	public int getContent(ByteBuffer buffer, int readLen) {
		buffer.clear();
		if (rdpos >= txtLength)
			return 0;
		// Peeks without advancing rdpos.
		if (rdpos + readLen <= txtLength) {
			buffer.put(content_used.array(), rdpos, readLen);
			buffer.flip();
		} else {
			return -1;
		}

		return readLen;
	}

	public int getContentByBody(ByteBuffer buffer, int readLen) {
		buffer.clear();
		if (rdpos >= txtLength - endLen)
			return 0;
		if (rdpos + readLen <= txtLength - endLen) {
			buffer.put(content_used.array(), rdpos, readLen);
			buffer.flip();
		} else {
			return -1;
		}

		return readLen;
	}

	public int getContent(ByteBuffer buffer, int pos, int readLen) {
		buffer.clear();
		if (pos >= txtLength)
			return 0;
		if (pos + readLen <= txtLength) {
			buffer.put(content_used.array(), pos, readLen);
			buffer.flip();
		} else {
			return -1;
		}

		return readLen;
	}

	public int generateCheckSum(byte[] bytes) {

		// the last 4 bytes are not included.
		int sum = 0;
		// Skips the trailer: three checksum digits plus a one-byte line break. Input shorter than
		// 4 bytes gives 0.
		for (int i = 0; i < bytes.length - 4; i++)
			sum += (bytes[i] & 0xFF);
		return sum % 256;

	}

	public int generateCheckSum() {
		// Rewinding is needed because earlier reads may have moved the position, while the getLine
		// methods use absolute indexes and ignore it.
		content_used.rewind();
		byte[] bytes = new byte[content_used.remaining()];
		content_used.get(bytes);
		return generateCheckSum(bytes);
	}
}
