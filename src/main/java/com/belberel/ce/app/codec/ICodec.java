/*
 * Codec contract: decode splits received bytes into packets; getRemaining reports bytes held over.
 */
package com.belberel.ce.app.codec;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ICodec {
	ByteBuffer[] decode(ByteBuffer buf) throws IOException;

	ByteBuffer encode(ByteBuffer pkt) throws IOException;
	
	int getRemaining();
}
