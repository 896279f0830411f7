/*
 * The tests share one WebServerStub and one store folder through static fields. startStub must run
 * before the other helpers, since they read stub. runJob, message and params build the JSON text
 * the stub sends to a client. logs and finishedLog read back the log entries the stub recorded.
 * waitFor polls a condition until it holds or a 90-second deadline fails the test. Child launches
 * a client JVM and keeps a list of what it started, so a test's cleanup can kill it.
 */
package com.lenovo.datahub;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.lenovo.datahub.common.Const;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import stub.WebServerStub;

/**
 * The tests' shared pieces: the web server's stand-in, folders, messages, waits, captured logs and
 * child JVMs. Each test class runs in a JVM of its own.
 */
public class TestSupport {
	public static WebServerStub stub;
	public static File store;

	public static void startStub() throws Exception {
		// The store is created only once per JVM, so a restarted stub keeps the files uploaded
		// before the restart.
		if (store == null) {
			store = Files.createTempDirectory("store").toFile();
		}
		stub = new WebServerStub(store);
		stub.start();
	}

	/**
	 * Each file holds its own name followed by " content\n", so "a.csv" contains "a.csv
	 * content\n", which is 14 characters.
	 */
	public static File dir(String... files) throws IOException {
		File dir = Files.createTempDirectory("monitor").toFile();
		for (String name : files) {
			FileUtils.writeStringToFile(new File(dir, name), name + " content\n", StandardCharsets.UTF_8);
		}
		return dir;
	}

	/** A RUN_JOB message, as the server sends it, for a job whose id is its log id. */
	public static String runJob(long logId, int toType, JSONObject params) {
		JSONObject job = new JSONObject();
		job.put("id", logId);
		job.put("userId", 1);
		job.put("groupNo", 1);
		job.put("toType", toType);
		// The parameters are nested as JSON text, and so is the job at the data key below. This
		// matches JobMeta's otherParams being a String.
		job.put("otherParams", params.toJSONString());
		JSONObject data = new JSONObject();
		data.put("logId", logId);
		data.put("job", job.toJSONString());
		return message("RUN_JOB", data);
	}

	public static String message(String cmd, JSONObject data) {
		JSONObject msg = new JSONObject();
		msg.put("cmd", cmd);
		msg.put("data", data);
		return msg.toJSONString();
	}

	public static JSONObject params(File srcPath, Object... keyValues) {
		JSONObject params = new JSONObject();
		params.put("srcPath", srcPath.getAbsolutePath());
		// keyValues must alternate a String key and its value. An odd count throws
		// ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	/** The messages of a log id that reached the stand-in, once that log is finished. */
	public static List<String> finishedLog(long logId) throws Exception {
		// The log counts as finished once any Successful or Failed entry for the id appears; then
		// entries of every status are returned.
		waitFor(() -> logs(logId, Const.JobLogStatus.Successful).size() + logs(logId, Const.JobLogStatus.Failed).size() > 0);
		return logs(logId, null);
	}

	public static List<String> logs(long logId, Const.JobLogStatus status) {
		List<String> msgs = new ArrayList<>();
		// The list is locked while it is read, because the stub appends to it from its own
		// threads.
		synchronized (stub.getLogs()) {
			for (JSONObject log : stub.getLogs()) {
				// A null status matches entries of any status.
				if (log.getLongValue("id") == logId && (status == null || log.getIntValue("status") == status.index())) {
					msgs.add(log.getString("msg"));
				}
			}
		}
		return msgs;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 90 seconds, checked every 100 ms below; a condition that throws ends the
		// wait with that exception.
		long end = System.currentTimeMillis() + 90000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(100);
		}
	}

	/** Captures what the loggers write from now on. */
	public static StringWriter captureLog() {
		StringWriter out = new StringWriter();
		// The appender is never removed, so everything logged later in this JVM lands in the
		// writer.
		Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%p %m%n"), out));
		return out;
	}

	/** A client started in a child JVM, as the README starts it; its output is collected. */
	public static class Child {
		public static final List<Process> STARTED = new ArrayList<>();
		public final Process process;
		/**
		 * A StringBuffer, because the reader thread appends to it while the test thread reads it.
		 */
		private final StringBuffer output = new StringBuffer();

		public Child(String mainClass) throws IOException {
			// Surefire's test class path is preferred, with this JVM's own class path as the
			// fallback.
			String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
			ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-Dlog4j.configuration=conf/log4j.properties", "-cp", classpath, mainClass);
			// stderr is merged into stdout, so one reader sees everything the child prints.
			process = builder.redirectErrorStream(true).start();
			STARTED.add(process);
			// stdin is closed at once, so the child sees end of input if it reads any.
			process.getOutputStream().close();
			Thread reader = new Thread(() -> {
				byte[] buf = new byte[4096];
				try (InputStream in = process.getInputStream()) {
					// read returns -1 at end of stream, which ends the loop.
					for (int n; (n = in.read(buf)) > 0;) {
						output.append(new String(buf, 0, n, StandardCharsets.UTF_8));
					}
				} catch (IOException e) {
					// the process ended
				}
			});
			// A daemon thread, so a reader still blocked on a live child does not keep the test
			// JVM alive.
			reader.setDaemon(true);
			reader.start();
		}

		public String output() {
			return output.toString();
		}

		public void waitForOutput(String text) throws Exception {
			waitFor(() -> output().contains(text));
		}

		public int exitCode() throws Exception {
			// If the child has not exited within 30 seconds, the assertion fails and shows its
			// output.
			assertTrue(output(), process.waitFor(30, TimeUnit.SECONDS));
			return process.exitValue();
		}
	}
}
