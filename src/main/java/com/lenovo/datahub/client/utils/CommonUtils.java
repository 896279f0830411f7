/*
 * Builds per-task upload lists from monitored directories, and provides helpers for job log
 * reporting, a local record file and a directory lock marker. getNeedUploadFiles walks the
 * directory of each runnable Task and filters files through accepts and matchesAny. For Hive
 * overwrite targets it merges the accepted files into one, then orders each list oldest first.
 * Problems are reported through sendLog, which posts to the web server and mirrors the message to
 * the local log. Each task's runAvailable flag is shared state that this class clears once the
 * task has been examined.
 */
package com.lenovo.datahub.client.utils;

import com.lenovo.datahub.bean.Result;
import com.lenovo.datahub.client.bak.FileTask;
import com.lenovo.datahub.client.conf.Task;
import com.lenovo.datahub.client.request.RequestWebServer;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.logs.LogLevel;
import com.lenovo.datahub.utils.FileUtil;

import i18n.Messages;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);
	/**
	 * Name of the empty marker file whose presence inside a monitored directory means it is
	 * locked; isLock, lockDir and unlockDir all resolve it as monitorDir/.lock.
	 */
	public static final String LOCK = ".lock";

	/**
	 * Returns one inner list per task that produced work, each sorted by source modification time;
	 * a null task list gives an empty result. If ignoreLastFile or a caught exception leaves a
	 * list empty and test is false, the task contributes a single FileTask with a null file
	 * instead; in test mode it is left out.
	 */
	public static List<List<FileTask>> getNeedUploadFiles(List<Task> tasks, boolean test) {
		List<List<FileTask>> results = new ArrayList<>();
		if (tasks == null) {
			LOGGER.info("No task found!!!");
			return results;
		}
		for (Task task : tasks) {
			// Tasks already cleared are skipped; every task examined below leaves with
			// runAvailable false, whichever branch it exits by.
			if (!task.getRunAvailable().get()) {
				continue;
			}
			List<FileTask> fileTasks = new ArrayList<>();
			String matchPattern = task.getMatchPattern();
			String ignorePattern = task.getIgnorePattern();
			OutputStream output = null;
			File mergeFile = null;
			List<FileTask> mergedTasks = new ArrayList<>();
			String tmpDir = null;
			try {
				File dir = new File(task.getMonitorDir());
				if (!dir.isDirectory()) {
					String msg = Messages.getMessage("INFO_00060", dir);
					sendLog(task.getJobId(), task.getLogId(), Const.JobLogStatus.Failed, LogLevel.ERROR, msg);
					task.getRunAvailable().set(false);
					continue;
				}
				Collection<File> files = null;
				// The subdirectory scan is recursive; otherwise only direct children are listed,
				// which can include directories that accepts rejects through isFile.
				if (task.getIsSubdirSupport() != null && task.getIsSubdirSupport()) {
					files = FileUtils.listFiles(dir, null, true);
				} else {
					File[] arr = dir.listFiles();
					if (arr != null) {
						files = Arrays.asList(arr);
					}
				}
				if (files == null || files.isEmpty()) {
					String msg = Messages.getMessage("INFO_00061", dir);
					sendLog(task.getJobId(), task.getLogId(), Const.JobLogStatus.Successful, LogLevel.INFO, msg);
					task.getRunAvailable().set(false);
					continue;
				}
				// dirTask is used only to reach the task's tmp directory for the merge file.
				FileTask dirTask = new FileTask(dir, task);
				for (File file : files) {
					if (accepts(file, matchPattern, ignorePattern, task)) {
						// For Hive targets with overwrite, the lines of every accepted file are
						// appended into one merge file. Each source file read whole goes to
						// Uploader.callback with the merge file, and is not listed itself, so only
						// the merge file joins the result.
						if (task.getOverwrite() && task.getToType().intValue() == Const.JobGroup.Hive.index()) {
							// The merge file is created on the first accepted file, in a new
							// timestamped folder under the tmp directory; a directory named logs
							// yields logs_merge_files.txt, and the stream is closed in the outer
							// finally.
							if (mergeFile == null) {
								tmpDir = FileUtil.createFolderWithTimestamp(dirTask.getTmpDir().getPath(), 3);
								mergeFile = new File(tmpDir, FilenameUtils.getBaseName(dir.getName())
										+ "_merge_files.txt");
								output = new FileOutputStream(mergeFile, true);
							}
							LOGGER.info("jobId={}, logId={}, merge file {} --> {}", task.getJobId(), task.getLogId(),
									file, mergeFile);
							BufferedReader reader = null;
							try {
								reader = new BufferedReader(new FileReader(file));
								while (reader.ready()) {
									// readLine strips the line ending, so LINE_SEP is added back
									// and each source line stays one line in the merge file.
									String data = reader.readLine() + Const.LINE_SEP;
									IOUtils.write(data, output);
									output.flush();
								}
								mergedTasks.add(new FileTask(file, task));
							} catch (Exception e) {
								LOGGER.error("jobId={}, logId={}, not support file type {}", task.getJobId(),
										task.getLogId(), file);
							} finally {
								IOUtils.closeQuietly(reader);
							}
							continue;
						}
						fileTasks.add(new FileTask(file, task));
					}
				}
				if (mergeFile != null) {
					FileTask mergeTask = new FileTask(mergeFile, task);
					mergeTask.getMergedTasks().addAll(mergedTasks);
					fileTasks.add(mergeTask);
				}
				// Reached only when no file passed accepts, because a created merge file always
				// adds one entry; such a task gets no placeholder.
				if (fileTasks.isEmpty()) {
					String msg = Messages.getMessage("INFO_00061", dir);
					sendLog(task.getJobId(), task.getLogId(), Const.JobLogStatus.Successful, LogLevel.INFO, msg);
					task.getRunAvailable().set(false);
					continue;
				}
			} catch (Exception e) {
				LOGGER.error("jobId={}, logId={}", task.getJobId(), task.getLogId());
				LOGGER.error("", e);
			} finally {
				IOUtils.closeQuietly(output);
			}
			// Sort files by last modified time, oldest first.
			Collections.sort(fileTasks, new Comparator<FileTask>() {
				@Override
				public int compare(FileTask file1, FileTask file2) {
					return Long.compare(file1.getSrcFile().lastModified(), file2.getSrcFile().lastModified());
				}
			});

			// Example: files modified at times 10, 20 and 30 sort as 10, 20, 30, and
			// ignoreLastFile drops the one at 30.
			if (task.getIgnoreLastFile() != null && task.getIgnoreLastFile() && fileTasks.size() > 0) {
				fileTasks.remove(fileTasks.size() - 1);
			}
			if (fileTasks.size() == 0 && !test) {
				fileTasks.add(new FileTask(null, task));
			}
			if (fileTasks.size() > 0) {
				results.add(fileTasks);
			}
			task.getRunAvailable().set(false);
		}
		return results;
	}

	/**
	 * A regular file passes when its name fully matches some include pattern (or none is set) and
	 * matches no ignore pattern. With FINISH_RENAME a name already ending in the finish suffix is
	 * skipped and reported; with FINISH_MOVE anything under the move directory is skipped.
	 * autoCompressToGz false accepts any path, true excludes paths under monitorDir/tmp, and null
	 * accepts nothing.
	 */
	private static boolean accepts(File file, String regex, String ignorePattern, Task task) {
		if (file.isFile() && (StringUtils.isBlank(regex) || matchesAny(regex, file.getName()))
				&& (StringUtils.isBlank(ignorePattern) || !matchesAny(ignorePattern, file.getName()))) {
			Boolean autoCompressToGz = task.getAutoCompressToGz();
			String filePath = file.getAbsolutePath();
			File tmpFile = new File(task.getMonitorDir() + "/tmp/");
			String startPath = tmpFile.getAbsolutePath();
			boolean isFilter = false;

			if (task.getFinishActionType() == Task.FINISH_RENAME) {
				isFilter = file.getName().endsWith(task.getFinishActionParam());
				if (isFilter) {
					String msg = Messages.getMessage("INFO_00251", file.getAbsolutePath(),
							task.getFinishActionParam());
					sendLog(task.getJobId(), task.getLogId(), Const.JobLogStatus.Executing, LogLevel.INFO, msg);
				}
			} else if (task.getFinishActionType() == Task.FINISH_MOVE) {
				isFilter = file.getAbsolutePath().startsWith(new File(task.getMoveDir()).getAbsolutePath());
			}

			if ((autoCompressToGz != null && !autoCompressToGz)
					|| (autoCompressToGz != null && autoCompressToGz && !filePath.startsWith(startPath))) {
				if (!isFilter) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each comma-separated piece is tried with String.matches, which needs the whole name to
	 * match: "a.*\\.log,b.*" accepts b1.txt but not xb.txt. A single pattern cannot contain a
	 * comma.
	 */
	private static boolean matchesAny(String source, String fileName) {
		String[] patterns = source.split(",");
		for (String pattern : patterns) {
			if (fileName.matches(pattern)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the file if absent; on Windows the hidden attribute is set through attrib without
	 * waiting for it, elsewhere hiding relies on a leading dot as in getHiddenFile. Returns false
	 * only when creation or launching the command throws.
	 */
	public static boolean createHiddenFile(String fileName) {
		File hiddenFile = new File(fileName);
		try {
			if (!hiddenFile.exists())
				hiddenFile.createNewFile();
			if (isWindows()) {
				String cmd = "attrib +H \"" + hiddenFile.getAbsolutePath() + "\"";
				Runtime.getRuntime().exec(cmd);
			}
			return true;
		} catch (Exception e) {
			LOGGER.error("createHiddenFile()", e);
		}

		return false;
	}

	/**
	 * Windows is detected by a case-insensitive "win" prefix on the os.name property.
	 */
	public static boolean isWindows() {
		String os = System.getProperty("os.name");

		if (os.toLowerCase().startsWith("win")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A relative name, so the record file sits in the process working directory.
	 */
	public static String getHiddenFile() {
		return isWindows() ? "record" : ".record";
	}

	/**
	 * Lines are trimmed and deduplicated by the set; any read error, including a missing file, is
	 * logged and the records read so far are returned.
	 */
	public static Set<String> readHiddenFile() {
		Set<String> records = new HashSet<String>();
		BufferedReader reader = null;
		String line = null;

		try {

			reader = new BufferedReader(new FileReader(getHiddenFile()));

			while ((line = reader.readLine()) != null) {
				records.add(line.trim());
			}
		} catch (Exception e) {
			LOGGER.error("readHiddenFile()", e);
		} finally {
			IOUtils.closeQuietly(reader);
		}

		return records;
	}

	/**
	 * Appends the line plus \n, creating the file if needed; errors are logged, not thrown.
	 */
	public static void writeHiddenFile(String line) {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(getHiddenFile(), true));
			writer.write(line);
			writer.write("\n");
			writer.flush();
		} catch (Exception e) {
			LOGGER.error("writeHiddenFile()", e);
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	/**
	 * A non-200 result code is logged as an error but the result is still returned to the caller.
	 */
	public static Result sendLog(Long jobId, Long logId, Const.JobLogStatus status, LogLevel level, String msg) {
		Result res = RequestWebServer.requestSendLog(jobId, logId, status, level, msg);
		switch (level) {
		case DEBUG:
			LOGGER.debug("jobId={}, logId={}. {}", jobId, logId, msg);
			break;
		case INFO:
			LOGGER.info("jobId={}, logId={}. {}", jobId, logId, msg);
			break;
		case WARN:
			LOGGER.warn("jobId={}, logId={}. {}", jobId, logId, msg);
			break;
		case ERROR:
			LOGGER.error("jobId={}, logId={}. {}", jobId, logId, msg);
			break;
		default:
		}
		if (res.getCode() != 200) {
			LOGGER.error("jobId={}, logId={}, send log error: {}", jobId, logId, res.getMsg());
		}
		return res;
	}

	/**
	 * Judge directory is locked or not
	 * 
	 * @param monitorDir
	 * @return
	 */
	public static boolean isLock(String monitorDir) {
		File lock = new File(monitorDir, LOCK);
		return lock.exists();
	}

	/**
	 * Lock the monitor directory.
	 * 
	 * @param monitorDir
	 */
	public static void lockDir(String monitorDir) throws IOException {
		// An existing marker is not an error, so locking twice is harmless; if the marker appears
		// between the check and createNewFile, the false return becomes an IOException.
		File lock = new File(monitorDir, LOCK);
		if (lock.exists()) {
			return;
		}
		if (!lock.createNewFile()) {
			throw new IOException(String.format("create lock file error %s", lock));
		}
	}

	/**
	 * Delete the lock flag.
	 * 
	 * @param monitorDir
	 */
	public static void unlockDir(String monitorDir) {
		// A missing marker is a no-op, and deletion failures are swallowed by deleteQuietly.
		File lock = new File(monitorDir, LOCK);
		if (!lock.exists()) {
			return;
		}
		FileUtils.deleteQuietly(lock);
	}
}
