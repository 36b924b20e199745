/*
 * Turns alarms into LogQ log lines, choosing the level from the severity.
 */
package com.galnevel.idc.common.mmb;

import com.sseinfo.lddsidc.logger.LogQ;

public class AdminClient {
	
	public void sendAlarm(int severity,int logicCode, String logContent) {
		
		    // Severities 0 to 2 log as error, 3 as warning and 4 as info; any other value logs
		    // nothing, and logicCode is not used.
		    switch(severity)
		    {
		        case 0:
		        case 1:
		        case 2:
		          LogQ.error(logContent);
		          break;
		        case 3:
		          LogQ.warn(logContent);
		          break;
		        case 4:
		          LogQ.info(logContent);
		          break;
		    }			
		
	}

}
