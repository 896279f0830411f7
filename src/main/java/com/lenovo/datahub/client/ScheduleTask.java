/*
 * Heartbeat job: each run builds a STATUS message carrying the Online status and this machine's
 * code, and sends its string form over the websocket given to the constructor.
 */
package com.lenovo.datahub.client;

import com.lenovo.datahub.client.request.Websock;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.meta.MessageData;
import com.lenovo.datahub.utils.MachineUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleTask implements Runnable{
	private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleTask.class);
	private Websock websock;
	public ScheduleTask(Websock websock){
		this.websock = websock;
	}
	
	@Override
	public void run() {
		MessageData message = new MessageData("STATUS");
		message.putData("status", Const.ClientStatus.Online);
		message.putData("machineCode", MachineUtil.getMachineCode());
		LOGGER.debug("send msg: {}", message);
		// An exception here escapes run(), and under scheduleWithFixedDelay that stops all later
		// runs.
		websock.getWebsocket().sendMessage(message.toString());
	}
}
