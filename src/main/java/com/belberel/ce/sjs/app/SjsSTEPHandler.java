/*
 * Adapts SjsHandler to STEP traffic: packetArrived() copies each raw packet to a VSSMktdtHandler
 * and queues it, and handler() drains that queue through a STEP codec. Each decoded message goes
 * to a STEPSessionManager, which receives logon, heartbeat and other session messages. Its raw
 * bytes are also batched into CEContent items on mdQueue. init() must run before any callback,
 * because it creates the session manager, the usernames and the market-data handler that the
 * callbacks use. startDay() and closeDay() act on the parent handler first and then on the
 * market-data handler.
 */
package com.belberel.ce.sjs.app;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.app.CEContent;
import com.belberel.ce.app.codec.ICodec;
import com.belberel.ce.app.codec.STEPCodec;
import com.belberel.ce.app.codec.STEPCodecFactory;
import com.belberel.ce.config.PipeParams;
import com.belberel.ce.mktdt.app.VSSMktdtHandler;
import com.belberel.ce.sh.app.STEPSessionManager;
import com.belberel.ce.sjs.protocols.IChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class SjsSTEPHandler extends SjsHandler {

	/**
	 * The codec is cast to STEPCodec in init(), so the factory has to return that type.
	 */
	protected ICodec codec = STEPCodecFactory.getInstance().createCodec();

	protected VSSMktdtHandler mktdtHandler;

	protected List<String> username;
	@Override
	public void init(PipeParams params, Queue<CEContent> mdQueue) throws Exception {

		// The parent is initialized first, and the loop below reads hostNumber from it.
		super.init(params, mdQueue);

		username = new ArrayList<String>();
		for(int i=0; i<hostNumber; i++) {
			// One username is read per host, under the keys streamhandler.username0, username1 and
			// so on; a missing key makes toString() throw and init() fail.
			username.add(params.getParameter("streamhandler.username" + i).toString());
		}
		((STEPCodec)codec).setFIXHeader("8=FIXT.1.1");
		
		sessionMgr = new STEPSessionManager();
		sessionMgr.init(params, this, this);
		
		mktdtHandler = new VSSMktdtHandler();
		mktdtHandler.init(params, null);
		mktdtHandler.start();
	}
	
    @Override
	public void handler() {
		ByteBuffer buf = null;
		while(!streamQueue.isEmpty()) {
			buf = streamQueue.poll();
			// Any received buffer counts as a sign of life for the heartbeat check, even if it
			// does not decode.
			sessionMgr.setReceivedHeartBt(true);
            ByteBuffer[] pckts = null;
			try {
				pckts = codec.decode(buf);
                if (pckts != null) {
                    for (int i = 0; i < pckts.length; i++) {
                    	msgCount++;
            			byte[] msgBytes = new byte[pckts[i].remaining()];
            			pckts[i].get(msgBytes);
            			
            			sessionMgr.processMsg(new String(msgBytes));
            			
            			byteContent.write(msgBytes);
            			byte[] byteContentCopy = byteContent.getData();
            			// Batches are emitted once they pass 4000 bytes: with 1500-byte messages
            			// the third gives 4500 bytes, so one item with count 3 is queued.
            			if(byteContentCopy.length > 4000) {
                	        // add to mdQueue
            	        	content.setMsgType(outputMsgtype);
            	        	content.setCount(msgCount);
            	        	content.setLen(byteContentCopy.length);
            	        	content.setContent(byteContentCopy);
                	        mdQueue.add(content);
                	        msgCount = 0;
                	        // A fresh CEContent is needed because the queued one now belongs to
                	        // the consumer reading mdQueue.
                	        content = new CEContent();
                	        byteContent.reset();
            			}
            		}
            	}				
			} catch (IOException e) {
				log.error("SjsSTEPHandler.handler() step decode error.", e);
			}			
		}
		
		// final streamQueue elements
		if(byteContent.getData().length > 0) {
			byte[] bytes = byteContent.getData();
			
			// add to mdQueue
	        content.setMsgType(outputMsgtype);
	        content.setCount(msgCount);
	        content.setLen(bytes.length);
	        content.setContent(bytes);
	        mdQueue.add(content);
	        msgCount = 0;
	        content = new CEContent();
	        byteContent.reset();
		}
		
		LogQ.flush();
	}
	
	@Override
	public void startDay() {
		super.startDay();
		mktdtHandler.startDay();
	}

	@Override
	public void closeDay() {
		super.closeDay();
		mktdtHandler.closeDay();
	}

	@Override
	public void channelConnected(IChannel channel) {
		log.info(new StringBuilder("SjsSTEPHandler: Connect to MDGW successfully at channel").append(channel).append("...").toString());
		this.channel = channel;
		// Username and password are taken at the same index, clientSeq, so both lists must be in
		// host order.
		sessionMgr.logon(username.get(clientSeq), passwd.get(clientSeq));
		
		sessionMgr.setIsSendHeartBt(true);
	}
		
	@Override
	public void packetArrived(IChannel channel, ByteBuffer[] packets) {
		for(int i = 0; i<packets.length; i++) {
			byte[] packetBytes = new byte[packets[i].remaining()];
			packets[i].get(packetBytes);
						
			// The market-data handler gets its own copy of the bytes before they are queued for
			// decoding.
			mktdtHandler.dateReceived(packetBytes);
			 
			ByteBuffer buf = ByteBuffer.wrap(packetBytes);
			streamQueue.add(buf);
		}
		
		lastStreamUpdatedTime = System.currentTimeMillis();
	}
}
