/*
 * Connects to one of several configured gateway hosts, collects the raw packets in streamQueue,
 * turns them into messages through MsgStore and forwards them to mdQueue as CEContent batches.
 * init reads the configuration, builds one BlockedIOClient per host and starts a connector thread
 * that waits on clientCtrl. startDay wakes both that thread and the run loop. A disconnect calls
 * changeCS, which retries the current host once and then moves to the next one. In handler,
 * session messages go to sessionMgr, each news message is sent on its own, and other messages are
 * packed until sendPacketSize bytes.
 */
package com.belberel.ce.sjs.app;

import com.belberel.ce.app.AbstractHandler;
import com.belberel.ce.app.CEContent;
import com.belberel.ce.app.codec.ByteData;
import com.belberel.ce.app.codec.StreamCodecFactory;
import com.belberel.ce.config.PipeParams;
import com.belberel.ce.sjs.message.AbstractMsg;
import com.belberel.ce.sjs.message.MsgStore;
import com.belberel.ce.sjs.protocols.BlockedIOClient;
import com.belberel.ce.sjs.protocols.IChannel;
import com.belberel.ce.sjs.protocols.IConnection;
import com.belberel.ce.sjs.protocols.ISessionManager;
import com.belberel.ce.sjs.protocols.ISocketClientListener;
import com.belberel.ce.sjs.protocols.SessionManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * SjsHandler receives market data stream and puts it into local
 * queues.
 */
public class SjsHandler extends AbstractHandler implements IConnection,ISocketClientListener,ISessionManager {
	/**
	 * Logger.
	 */
	protected static final Logger log = Logger.getLogger(SjsHandler.class);
	/**
	 * Local queue to output messages.
	 */
	protected Queue<CEContent> mdQueue;
	/**
	 * Configuration parameters.
	 */
	protected PipeParams params;
	/**
	 * When true, the next changeCS() retries the current host; otherwise it
	 * switches to the next host.
	 */
	protected AtomicBoolean reTry = new AtomicBoolean(true);
	/**
	 * Client No.
	 */
	protected AtomicInteger clientNo = new AtomicInteger(0);
	/**
	 * Current client sequence
	 */
	protected int clientSeq = 0;
	/**
	 * One client per host. The index lines up with host, port and passwd, and clientSeq selects
	 * the active entry.
	 */
	protected List<BlockedIOClient> client;
	/**
	 * List of host names.
	 */
	protected List<String> host;
	/**
	 * List of ports.
	 */
	protected List<Integer> port;
	/**
	 * List of passwords.
	 */
	protected List<String> passwd;
	/**
	 * Current IChannel.
	 */
	protected IChannel channel;
	/**
	 * Host number
	 */
	protected int hostNumber;

	/**
	 * Message store
	 */
	protected MsgStore msgStore;
	/**
	 * Created in init with this object as both its listener and its connection. It handles logon,
	 * heartbeats and sequence checks.
	 */
	protected SessionManager sessionMgr;

	/**
	 * init replaces this default with msgout.msgtype, which is required.
	 */
	protected String outputMsgtype = "5301";
	/**
	 * The batch being filled. msgCount counts the messages held in byteContent, and every push to
	 * mdQueue resets both and starts a new CEContent.
	 */
	protected CEContent content = null;
	protected int msgCount;

	protected ByteData byteContent;
	/**
	 * Socket Client connect thread.
	 */
	protected Thread clientBuild;

	/**
	 * Monitor for the connector thread, which is woken by createConn.
	 */
	protected Object clientCtrl = new Object();

	protected boolean showMsg = false;
	/**
	 * Flush threshold in bytes, replaced by the required Content.packetMaxSize.
	 */
	protected int sendPacketSize = 4000;
	/*
	 * (non-Javadoc)
	 *
	 * @see com.belberel.ce.app.AbstractHandler#init(com.belberel.ce.config
	 * .PipeParams, java.util.Queue)
	 */
	public void init(PipeParams params,Queue<CEContent> mdQueue) throws Exception {
		this.params = params;
		this.mdQueue = mdQueue;
		msgStore = new MsgStore();
		// packetArrived adds buffers and handler polls them; a concurrent queue lets these run on
		// different threads.
		streamQueue = new ConcurrentLinkedQueue<ByteBuffer>();

		content = new CEContent();
		byteContent = new ByteData();

		Object paramValue = params.getParameter("msgout.msgtype");

		if (paramValue == null || paramValue.toString().trim().equals("")) {
			log.error("MktdtHandler.init() invalid number format or no value for OUTPUT_MSGTYPE.");
			throw new Exception(
					"MktdtHandler.init() invalid number format or no value for OUTPUT_MSGTYPE.");
		} else {
			outputMsgtype = paramValue.toString();
		}

		paramValue = params.getParameter("ShowMessage");

		if( paramValue != null && paramValue.toString().trim().equals( "true" ) ){
			showMsg = true;
		}

		paramValue = params.getParameter("Content.packetMaxSize");

		if (paramValue == null || paramValue.toString().trim().equals("")) {
			log.error("MktdtHandler.init() invalid number format or no value for Content.packetMaxSize.");
			throw new Exception(
					"MktdtHandler.init() invalid number format or no value for Content.packetMaxSize.");
		} else {
			// A value that is not numeric makes parseInt throw, and init then fails.
			sendPacketSize = Integer.parseInt(paramValue.toString());

			sessionMgr = new SessionManager();
			sessionMgr.init(params,this,this);

			this.setName("SjsHandler");
			// Defaults to one host when missing. A value of 3 reads keys 0 to 2, as in
			// streamhandler.host0 through streamhandler.host2.
			hostNumber = Integer.parseInt(String.valueOf(params
					.getParameter("streamhandler.host.number") == null ? "1"
					: params.getParameter("streamhandler.host.number")));

			host = new ArrayList<String>();
			port = new ArrayList<Integer>();
			passwd = new ArrayList<String>();
			client = new ArrayList<BlockedIOClient>();

			for (int i = 0;i < hostNumber;i++) {
				// Every indexed key must be present. A missing one that comes back as null fails
				// on toString.
				passwd.add(params.getParameter("streamhandler.pwd" + i).toString());

				Properties clientProps = new Properties();

				host.add(params.getParameter("streamhandler.host" + i).toString());
				port.add(Integer.parseInt(params.getParameter("streamhandler.port" + i).toString()));

				clientProps.put("rt.host",params.getParameter("streamhandler.host" + i));
				clientProps.put("rt.port",params.getParameter("streamhandler.port" + i));

				// The receive buffer size is required too, because Properties rejects null values.
				clientProps.put("rt.socket.recv.bufsize",params.getParameter("streamhandler.recvbufsize" + i));

				BlockedIOClient newClient = new BlockedIOClient();
				// All clients share one clientNo counter.
				newClient.init(clientProps,this,StreamCodecFactory.getInstance(),clientNo);
				client.add(newClient);
			}

			// While open, the thread pauses for RT_WAIT, starts the current client and then blocks
			// on clientCtrl until createConn notifies it. While closed, it waits until notified.
			clientBuild = new Thread("SocketClientThread") {
				public void run() {
					while (true) {
						if (isOpen.get()) {
							try {
								log.info("Notify MDGW client of new connection.");
								sleep(RT_WAIT);
								// clientSeq is read at this moment, so a host switch made by
								// changeCS takes effect on the next pass.
								client.get(clientSeq).startClient();

								synchronized (clientCtrl) {
									try {
										clientCtrl.wait();
									} catch (InterruptedException e) {
									}

								}
							} catch (Exception e) {
								log.error("Connect to MDGW Error....",e);
								// The notify inside changeCS finds no waiter here. The loop
								// reconnects by itself after RT_WAIT.
								changeCS();
							}
						} else {
							synchronized (clientCtrl) {
								try {
									// Checked inside the lock, so a startDay that set isOpen just
									// before is not missed. Its notify also needs this lock.
									if (!isOpen.get())
										clientCtrl.wait();
								} catch (InterruptedException e) {
								}

							}
						}
					}
				}
			};
			clientBuild.setPriority(Thread.NORM_PRIORITY);
			clientBuild.start();
		}
	}


	/**
	 * Handler-thread loop. It waits on this object while closed, and startDay wakes it. It sleeps
	 * 1 ms only when nothing is queued.
	 */
	public void run() {
		long interval = 1;

		while (true) {
			synchronized (this) {
				if (!isOpen.get()) {
					try {
						wait();
					} catch (InterruptedException e) {
						log.error("SjsHandler.run() wait error.",e);
					}
				}
			}

			this.handler();

			if (streamQueue.isEmpty()) {
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belberel.ce.app.AbstractHandler#handler()
	 */
	public void handler() {
		ByteBuffer buf = null;
		List<AbstractMsg> msgList = null;

		// Drains every queued buffer. MsgStore returns the list of messages it forms from each
		// one.
		while (!streamQueue.isEmpty()) {
			buf = streamQueue.poll();
			msgList = msgStore.store(buf);
			// Any arriving data counts as a heartbeat for the timeout check.
			sessionMgr.setReceivedHeartBt(true);

			for (AbstractMsg msg : msgList) {
				// Runs for every message, including ones whose checksum then fails.
				sessionMgr.processLostMsg(msg);

				if (!sessionMgr.checkSum(msg)) {
					log.error(new StringBuilder("SjsHandler.handler() ")
							.append("checksum error, msg[")
							.append(msg.getMsgHeader().getMsgType())
							.append(",")
							.append(msg.getMsgHeader().getBodyLength())
							.append("]").append("[").append(msg).append("]")
							.toString());
					// Error code 50010 is recorded, and the message is not forwarded.
					lastErrorMsg.setLastMessage( 50010, new StringBuilder("SjsHandler.handler() checksum error, msg[")
					.append(msg.getMsgHeader().getMsgType())
					.append(",")
					.append(msg.getMsgHeader().getBodyLength())
					.append("]").toString() );
				} else {
					switch (msg.getMsgHeader().getMsgType()) {
					case AbstractMsg.LOGON:
					case AbstractMsg.LOGOUT:
					case AbstractMsg.HEARTBEAT:
						// session-level messages
						sessionMgr.processMsg(msg);
						break;
					// The pending batch is flushed first so order is kept, then the news message
					// goes out alone with count 1. For example, 3 pending messages give one batch
					// with count 3, then a news batch with count 1.
					case AbstractMsg.NEWS:

						byte[] bytes = byteContent.getData();
						if (bytes.length > 0) {
							content.setMsgType(outputMsgtype);
							 content.setCount(msgCount);
							 content.setLen(bytes.length);
							 content.setContent(bytes);
							mdQueue.add(content);
						}
						
						msgCount = 0;
						byteContent.reset();

						content = new CEContent();

						byte[] msgBytesCopy = msg.toByteBuffer().array();
						msgCount++;

						content.setMsgType(outputMsgtype);
						content.setCount(msgCount);
						content.setLen(msgBytesCopy.length);
						content.setContent(msgBytesCopy);
						mdQueue.add(content); 
						
						msgCount = 0;
						byteContent.reset();

						content = new CEContent();
						break;		
					// Data is appended and flushed once the total reaches sendPacketSize. With a
					// size of 4000 and messages of 1500 bytes, the third message makes 4500 and
					// flushes a batch with count 3, so a batch can exceed the threshold by up to
					// one message.
					default:
						msgBytesCopy = msg.toByteBuffer().array();

						byteContent.write(msgBytesCopy);
						msgCount++;
						byte[] byteContentCopy = byteContent.getData();

						if (byteContentCopy.length >= sendPacketSize) {
							content.setMsgType(outputMsgtype);
							content.setCount(msgCount);
							content.setLen(byteContentCopy.length);
							content.setContent(byteContentCopy);
							mdQueue.add(content);
						
							msgCount = 0;
							byteContent.reset();

							content = new CEContent();
						}

						break;
					}
				}
			}
		}

		// What is left is flushed after each drain, so data does not wait for the next packet.
		if (byteContent.getData().length > 0) {
			byte[] bytes = byteContent.getData();
			content.setMsgType(outputMsgtype);
			content.setCount(msgCount);
			content.setLen(bytes.length);
			content.setContent(bytes);
			mdQueue.add(content);
			
			msgCount = 0;
			byteContent.reset();

			content = new CEContent();
		}
	}

	/**
	 * Retry the current host once, then switch to the next host, and
	 * reconnect.
	 */
	public void changeCS() {
		if (reTry.get()) {
			reTry.set(false);
		} else {
			reTry.set(true);
			clientSeq = (clientSeq + 1) % hostNumber;
			log.warn(new StringBuilder("SjsHandler.changeCS() ")
					.append("change to ").append(host.get(clientSeq))
					.append(":").append(port.get(clientSeq)).toString());
		}

		createConn();
	}

	/**
	 * Wake the connecting thread so it (re)connects.
	 */
	public void createConn() {
		synchronized (clientCtrl) {
			// In this class only the connector thread waits on clientCtrl, so it is the one woken.
			clientCtrl.notify();
		}
	}

	/**
	 * Stops the current client. A failure is only logged.
	 */
	public void closeConn() {
		try {
			client.get(clientSeq).stopClient();
		} catch (Exception e) {
			log.error(new StringBuilder("SjsHandler.close() client ").append(clientSeq).append(" stop client error.").toString(),e);
		}
	}

	@Override
	public void startDay()
	{
		// isOpen is set before the notifications, so the woken threads see the handler open. Old
		// buffers and stored messages are cleared first.
		isOpen.set(true);
		streamQueue.clear();
		msgStore.clear();
		createConn();

		synchronized (this) {
			this.notify();
		}
	}


	@Override
	public void closeDay()
	{
		// Once isOpen is false, the disconnect that follows is logged at info level. The
		// connector, woken by changeCS, then finds the handler closed and waits.
		isOpen.set(false);
		closeConn();
	}

	@Override
	public void channelConnected(IChannel channel) {
		log.info(new StringBuilder("SjsHandler: ")
				.append("Connect to MDGW successfully at channel")
				.append(channel).append("...").toString());
		this.channel = channel;
		// Clears leftovers from the previous link so they are not mixed with the new one, then
		// logs on with the password of the current host.
		streamQueue.clear();
		msgStore.clear();
		sessionMgr.logon(passwd.get(clientSeq));
		sessionMgr.setIsSendHeartBt(true);
	}

	@Override
	public void channelDisconnected(IChannel channel) {

		if(isOpen.get())
			log.error(new StringBuilder("SjsHandler.channelDisconnected(): ")
					.append("channel: ").append(channel)
					.append(" disconnected MDGW.").toString());
		else
			log.info(new StringBuilder("SjsHandler.channelDisconnected(): ")
					.append("channel: ").append(channel)
					.append(" disconnected MDGW.").toString());

		// Heartbeats stop before changeCS retries or moves to the next host.
		sessionMgr.setIsSendHeartBt(false);
		changeCS();
	}

	@Override
	public void channelException(IChannel channel,Exception e) {
		if(isOpen.get())
			log.error(new StringBuilder("SjsHandler.channelException(): ")
			.append("channel: ").append(channel).toString(),e);
		else
			log.info(new StringBuilder("SjsHandler.channelException(): ")
			.append("channel: ").append(channel)
			.append(" ").append(e.toString()).toString());
	}

	@Override
	public void packetArrived(IChannel channel,ByteBuffer[] packets) {
		// The receive time feeds the stream timeout.
		streamQueue.addAll(Arrays.asList(packets));
		lastStreamUpdatedTime = System.currentTimeMillis();
	}

	@Override
	public void packetSent(IChannel channel,ByteBuffer packet) {

	}

	@Override
	public void sendMessage(ByteBuffer pckt) {
		// With no channel, the packet is dropped. An IOException is ignored, so callers get no
		// signal that a send failed.
		if (channel != null) {
			try {
				channel.sendPacket(pckt);
			} catch (IOException e) {
			}
		}
	}
}
