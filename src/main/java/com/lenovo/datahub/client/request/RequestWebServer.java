/*
 * Sends this client's HTTP form requests to the web server (job list, simple or block-wise upload,
 * pre-upload check, job log lines) and opens the websocket that carries server commands. Each
 * request method builds a list of FormField values, usually starting from a shared buildParams
 * overload that adds job and target fields, then posts it through sendRequest, which folds
 * failures into a Result with code 0 and retries failed HTTP replies. The deprecated overloads
 * take the older Task/FileTask model and go through sendRequest_bak, which makes one attempt and
 * lets IOException escape.
 */
package com.lenovo.datahub.client.request;

import com.lenovo.datahub.bean.Result;
import com.lenovo.datahub.client.bak.FileTask;
import com.lenovo.datahub.client.conf.Task;
import com.lenovo.datahub.client.upload.FileBlock;
import com.lenovo.datahub.client.utils.LocalConfig;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.exception.DatahubException;
import com.lenovo.datahub.job.JobMeta;
import com.lenovo.datahub.logs.LogLevel;
import com.lenovo.datahub.utils.FormField;
import com.lenovo.datahub.utils.HostUtil;
import com.lenovo.datahub.utils.HttpResult;
import com.lenovo.datahub.utils.HttpUtil;
import com.lenovo.datahub.utils.MD5Util;
import com.lenovo.datahub.utils.MachineUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.ws.WebSocket;
import org.asynchttpclient.ws.WebSocketListener;
import org.asynchttpclient.ws.WebSocketUpgradeHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and is not instantiable, so the websocket client field below is shared
 * by every caller in the process.
 */
public class RequestWebServer {

	private static final Logger LOGGER = LoggerFactory.getLogger(RequestWebServer.class);

	/**
	 * Read once when the class loads; later changes to the local configuration do not alter the
	 * retry count.
	 */
	private static final int RETRY_TIMES = LocalConfig.getHttpRequestRetryTimes();

	/**
	 * The client of the last websocket connection attempt, closed when the next attempt starts.
	 */
	private static AsyncHttpClient websockClient;

	private RequestWebServer() {
	}

	/**
	 * Query string carries machine code, hostname and IP. The call blocks on get() until the
	 * upgrade handshake finishes, and a failed handshake surfaces as ExecutionException, which
	 * Websock.connect counts as a failure and retries with backoff.
	 */
	public static WebSocket requestWebsockConnection(WebSocketListener listener) throws InterruptedException, ExecutionException {
		String url = LocalConfig.getWebsockUrl();
		StringBuffer params = new StringBuffer();
		params.append("?machineCode=").append(MachineUtil.getMachineCode());
		params.append("&hostName=").append(HostUtil.HOSTNAME);
		params.append("&clientIp=").append(HostUtil.IP);
		DefaultAsyncHttpClientConfig.Builder config = new DefaultAsyncHttpClientConfig.Builder();
		AsyncHttpClient client = Dsl.asyncHttpClient(config);
		// Closes the previous client before replacing it, so at most one client from this method
		// stays open; closeQuietly ignores null on the first call and swallows close errors.
		IOUtils.closeQuietly(websockClient);
		websockClient = client;
		WebSocketUpgradeHandler wsHandler = new WebSocketUpgradeHandler.Builder().addWebSocketListener(listener).build();
		return client.prepareGet(url + params.toString()).execute(wsHandler).get();
	}

	/**
	 * Sends only the machine code, so the server picks the job list by machine.
	 */
	public static Result requestInitJobs() {
		String url = LocalConfig.getInitJobsUrl();
		List<FormField> params = new ArrayList<>();
		params.add(new FormField(FormField.FormFieldType.Text, "machineCode", MachineUtil.getMachineCode()));
		return sendRequest(url, params, RETRY_TIMES);
	}

	public static Result requestSimpleUpload(JobMeta job, File srcFile) {
		String url = LocalConfig.getUploadUrl();
		// Common job fields come first; the whole file then goes as one part from offset 0 to its
		// full length.
		List<FormField> params = buildParams(srcFile, job);
		params.add(new FormField(FormField.FormFieldType.Text, "fileName", srcFile.getName()));
		params.add(new FormField("file", srcFile, 0L, srcFile.length()));
		return sendRequest(url, params, RETRY_TIMES);
	}

	public static Result requestPreUpload(JobMeta job, File srcFile) {
		String url = LocalConfig.getPreUploadUrl();
		List<FormField> params = buildParams(srcFile, job);
		// Computed before any request, so an unreadable file returns code 0 with the cause message
		// and the server is never contacted.
		String md5 = "";
		try {
			md5 = MD5Util.getMD5(srcFile);
		} catch (Exception ex) {
			return new Result(0, "get md5 error: " + DatahubException.getCauseMsg(ex));
		}
		params.add(new FormField(FormField.FormFieldType.Text, "md5", md5));
		params.add(new FormField(FormField.FormFieldType.Text, "machineCode", MachineUtil.getMachineCode()));
		// Unlike the upload calls, fileName here carries the absolute path rather than the bare
		// name.
		params.add(new FormField(FormField.FormFieldType.Text, "fileName", srcFile.getAbsoluteFile()));
		params.add(new FormField(FormField.FormFieldType.Text, "blockSize", Const.BLOCK_THRESHOLD));
		return sendRequest(url, params, RETRY_TIMES);
	}


	public static Result requestBlockUpload(JobMeta job, File srcFile, FileBlock block) {
		String url = LocalConfig.getBlockUploadUrl();
		List<FormField> params = buildParams(srcFile, job);
		params.add(new FormField(FormField.FormFieldType.Text, "id", block.getId()));
		params.add(new FormField(FormField.FormFieldType.Text, "fileId", block.getFileId()));
		params.add(new FormField(FormField.FormFieldType.Text, "offset", block.getOffset()));
		// Passes the block's offset and size the same way requestSimpleUpload passes 0 and the
		// whole length, so only that slice of the file is sent; for example offset 4194304 with
		// blockSize 2097152 covers the bytes from 4 MiB up to 6 MiB.
		params.add(new FormField("file", srcFile, block.getOffset(), block.getBlockSize()));
		params.add(new FormField(FormField.FormFieldType.Text, "blockSize", block.getBlockSize()));
		params.add(new FormField(FormField.FormFieldType.Text, "fileName", srcFile.getName()));
		return sendRequest(url, params, RETRY_TIMES);
	}

	@Deprecated
	public static HttpResult requestSimpleUpload(FileTask fileTask) throws IOException {
		String url = LocalConfig.getUploadUrl();
		File srcFile = fileTask.getSrcFile();
		// A gzipped copy, when present, is uploaded in place of the source file, and fileSize in
		// buildParams is taken from it.
		if (fileTask.getGzFile() != null) {
			srcFile = fileTask.getGzFile();
		}
		Task task = fileTask.getTask();
		List<FormField> params = buildParams(srcFile, task);
		params.add(new FormField(FormField.FormFieldType.Text, "fileName", srcFile.getName()));
		params.add(new FormField("file", srcFile, 0L, srcFile.length()));
		return sendRequest_bak(url, params);
	}

	@Deprecated
	public static HttpResult requestPreUpload(FileTask fileTask) throws IOException {
		String url = LocalConfig.getPreUploadUrl();
		File srcFile = fileTask.getSrcFile();
		if (fileTask.getGzFile() != null) {
			srcFile = fileTask.getGzFile();
		}
		Task task = fileTask.getTask();
		List<FormField> params = buildParams(srcFile, task);
		params.add(new FormField(FormField.FormFieldType.Text, "md5", MD5Util.getMD5(srcFile)));
		params.add(new FormField(FormField.FormFieldType.Text, "fileName", srcFile.getName()));
		// Block size comes from the task here, while the JobMeta version sends
		// Const.BLOCK_THRESHOLD.
		params.add(new FormField(FormField.FormFieldType.Text, "blockSize", task.getBlockThreshold()));
		return sendRequest_bak(url, params);
	}

	@Deprecated
	public static HttpResult requestBlockUpload(File srcFile, Task task, Integer fileId, Integer blockId, long offset, long blockSize) throws IOException {
		String url = LocalConfig.getBlockUploadUrl();
		List<FormField> params = buildParams(srcFile, task);
		params.add(new FormField(FormField.FormFieldType.Text, "fileId", fileId));
		params.add(new FormField(FormField.FormFieldType.Text, "fileName", srcFile.getName()));
		params.add(new FormField(FormField.FormFieldType.Text, "id", blockId));
		params.add(new FormField(FormField.FormFieldType.Text, "offset", offset));
		params.add(new FormField("file", srcFile, offset, blockSize));
		params.add(new FormField(FormField.FormFieldType.Text, "blockSize", blockSize));
		return sendRequest_bak(url, params);
	}

	/**
	 * send log to server
	 *
	 * @param jobId
	 * @param logId
	 * @param status
	 * @param level
	 * @param msg
	 * @return
	 */
	public static Result requestSendLog(Long jobId, Long logId, Const.JobLogStatus status, LogLevel level, String msg) {
		// Status travels as its numeric index and level as the enum constant name.
		String url = LocalConfig.getAppendLogUrl();
		List<FormField> params = new ArrayList<>();
		params.add(new FormField(FormField.FormFieldType.Text, "id", logId));
		params.add(new FormField(FormField.FormFieldType.Text, "jobId", jobId));
		params.add(new FormField(FormField.FormFieldType.Text, "status", status.index()));
		params.add(new FormField(FormField.FormFieldType.Text, "level", level.name()));
		params.add(new FormField(FormField.FormFieldType.Text, "msg", msg));
		return sendRequest(url, params, RETRY_TIMES);
	}

	@Deprecated
	private static List<FormField> buildParams(File srcFile, Task task) {
		List<FormField> params = new ArrayList<>();

		//common params
		params.add(new FormField(FormField.FormFieldType.Text, "jobId", task.getJobId()));
		params.add(new FormField(FormField.FormFieldType.Text, "logId", task.getLogId()));
		params.add(new FormField(FormField.FormFieldType.Text, "userId", task.getUserId()));
		params.add(new FormField(FormField.FormFieldType.Text, "fileSize", srcFile.length()));
		params.add(new FormField(FormField.FormFieldType.Text, "type", task.getType()));
		params.add(new FormField(FormField.FormFieldType.Text, "srcType", task.getSrcType()));
		params.add(new FormField(FormField.FormFieldType.Text, "toType", task.getToType()));

		//to hdfs or hive params
		Const.JobGroup toType = Const.JobGroup.valueOf(task.getToType());
		if (Const.JobGroup.HDFS == toType) {
			String hdfsDir = task.getHdfsDir();
			if (task.getIsSubdirSupport() != null && task.getIsSubdirSupport()) {
				String monitorPath = new File(task.getMonitorDir()).getAbsolutePath();
				// Assumes the file lies under the monitored directory; with monitor /data/in and
				// parent /data/in/a/b the suffix is /a/b, appended to hdfsDir. A parent path
				// shorter than the monitor path makes substring throw.
				String subdir = srcFile.getParentFile().getAbsolutePath().substring(monitorPath.length());
				subdir = subdir.replace("\\", "/");
				hdfsDir = hdfsDir + subdir;
			}
			params.add(new FormField(FormField.FormFieldType.Text, "hid", task.getHid()));
			params.add(new FormField(FormField.FormFieldType.Text, "hdfsDir", hdfsDir));
			params.add(new FormField(FormField.FormFieldType.Text, "overwrite", true));
		} else if (Const.JobGroup.Hive == toType) {
			params.add(new FormField(FormField.FormFieldType.Text, "dbId", task.getDbId()));
			params.add(new FormField(FormField.FormFieldType.Text, "dbName", task.getDbName()));
			params.add(new FormField(FormField.FormFieldType.Text, "tblName", task.getTblName()));
			// A null overwrite flag is sent as false; HDFS uploads above always send true.
			boolean overwrite = (task.getOverwrite() == null) ? false : task.getOverwrite();
			params.add(new FormField(FormField.FormFieldType.Text, "overwrite", overwrite));
			params.add(new FormField(FormField.FormFieldType.Text, "partitions", task.getPartitions()));
			params.add(new FormField(FormField.FormFieldType.Text, "tableType", task.getTableType()));
		}

		return params;
	}

	/**
	 * Builds the fields every JobMeta upload shares, then adds target fields: HDFS gets hid, the
	 * computed directory and overwrite=true, Hive and HiveSpark get database and table details,
	 * and any other target gets only the common fields.
	 */
	private static List<FormField> buildParams(File srcFile, JobMeta job) {
		List<FormField> params = new ArrayList<>();

		//common params
		params.add(new FormField(FormField.FormFieldType.Text, "fileSize", srcFile.length()));
		params.add(new FormField(FormField.FormFieldType.Text, "jobId", job.getId()));
		params.add(new FormField(FormField.FormFieldType.Text, "logId", job.getLogId()));
		params.add(new FormField(FormField.FormFieldType.Text, "userId", job.getUserId()));
		params.add(new FormField(FormField.FormFieldType.Text, "srcType", job.getGroupNo()));
		params.add(new FormField(FormField.FormFieldType.Text, "toType", job.getToType()));
		params.add(new FormField(FormField.FormFieldType.Text, "srcColumnSep", job.getJobParams().getSrcColumnSep()));

		//to hdfs or hive params
		Const.JobGroup toType = Const.JobGroup.valueOf(job.getToType());
		if (Const.JobGroup.HDFS == toType) {
			String hdfsDir = job.getJobParams().getHdfsDir();
			if (job.getJobParams().isSubdirSupport()) {
				String monitorPath = new File(job.getJobParams().getSrcPath()).getAbsolutePath();
				String subdir = srcFile.getParentFile().getAbsolutePath().substring(monitorPath.length());
				// Backslashes from Windows paths become slashes so the suffix joins the HDFS path
				// correctly.
				subdir = subdir.replace("\\", "/");
				hdfsDir = hdfsDir + subdir;
			}
			params.add(new FormField(FormField.FormFieldType.Text, "hid", job.getJobParams().getHid()));
			params.add(new FormField(FormField.FormFieldType.Text, "hdfsDir", hdfsDir));
			params.add(new FormField(FormField.FormFieldType.Text, "overwrite", true));
		} else if (Const.JobGroup.Hive == toType || Const.JobGroup.HiveSpark == toType) {
			params.add(new FormField(FormField.FormFieldType.Text, "dbId", job.getJobParams().getDbId()));
			params.add(new FormField(FormField.FormFieldType.Text, "dbName", job.getJobParams().getDbName()));
			params.add(new FormField(FormField.FormFieldType.Text, "tblName", job.getJobParams().getTblName()));
			params.add(new FormField(FormField.FormFieldType.Text, "overwrite", job.getJobParams().isOverwrite()));
			params.add(new FormField(FormField.FormFieldType.Text, "partitions", job.getJobParams().getPartitions()));
			params.add(new FormField(FormField.FormFieldType.Text, "tableType", job.getJobParams().getTableType()));
		}

		return params;
	}

	/**
	 * One attempt with the configured timeouts and no conversion to Result.
	 */
	private static HttpResult sendRequest_bak(String url, List<FormField> params) throws IOException {
		return HttpUtil.send(url, params, LocalConfig.getHttpConnectonTimeout(), LocalConfig.getHttpSocketTimeout());
	}

	/**
	 * Returns code 0 with a message on any failure, otherwise the server's parsed Result, or a
	 * default Result when the reply has none. Retries recurse with retry - 1, so up to RETRY_TIMES
	 * + 1 attempts are made in total.
	 */
	private static Result sendRequest(String url, List<FormField> params, int retry) {
		Result res = new Result();
		HttpResult httpRes = null;
		try {
			httpRes = HttpUtil.send(url, params, LocalConfig.getHttpConnectonTimeout(), LocalConfig.getHttpSocketTimeout());
			// A parsed reply whose own code is not 200 is turned into code 0 with the HTTP status
			// and body as the message, which makes it eligible for retry below.
			if (httpRes.getResult() != null && httpRes.getResult().getCode() != 200) {
				res.setCode(0);
				res.setMsg(getMsg(httpRes));
				return res;
			}
			if (httpRes.getResult() != null) {
				res = httpRes.getResult();
			}
		} catch (Exception ex) {
			String err = DatahubException.getCauseMsg(ex);
			res.setCode(0);
			res.setMsg(err);
			return res;
		} finally {
			// Retries only when the HTTP status was not 200 and the result marks failure; a return
			// inside finally replaces whatever the try or catch returned.
			if (httpRes != null && httpRes.getCode() != 200 && res.getCode() == 0) {
				if (retry > 0) {
					// nextInt(5) yields 0 to 4 and 0 is raised to 1, so each retry waits between 1
					// and 4 seconds.
					int wait = RandomUtils.nextInt(5);
					wait = (wait == 0 ? 1 : wait);
					LOGGER.error("url={}, waiting for {} seconds retry, request error: {}", url, wait, res.getMsg());
					try {
						Thread.sleep(wait * 1000);
					} catch (InterruptedException ex) {
						// Restores the interrupt flag and gives up retrying, returning the failure
						// as it stands.
						Thread.currentThread().interrupt();
						return res;
					}
					return sendRequest(url, params, retry - 1);
				}
			}
		}
		return res;
	}


	/**
	 * Null yields an empty string so the message can always be set.
	 */
	private static String getMsg(HttpResult res) {
		if (res == null) {
			return "";
		}
		return String.format("code=%s, body=%s", res.getCode(), res.getBody());
	}

}
