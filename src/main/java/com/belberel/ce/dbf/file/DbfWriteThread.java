/*
 * Sets this thread up to write through a DbfWrite that shares the thread's writelock object.
 */
package com.belberel.ce.dbf.file;

import com.belberel.ce.mktdt.file.MktdtWriteThread;
import com.belberel.ce.mktdt.params.MessageParams;

public class DbfWriteThread extends MktdtWriteThread{

	@Override
	public void init(MessageParams params) {
		this.params = params;
		writer = new DbfWrite();
		writer.init(params, writelock);
	}
}
