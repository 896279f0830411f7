/*
 * A single test builds three Tasks in one Config and passes one queue to both the Websock and the
 * Bak_ScheduleTask. It connects the Websock, then calls run once on the calling thread. The three
 * tasks are an HDFS task with filters and a rename, a Hive task that merges two files, and a Hive
 * task without a table name. Afterward it checks, per log id, the logs the stub recorded, the
 * files in the store, and what is left in each monitored directory.
 */
package com.lenovo.datahub.client.bak;

import static com.lenovo.datahub.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lenovo.datahub.client.conf.Config;
import com.lenovo.datahub.client.conf.Task;
import com.lenovo.datahub.client.request.Websock;
import com.lenovo.datahub.client.utils.CommonUtils;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.utils.GzipUtil;

import i18n.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The task-based upload: one run of Bak_ScheduleTask over a Config holding tasks.
 */
public class Bak_ScheduleTaskTest {
	/**
	 * jobId and logId share one value, gzip is on by default, and overwrite is true only for Hive
	 * targets.
	 */
	private static Task task(long logId, File dir, int toType) {
		Task task = new Task();
		task.setJobId(logId);
		task.setLogId(logId);
		task.setToType(toType);
		task.setMonitorDir(dir.getAbsolutePath());
		task.setAutoCompressToGz(true);
		task.setOverwrite(toType == Const.JobGroup.Hive.index());
		return task;
	}

	@Test
	public void uploadsTheTasksFiles() throws Exception {
		startStub();
		// HDFS: gzip copies of what is not gzip yet; the newest file and the ignored one left; renamed
		File hdfsDir = dir("a.log", "b.log", "c.tmp");
		// b.log becomes z.log.gz and the plain b.log is deleted, so the folder already holds one
		// gzip file.
		GzipUtil.gzip(new File(hdfsDir, "b.log"), new File(hdfsDir, "z.log.gz"), true);
		FileUtils.writeStringToFile(new File(hdfsDir, "new.log"), "newest", "UTF-8");
		// The modification time is 60 s in the future, so new.log is the newest file and
		// ignoreLastFile leaves it.
		new File(hdfsDir, "new.log").setLastModified(System.currentTimeMillis() + 60000);
		Task hdfs = task(21, hdfsDir, Const.JobGroup.HDFS.index());
		// This pattern excludes c.tmp from the upload.
		hdfs.setIgnorePattern(".*\\.tmp");
		hdfs.setIgnoreLastFile(true);
		hdfs.setHid(5L);
		hdfs.setHdfsDir("/logs");
		hdfs.setFinishActionType(Task.FINISH_RENAME);
		// The rename appends ".done", so a.log becomes a.log.done.
		hdfs.setFinishActionParam(".done");

		// Hive overwrite: the lines of both files merged, sent as they are in blocks of 10 bytes
		File hiveDir = dir("x.csv", "y.csv");
		Task hive = task(22, hiveDir, Const.JobGroup.Hive.index());
		hive.setDbName("db");
		hive.setTblName("tbl");
		// With a 10-byte threshold, the 28-byte merged file is well past the block size.
		hive.setBlockThreshold(10L);
		hive.setAutoCompressToGz(false);
		hive.setFinishActionType(Task.FINISH_DELETE);

		// Hive overwrite refused: no table; the merged files stay
		File refusedDir = dir("r.csv", "s.csv");
		Task refused = task(23, refusedDir, Const.JobGroup.Hive.index());
		refused.setDbName("db");
		// No table name is set, which is the case expected to fail.
		refused.setFinishActionType(Task.FINISH_DELETE);

		Config config = new Config();
		config.setTasks(Arrays.asList(hdfs, hive, refused));
		// One queue is shared by the Websock and the schedule task.
		Queue<List<FileTask>> queue = new LinkedBlockingQueue<>();
		Websock websock = new Websock(config, queue);
		// The connection is opened before run, so its messages reach the stub during the run.
		websock.connect();
		new Bak_ScheduleTask(websock, config, queue).run();

		assertTrue(stub.getMessages().toString().contains("\"STATUS\":\"Online\""));
		// INFO_00152 with 2 covers the two uploaded files, a.log and z.log.gz.
		assertEquals(Arrays.asList(Messages.getMessage("INFO_00152", 2)), logs(21, Const.JobLogStatus.Successful));
		File stored = new File(store, "hdfs/5/logs");
		assertEquals("a.log content\n", gunzip(new File(stored, "a.log.gz")));
		assertEquals("b.log content\n", gunzip(new File(stored, "z.log.gz")));
		assertTrue(Arrays.asList(hdfsDir.list()).containsAll(Arrays.asList("a.log.done", "c.tmp", "new.log", "z.log.gz.done")));
		assertFalse(new File(hdfsDir, "a.log").exists());
		// The hidden file must record the renamed path of the processed file.
		assertTrue(CommonUtils.readHiddenFile().contains(new File(hdfsDir, "a.log.done").getAbsolutePath()));

		assertEquals(Arrays.asList(Messages.getMessage("INFO_00152", 1)), logs(22, Const.JobLogStatus.Successful));
		String merged = FileUtils.readFileToString(new File(store, "hive/db/tbl/" + hiveDir.getName() + "_merge_files.txt"), "UTF-8");
		// 28 is two lines of 13 characters, "x.csv content" and "y.csv content", each followed by
		// a one-character line separator.
		assertEquals(28, merged.length());
		assertTrue(merged.contains("x.csv content" + Const.LINE_SEP) && merged.contains("y.csv content" + Const.LINE_SEP));
		assertFalse(new File(hiveDir, "x.csv").exists() || new File(hiveDir, "y.csv").exists());

		// One Failed entry is expected, and both source files must remain in place.
		assertEquals(1, logs(23, Const.JobLogStatus.Failed).size());
		assertTrue(new File(refusedDir, "r.csv").isFile() && new File(refusedDir, "s.csv").isFile());
	}

	private static String gunzip(File file) throws Exception {
		// The file is decoded as gzip and read as UTF-8 text.
		return IOUtils.toString(new GZIPInputStream(new FileInputStream(file)), "UTF-8");
	}
}
