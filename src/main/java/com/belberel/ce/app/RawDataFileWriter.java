package com.belberel.ce.app;

import com.belberel.ce.config.PipeParams;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Background thread that appends queued raw packets to one file per day under the configured path.
 * It writes only after init found a non-empty path.
 */
public class RawDataFileWriter extends Thread {
	/**
	 * static log Object
	 */
	private static final Logger log = Logger.getLogger(RawDataFileWriter.class);

	/**
	 * Formatters for file names
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	/**
	 * record date
	 */
	private String writeFileDate = "";

	/**
	 * dump raw data packet
	 */
	private List<ByteBuffer> dumpToFile = new ArrayList<ByteBuffer>();

	private String path;

	private BufferedOutputStream bos;

	private ErrorMessage lastErrorMsg;

	private AtomicBoolean isWrite = new AtomicBoolean(false);

	/**
	 * Constructor
	 */
	public RawDataFileWriter() {
		super();
	}

	public void init(PipeParams props, ErrorMessage lastErrorMessage) throws Exception {
		lastErrorMsg = lastErrorMessage;
		// A missing parameter becomes an empty path, which leaves writing off, so addRawData then
		// drops every packet.
		path = (props.getParameter("rawdataOutput.path") == null) ? "" : (String) props.getParameter("rawdataOutput.path");
		if (path.length() > 0) {
			isWrite.set(true);
		}
	}

	public void addRawData(ByteBuffer packet) {
		if (isWrite.get()) {
			synchronized (dumpToFile) {
				dumpToFile.add(packet);
			}
			// Wakes run() if it is waiting on this object because the queue was empty.
			synchronized (this) {
				this.notify();
			}
		}
	}

	public void addRawData(List<ByteBuffer> packets) {
		if (isWrite.get()) {
			synchronized (dumpToFile) {
				dumpToFile.addAll(packets);
			}
			synchronized (this) {
				this.notify();
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			if (dumpToFile != null && dumpToFile.size() > 0) {
				String curDate = dateFormat.format(new Date());
				// When the calendar day changes, the previous day's file is closed and a new file
				// named path + "rawdata_yyyyMMdd.dat" is opened for appending. The path is used as a
				// plain prefix, so it needs its own trailing separator. If the file cannot be opened,
				// the queued packets are dropped and the next packet tries again.
				if (!curDate.equals(writeFileDate)) {
					try {
						if (bos != null)
							bos.close();
						bos = new BufferedOutputStream(new FileOutputStream(path + "rawdata_"
								+ curDate + ".dat", true));
						writeFileDate = curDate;
					} catch (IOException e) {
						log.error("RawDataFileWriter.run() BufferedOutputStream new error:", e);
						lastErrorMsg.setLastMessage(60100, "RawDataFileWriter.run() BufferedOutputStream new error "
								+ e.getMessage());
						synchronized (dumpToFile) {
							dumpToFile.clear();
						}
						continue;
					}
				}
				synchronized (dumpToFile) {
					for (int i = 0; i < dumpToFile.size(); i++) {
						try {
							// Writes the bytes from position to limit, which a direct buffer has no
							// array for.
							ByteBuffer packet = dumpToFile.get(i).duplicate();
							byte[] bytes = new byte[packet.remaining()];
							packet.get(bytes);
							bos.write(bytes);
						} catch (IOException e) {
							log.error("RawDataFileWriter.run() bos write error.", e);

						}
					}
					// The queue is cleared under the same lock as the writes. addRawData blocks
					// meanwhile, so no packet added during a write is lost.
					dumpToFile.clear();
					try {
						bos.flush();
					} catch (IOException e) {
						log.error("RawDataFileWriter.run() bos flush error.", e);
					}

				}
			} else {
				// Sleeps until addRawData notifies; the size is checked again under the lock so a
				// notify that came first is not missed. An interrupt only repeats the loop.
				synchronized (this) {
					try {
						if (dumpToFile.size() == 0)
							this.wait();
					} catch (InterruptedException e) {
						// do nothing
					}
				}

			}

		}

	}
}
