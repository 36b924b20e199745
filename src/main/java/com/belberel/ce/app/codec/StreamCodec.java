/*
 * Pass-through codec: decode copies all remaining input into one new heap buffer, rewound to the
 * start, and returns it as the only packet, keeping nothing between calls.
 */
package com.belberel.ce.app.codec;

import java.io.IOException;
import java.nio.ByteBuffer;

public class StreamCodec implements ICodec {

	@Override
	public ByteBuffer[] decode(ByteBuffer buf) throws IOException {
		ByteBuffer packet = ByteBuffer.allocate(buf.remaining());
		packet.put(buf);
		packet.rewind();
		return new ByteBuffer[] { packet };
	}

	@Override
	public ByteBuffer encode(ByteBuffer buf) throws IOException {
		return buf;
	}

	@Override
	public int getRemaining() {
		return 0;
	}

}
