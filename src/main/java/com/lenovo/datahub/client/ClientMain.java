/*
 * Refuses to start when more than one listed process carries the main class name, then loads log4j
 * settings from conf/log4j.properties, creates the hidden file, builds the job pool, connects the
 * websocket and schedules the ScheduleTask heartbeat. It then logs host details and asks the web
 * server for the initial jobs. The scheduler's non-daemon thread keeps the process alive after
 * main returns.
 */
package com.lenovo.datahub.client;

import com.alibaba.fastjson.JSON;
import com.lenovo.datahub.bean.Result;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientMain {
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientMain.class);
	/**
	 * Public and static so other classes can reach the pool; it stays null until start() assigns
	 * it.
	 */
	public static ExecutorService JOBS_THREAD_POOL = null;
	private ScheduledExecutorService scheduledExecutorService;

	public ClientMain() throws IOException {
		initLog4j();
		CommonUtils.createHiddenFile(CommonUtils.getHiddenFile());
	}

	public static void main(String[] args) throws IOException {
		String cmd;
		if (CommonUtils.isWindows()) {
			cmd = "jps -l";
		} else {
			cmd = "ps aux|grep ClientMain";
		}
		Process process = CommonUtils.isWindows() ? Runtime.getRuntime().exec(cmd) : Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
		String str = IOUtils.toString(process.getInputStream());
		String tag = "com.lenovo.datahub.client.ClientMain";
		if (str.indexOf(tag) != -1) {
			// Searching again from 5 characters past the first match finds a second listing; for
			// example, a first match at index 40 restarts the search at 45, so only another
			// process line can match.
			if (str.substring(str.indexOf(tag) + 5).indexOf(tag) != -1) {
				LOGGER.error(Messages.getMessage("INFO_00123"));
				LOGGER.info(Messages.getMessage("INFO_00124"));
				// Blocks until a byte arrives on standard input, then exits with status 1.
				System.in.read();
				System.exit(1);
			}
		}

		new ClientMain().start();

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
		JOBS_THREAD_POOL = Executors.newFixedThreadPool(LocalConfig.getJobsThreadSize());
		Websock websock = new Websock();
		websock.connect();
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		ScheduleTask task = new ScheduleTask(websock);
		// The first heartbeat runs after 1 second, then 10 seconds after each run ends, so a slow
		// run pushes back the next one.
		scheduledExecutorService.scheduleWithFixedDelay(task, 1, 10, TimeUnit.SECONDS);
	}

	private static void initJobs() {
		LOGGER.info("The client jobs initializing...");
		Result res = RequestWebServer.requestInitJobs();
		if (res.getCode() == 200) {
			try {
				if(res.getMsg()!=null){
					// Each non-blank line is logged trimmed; for example, "a\n \nb" logs a and b.
					String[] arr = res.getMsg().split("\n");
					for(String msg:arr){
						if(StringUtils.isNotBlank(msg))
							LOGGER.info(msg.trim());
					}
				}
				// The model is read as a JSON array of directory strings, each passed to
				// unlockDir; any failure returns before the initialized line, while a non-200 code
				// still reaches it.
				List<String> list = JSON.parseArray(String.valueOf(res.getModel()), String.class);
				for (String dir : list) {
					CommonUtils.unlockDir(dir);
				}
			} catch (Exception e) {
				LOGGER.error("", e);
				return;
			}
		} else {
			LOGGER.error(res.getMsg());
		}
		LOGGER.info("The client jobs initialized");
	}
}
