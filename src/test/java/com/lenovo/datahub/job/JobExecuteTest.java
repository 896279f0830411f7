/*
 * Runs whole jobs end to end. Each test builds a RUN_JOB message, hands it to Websock.onMessage as
 * the server would, and then checks three things: the job's log lines, the files the stub server
 * stored under store, and what the finish action did to the source folder. The jobs run on
 * ClientMain's pool, which start creates before any test runs. The cases cover HDFS uploads with
 * patterns and subfolders, a resumed block upload, a Hive overwrite, a locked folder, failing jobs
 * and the other server commands.
 */
package com.lenovo.datahub.job;

import static com.lenovo.datahub.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lenovo.datahub.bean.Result;
import com.lenovo.datahub.client.ClientMain;
import com.lenovo.datahub.client.request.RequestWebServer;
import com.lenovo.datahub.client.request.Websock;
import com.lenovo.datahub.client.upload.FileBlock;
import com.lenovo.datahub.client.utils.LocalConfig;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.logs.LogLevel;

import i18n.Messages;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RUN_JOB from the server's message to the stand-in's store, on the client's job pool.
 */
public class JobExecuteTest {
	@BeforeClass
	public static void start() throws Exception {
		startStub();
		// The pool is set by hand because ClientMain is never started here; test 301 relies on it
		// being a ThreadPoolExecutor so it can read the active count.
		ClientMain.JOBS_THREAD_POOL = Executors.newFixedThreadPool(LocalConfig.getJobsThreadSize());
	}

	/**
	 * Delivers the RUN_JOB for logId and returns that log's lines as finishedLog gives them, so
	 * the tests can assert on the last line.
	 */
	private static List<String> run(long logId, int toType, JSONObject params) throws Exception {
		new Websock().onMessage(runJob(logId, toType, params));
		return finishedLog(logId);
	}

	private static String last(List<String> log) {
		return log.get(log.size() - 1);
	}

	@Test
	public void uploadsTheMatchingFilesToHdfsAndRenamesThem() throws Exception {
		File dir = dir("a.csv", "sub/b.csv", "ignored.csv", "c.txt", "d.csv.done");
		// matchPattern keeps the .csv names and ignorePattern drops ignored.csv, so a.csv and
		// sub/b.csv (subfolders allowed) are uploaded, which gives the count of 2; d.csv.done
		// instead gets an INFO_00251 line naming the .done suffix.
		List<String> log = run(1, 1, params(dir, "isSubdirSupport", true, "matchPattern", ".*\\.csv",
				"ignorePattern", "ignored.*", "hid", 5, "hdfsDir", "/in", "finishActionType", 1, "finishActionParam", ".done"));

		assertEquals(Messages.getMessage("INFO_00152", 2), last(log));
		assertEquals("a.csv content\n", FileUtils.readFileToString(new File(store, "hdfs/5/in/a.csv"), "UTF-8"));
		assertTrue(new File(store, "hdfs/5/in/sub/b.csv").isFile());
		assertTrue(new File(dir, "a.csv.done").isFile());
		assertTrue(new File(dir, "sub/b.csv.done").isFile());
		assertTrue(new File(dir, "ignored.csv").isFile());
		assertTrue(new File(dir, "c.txt").isFile());
		assertTrue(log.contains(Messages.getMessage("INFO_00251", new File(dir, "d.csv.done").getAbsolutePath(), ".done")));
		// The job's own .lock must be gone after it finishes.
		assertFalse(new File(dir, ".lock").exists());
	}

	@Test
	public void uploadsABigFileInBlocksAndResumes() throws Exception {
		File dir = dir();
		File big = new File(dir, "big.dat");
		// Making the file 2.5 thresholds long forces a block upload, and the pre-upload answers 3
		// blocks: two full ones and a last one of half size.
		byte[] content = new byte[(int) (Const.BLOCK_THRESHOLD * 5 / 2)];
		// The fixed seed gives the same content on every run.
		new Random(1).nextBytes(content);
		FileUtils.writeByteArrayToFile(big, content);
		JSONObject params = params(dir, "hid", 5, "hdfsDir", "/big", "finishActionType", 0);

		// an earlier run sent the first block only
		JobMeta job = new JobMeta();
		job.setId(2L);
		job.setLogId(2L);
		job.setToType(1);
		job.setJobParams(JSON.parseObject(params.toJSONString(), JobParams.class));
		Result pre = RequestWebServer.requestPreUpload(job, big);
		List<FileBlock> blocks = JSON.parseArray(String.valueOf(pre.getModel()), FileBlock.class);
		assertEquals(3, blocks.size());
		// Only block 1 is sent here, so the run below must resume: its log lines at positions 1
		// and 2 are blocks 2 and 3 of 3, and the final count is 1 file.
		assertEquals(200, RequestWebServer.requestBlockUpload(job, big, blocks.get(0)).getCode());

		List<String> log = run(2, 1, params);
		assertEquals(Messages.getMessage("INFO_00152", 1), last(log));
		assertTrue(log.get(1).startsWith(big.getPath() + " to HDFS, block 2 of 3"));
		assertTrue(log.get(2).startsWith(big.getPath() + " to HDFS, block 3 of 3"));
		assertArrayEquals(content, FileUtils.readFileToByteArray(new File(store, "hdfs/5/big/big.dat")));
		// Finish action 0 deletes the source once the upload is done.
		assertFalse(big.exists());
	}

	@Test
	public void mergesTheFilesOfAHiveOverwrite() throws Exception {
		File dir = dir("x.csv", "y.csv");
		File table = new File(store, "hive/db/tbl");
		// This file stands for old table data, which the overwrite must remove.
		FileUtils.writeStringToFile(table.toPath().resolve("old.dat").toFile(), "old", "UTF-8");
		List<String> log = run(3, 3, params(dir, "dbName", "db", "tblName", "tbl", "overwrite", true, "finishActionType", 0));

		assertEquals(Messages.getMessage("INFO_00152", 1), last(log));
		File[] stored = table.listFiles();
		assertEquals(1, stored.length);
		String merged = FileUtils.readFileToString(stored[0], "UTF-8");
		// x.csv and y.csv reach the table as one merged file, in either order, and count as a
		// single upload; finish action 0 then leaves the source folder empty.
		assertTrue(merged.equals("x.csv content\ny.csv content\n") || merged.equals("y.csv content\nx.csv content\n"));
		assertEquals(0, dir.list().length);
	}

	@Test
	public void waitsOnALockedDirectoryUntilTheLogIsFinished() throws Exception {
		File dir = dir("a.csv");
		assertTrue(new File(dir, ".lock").createNewFile());
		// A .lock already in the folder makes the job wait, and its first line is INFO_00145 with
		// the folder and 10 as arguments.
		new Websock().onMessage(runJob(4, 1, params(dir, "hid", 5, "hdfsDir", "/locked")));
		waitFor(() -> logs(4, null).size() >= 1);
		assertEquals(Messages.getMessage("INFO_00145", dir, 10), logs(4, null).get(0));

		// another job finishes this log; the waiting job then gives up, uploads nothing and leaves
		// the other job's lock
		RequestWebServer.requestSendLog(4L, 4L, Const.JobLogStatus.Successful, LogLevel.INFO, "done elsewhere");
		// The job has returned once no pool thread is active.
		waitFor(() -> ((ThreadPoolExecutor) ClientMain.JOBS_THREAD_POOL).getActiveCount() == 0);
		assertTrue(new File(dir, ".lock").exists());
		assertFalse(new File(store, "hdfs/5/locked").exists());
		assertTrue(new File(dir, "a.csv").isFile());
	}

	@Test
	public void logsFailuresAndAnEmptyDirectory() throws Exception {
		File missing = new File(dir(), "missing");
		// A missing source folder ends the job with one INFO_00060 line and nothing else.
		assertEquals(Arrays.asList(Messages.getMessage("INFO_00060", missing)), run(11, 1, params(missing)));

		// the job's own lock file is listed, so an empty directory ends with a count of 0
		run(12, 1, params(dir()));
		assertEquals(Arrays.asList(Messages.getMessage("INFO_00152", 0)), logs(12, Const.JobLogStatus.Successful));

		File unknown = dir("a.csv");
		// toType 9 names no job group, so the job fails with ERROR_0036, which quotes the folder
		// and the cause.
		assertEquals(Messages.getMessage("ERROR_0036", unknown, "unknown job group: 9"), last(run(13, 9, params(unknown, "finishActionType", 0))));

		// no hdfsDir: the server refuses the upload, and the file stays
		File refused = dir("a.csv");
		List<String> log = run(14, 1, params(refused, "hid", 5, "finishActionType", 0));
		assertTrue(last(log).startsWith(Messages.getMessage("INFO_00048", new File(refused, "a.csv").getPath(), "")));
		assertTrue(new File(refused, "a.csv").isFile());

		// the same for a block upload's pre-upload
		File refusedBig = dir();
		File big = new File(refusedBig, "big.dat");
		// A file exactly BLOCK_THRESHOLD long already takes the block path, so the refusal comes
		// from the pre-upload rather than from a plain upload.
		FileUtils.writeByteArrayToFile(big, new byte[(int) Const.BLOCK_THRESHOLD]);
		log = run(15, 1, params(refusedBig, "hid", 5, "finishActionType", 0));
		assertTrue(last(log), last(log).startsWith(Messages.getMessage("INFO_00051", big.getPath(), "")));
	}

	@Test
	public void handlesTheOtherServerCommands() throws Exception {
		// The captured log must show the msg that SEND_LOG carries at INFO and show REBOOT falling
		// to the unknown-command line; STATUS only has to pass without throwing.
		StringWriter out = captureLog();
		Websock websock = new Websock();
		JSONObject log = new JSONObject();
		log.put("log", "{\"msg\":\"hello from the server\"}");
		websock.onMessage(message("SEND_LOG", log));
		websock.onMessage(message("STATUS", new JSONObject()));
		websock.onMessage(message("REBOOT", new JSONObject()));
		assertTrue(out.toString().contains("INFO hello from the server\n"));
		assertTrue(out.toString().contains("INFO received message from server, unknow command. msg=" + message("REBOOT", new JSONObject())));
	}
}
