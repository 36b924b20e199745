/*
 * Reassembles frames that arrive split across packets. store parses each complete frame through
 * MsgFactory and stashes any trailing partial bytes, which the next call puts in front of the new
 * packet. Both methods lock the instance because they share that leftover buffer.
 */
package com.belberel.ce.sjs.message;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MsgStore {
	/**
	 * just in case that a FIX msg was aggregated half by half in two continuous packets.
	 */
	private ByteBuffer unfinishedMsg = null;

	public synchronized List<AbstractMsg> store(ByteBuffer packet) {
		List<AbstractMsg> msgList = new ArrayList<AbstractMsg>();
		
		do {
			if (unfinishedMsg == null) {//unfinishedMsg为空一般是上一个packet最后有完整的msg
				if(packet.remaining() < 8) {//不足以解析出msgType和bodyLength的字节数
					unfinishedMsg = ByteBuffer.allocate(packet.remaining());
					unfinishedMsg.put(packet);
					unfinishedMsg.flip();
					
				} else {//足以包含msgType和bodyLength的字节数
					int pos = packet.position();
					// The absolute read peeks at the length without moving the position; a
					// negative length goes on to MsgFactory, which throws.
					int msgLength = packet.getInt(pos + 4);//get msgBodyLength
					
					// Stashing consumes the rest of the packet, so the loop ends after it.
					if (msgLength >= 0 && packet.remaining() < (long) msgLength + 8 + 4) { //小于一个完整msg的长度
						unfinishedMsg = ByteBuffer.allocate(packet.remaining());
						unfinishedMsg.put(packet);
						unfinishedMsg.flip();
						
					} else { //足以包含一个完整msg的长度
						msgList.add(MsgFactory.getInstance().getMessage(packet));
					}
				}
				
			} else { //只有报文被分成两部分才进行以下的操作
				ByteBuffer combinedBuffer = ByteBuffer.allocate(unfinishedMsg.remaining() + packet.remaining());
				combinedBuffer.put(unfinishedMsg);
				combinedBuffer.put(packet);
				combinedBuffer.flip();
				
				// The caller's buffer is cleared, and the loop goes on over the combined bytes,
				// which start with the stashed prefix.
				packet.clear();
				packet = combinedBuffer;
				
				unfinishedMsg.clear();
				unfinishedMsg = null;
				
				// packet refers to this same buffer, and because its capacity equals the bytes put
				// in, clear leaves position 0 and the limit at the full length.
				combinedBuffer.clear();
				combinedBuffer = null;
			}
		} while (packet.remaining() > 0);
		
		return msgList;
	}
	
	/**
	 * clear this store
	 * 
	 */
	public synchronized void clear() {
		if (unfinishedMsg != null) {
			unfinishedMsg.clear();
		}
		unfinishedMsg = null;
	}
}
