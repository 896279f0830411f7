/*
 * Follows the same start-up path as ClientMain: instance check, log4j setup, websocket connection
 * and a task every 10 seconds. It also owns a Config and a queue of file-task batches. Both go to
 * the Websock and to Bak_ScheduleTask, so the two share one queue and one set of task settings.
 * The job pool it creates is stored both in its own static field and in ClientMain's.
 */
package com.lenovo.datahub.client.bak;

import com.lenovo.datahub.bean.Result;
import com.lenovo.datahub.client.ClientMain;
import com.lenovo.datahub.client.conf.Config;
import com.lenovo.datahub.client.request.RequestWebServer;
import com.lenovo.datahub.client.request.Websock;
import com.lenovo.datahub.client.utils.CommonUtils;
import com.lenovo.datahub.client.utils.LocalConfig;
import com.lenovo.datahub.utils.HostUtil;

import i18n.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Bak_ClientMain {
	private static final Logger LOGGER = LoggerFactory.getLogger(Bak_ClientMain.class);
	public static ExecutorService JOBS_THREAD_POOL = null;
	private ScheduledExecutorService scheduledExecutorService;
	private Config config;
	/**
	 * A LinkedBlockingQueue, so offers and polls from different threads need no extra locking.
	 */
	private Queue<List<FileTask>> fileQueue;
	
	public Bak_ClientMain() throws IOException {
		config = new Config();
		fileQueue = new LinkedBlockingQueue<List<FileTask>>();
		initLog4j();
		CommonUtils.createHiddenFile(CommonUtils.getHiddenFile());
	}

	public static void main(String[] args) throws IOException {
		String cmd;
		if(CommonUtils.isWindows()){
			cmd = "jps -l";
		}else{
			cmd = "ps aux|grep ClientMain";
		}
		Process process = CommonUtils.isWindows() ? Runtime.getRuntime().exec(cmd) : Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
		String str = IOUtils.toString(process.getInputStream());
		// The tag is ClientMain's full name, which this class's own name does not contain, so the
		// check fires only when at least two listed processes carry ClientMain's name.
		String tag = "com.lenovo.datahub.client.ClientMain";
		if (str.indexOf(tag) != -1) {
			if (str.substring(str.indexOf(tag) + 5).indexOf(tag) != -1) {
				LOGGER.error(Messages.getMessage("INFO_00123"));
				LOGGER.info(Messages.getMessage("INFO_00124"));
				System.in.read();
				System.exit(1);
			}
		}

		new Bak_ClientMain().start();

		LOGGER.info("-------------------------------");
		LOGGER.info("Version:\t{}", LocalConfig.getVersion());
		LOGGER.info("Host:\t\t{}", HostUtil.HOSTNAME);
		LOGGER.info("IPv4:\t\t{}", HostUtil.IP);
		LOGGER.info("MAC :\t\t{}", HostUtil.MAC);
		LOGGER.info("-------------------------------");
		LOGGER.info("Datahub client started, status: online");
		
		initJobs();
	}

	private void initLog4j() throws IOException {
		InputStream log4jInStream = ClassLoader.getSystemResourceAsStream("conf/log4j.properties");
		try {
			Properties prop = new Properties();
			prop.load(log4jInStream);
			PropertyConfigurator.configure(prop);
		} finally {
			IOUtils.closeQuietly(log4jInStream);
		}
	}

	private void start() throws IOException {
		// One pool is assigned to both static fields, so code that reads
		// ClientMain.JOBS_THREAD_POOL gets this pool too.
		JOBS_THREAD_POOL = ClientMain.JOBS_THREAD_POOL = Executors.newFixedThreadPool(LocalConfig.getJobsThreadSize());
		// The constructor has already created the config and queue, which must exist before this
		// point.
		Websock websock = new Websock(this.config, this.fileQueue);
		websock.connect();
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		Bak_ScheduleTask task = new Bak_ScheduleTask(websock, this.config, this.fileQueue);
		scheduledExecutorService.scheduleWithFixedDelay(task, 1, 10, TimeUnit.SECONDS);
	}
	
	private static void initJobs(){
		try{
			LOGGER.info("The client jobs initializing...");
			Result res = RequestWebServer.requestInitJobs();
			// Unlike ClientMain, this only logs the message: at error level for a non-200 code,
			// info otherwise. The catch also covers the request call, so a thrown request failure
			// is logged instead of ending main.
			if (res.getCode() != 200) {
				LOGGER.error(res.getMsg());
			} else {
				LOGGER.info(res.getMsg());
			}
			LOGGER.info("The client jobs initialized");
		}catch(Exception e){
			LOGGER.error("", e);
		}
	}

}
