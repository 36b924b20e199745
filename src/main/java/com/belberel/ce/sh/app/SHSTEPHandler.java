package com.belberel.ce.sh.app;

import com.belberel.ce.app.CEContent;
import com.belberel.ce.config.PipeParams;
import com.belberel.ce.sjs.app.SjsSTEPHandler;
import com.belberel.ce.sjs.protocols.IChannel;

import java.util.Queue;

/**
 * Differs from its parent only in the logon, which sends both a user name and a password chosen by
 * clientSeq.
 */
public class SHSTEPHandler extends SjsSTEPHandler {
    public void init(PipeParams params,
            Queue<CEContent> mdQueue) throws Exception {
        super.init(params,mdQueue);
    }

    /**
     * Call by socket Client when connect TCP server successfully.
     * Login and set heart beat lapse.
     * @param channel IChannel.
     */
    public void channelConnected(IChannel channel) {
        log.info(new StringBuilder("SHSTEPHandler: ")
                .append("Connect to TCP Server successfully at channel")
                .append(channel)
                .append("...").toString());
        this.channel = channel;
        // Both username and passwd are read at clientSeq, so each must have an entry for every
        // configured host.
        sessionMgr.logon(username.get(clientSeq),passwd.get(clientSeq));
        sessionMgr.setIsSendHeartBt(true);
    }

}
