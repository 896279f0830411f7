/*
 * Listens on the server websocket and keeps it alive: connect dials through RequestWebServer,
 * onOpen registers this machine with a CONF_CLIENT message, onMessage dispatches server commands,
 * and onClose redials. A shared failure counter drives exponential backoff between attempts and is
 * reset once a connection opens.
 */
package com.lenovo.datahub.client.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lenovo.datahub.client.ClientMain;
import com.lenovo.datahub.client.bak.FileTask;
import com.lenovo.datahub.client.conf.Config;
import com.lenovo.datahub.client.conf.Task;
import com.lenovo.datahub.client.utils.LocalConfig;
import com.lenovo.datahub.job.JobExecute;
import com.lenovo.datahub.job.JobMeta;
import com.lenovo.datahub.meta.LogMeta;
import com.lenovo.datahub.meta.MessageData;
import com.lenovo.datahub.utils.HostUtil;
import com.lenovo.datahub.utils.MachineUtil;

import i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.asynchttpclient.ws.WebSocket;
import org.asynchttpclient.ws.WebSocketTextListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Websock implements WebSocketTextListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(Websock.class);

	private Config config;

	/**
	 * Used only by dealTask; both fields stay null when the no-argument constructor is used.
	 */
	private Queue<List<FileTask>> fileQueue;

	private WebSocket websocket;
	
	/**
	 * Incremented by failed handshakes and closes and zeroed by onOpen, so the backoff grows only
	 * across consecutive failures.
	 */
	private AtomicInteger continuousFailTimes = new AtomicInteger(0);
	
	public Websock(){}

	public Websock(Config config, Queue<List<FileTask>> fileQueue) {
		this.config = config;
		this.fileQueue = fileQueue;
	}

	public void connect() {
		// Tries again until a handshake succeeds; any other exception type is only logged and
		// ends reconnection here.
		for (;;) {
			int times =  continuousFailTimes.get();
		
			if(times > 0) {
				try {
					// Delay is 5 s times 2 to the count: 1 gives 10 s, 2 gives 20 s, 3 gives 40 s,
					// and 4 would give 80 s, so it is capped at 60 s and the count is reset,
					// making the next wait 10 s again.
					long sleepTime = (long)Math.pow(2, times)*5000;
				
					if(sleepTime > 60*1000) {
						sleepTime = 60*1000;
						continuousFailTimes.set(0);
					}
				
					LOGGER.info("{}s later, reconnect again", sleepTime/1000);
				
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					LOGGER.error("InterruptedException", e);
				}
			}
		
			try {
				websocket = RequestWebServer.requestWebsockConnection(this);
				LOGGER.info("Datahub client connected, status: online");
				LOGGER.debug("WebsockUrl={}", LocalConfig.getWebsockUrl());
			} catch (InterruptedException | ExecutionException e) {
				LOGGER.error("InterruptedException | ExecutionException",e);
				continuousFailTimes.incrementAndGet();
				continue;
			} catch (Exception ex) {
				LOGGER.error("", ex);
			}
			return;
		}
	}

	@Override
	public void onOpen(WebSocket websocket) {
		// An open connection ends the failure streak, so the next drop starts backoff from its
		// shortest step.
		continuousFailTimes.set(0);
		String machineCode = MachineUtil.getMachineCode();
		// A fresh Config holding only machine code, IP and hostname is sent, separate from the
		// config field.
		Config config = new Config();
		config.setMachineCode(machineCode);
		config.setIp(HostUtil.IP);
		config.setHostName(HostUtil.HOSTNAME);
		MessageData msg = new MessageData("CONF_CLIENT");
		msg.putData("config", config.toString());
		websocket.sendMessage(msg.toString());
	}

	@Override
	public void onMessage(String message) {
		LOGGER.debug("received message from server. msg={}", message);
		try {
			MessageData msg = JSONObject.parseObject(message, MessageData.class);
			// Text that parses to no object is logged and ignored.
			if (msg == null) {
				LOGGER.info("received message from server. msg={}", message);
				return;
			}
			String cmd = msg.getCmd();
			if ("RUN_JOB".equals(cmd)) {
				String text = msg.getData().getString("job");
				Long logId = msg.getData().getLong("logId");
				JobMeta job = JSON.parseObject(text, JobMeta.class);
				// The log id arrives beside the job JSON rather than inside it, so it is set
				// before the job runs.
				job.setLogId(logId);
				JobExecute exe = new JobExecute(job);
				// Runs on the client's job pool so the websocket listener thread is not blocked by
				// the job.
				ClientMain.JOBS_THREAD_POOL.execute(exe);
			} else if ("SEND_LOG".equals(cmd)) {
				LogMeta log = JSON.parseObject(msg.getData().getString("log"), LogMeta.class);
				LOGGER.info(log.getMsg());
			} else if ("SHUTDOWN".equals(cmd)) {
				String user = msg.getData().getString("userName");
				String clientName = msg.getData().getString("clientName");
				LOGGER.info(Messages.getMessage("INFO_00062", user, clientName));
				LOGGER.info("Datahub client stoped.");
				// Ends the whole JVM with status 1 right after logging.
				System.exit(1);
			} else if ("STATUS".equals(cmd)) {
				LOGGER.debug("received message from server. msg={}", msg.getData());
			} else {
				LOGGER.info("received message from server, unknow command. msg={}", message);
			}
		} catch (Exception e) {
			// Any parse or handling error is logged with the raw text and swallowed, so the
			// listener keeps receiving.
			LOGGER.error(message, e);
		}
	}

	@Override
	public void onClose(WebSocket websocket) {
		LOGGER.info("Websocket to {} closed", websocket.getRemoteAddress());

		// Counting the close as a failure makes connect wait at least 10 s before redialing;
		// connect runs on the thread that delivered the close.
		continuousFailTimes.incrementAndGet();
		connect();
	}

	@Override
	public void onError(Throwable t) {
		LOGGER.info("onError", t);
	}

	@Deprecated
	private void dealTask(List<Task> oldTasks, List<Task> newTasks) {
		if (newTasks == null || newTasks.isEmpty()) {
			config.setTasks(newTasks);
			fileQueue.clear();
		} else {
			if (oldTasks == null || oldTasks.isEmpty()) {
				config.setTasks(newTasks);
				fileQueue.clear();
			} else {
				List<Task> desTasks = new ArrayList<>();
				for (Task newTask : newTasks) {
					desTasks.add(newTask);
					for (Task oldTask : oldTasks) {
						if (newTask.equalsJobId(oldTask.getJobId())) {
							if (oldTask.getRunAvailable().get()) {
								if (newTask.equals(oldTask)) {
									newTask.getRunAvailable().set(true);
								} else {
									fileQueue.clear();
									newTask.getRunAvailable().set(true);
								}
							}
						}
					}
				}
				config.setTasks(desTasks);
			}
		}
	}

	/**
	 * Null until a handshake has succeeded; after a reconnect it returns the newest socket.
	 */
	public WebSocket getWebsocket() {
		return websocket;
	}

}
