/*
 * Sends a whole file to the web server in one request and reports start, success or failure
 * through the job log. The deprecated task-based path prefers the gzip copy and judges the reply
 * by its parsed result. The job-based path sends the given file and judges the reply by the Result
 * code. Both return true only when that code is 200.
 */
package com.lenovo.datahub.client.upload;

import com.lenovo.datahub.bean.Result;
import com.lenovo.datahub.client.bak.FileTask;
import com.lenovo.datahub.client.conf.Task;
import com.lenovo.datahub.client.request.RequestWebServer;
import com.lenovo.datahub.client.utils.CommonUtils;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.job.JobMeta;
import com.lenovo.datahub.logs.LogLevel;
import com.lenovo.datahub.utils.FileUtil;
import com.lenovo.datahub.utils.HttpResult;

import i18n.Messages;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleUploader extends Uploader {
	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleUploader.class);
	
	@Override
	@Deprecated
	public boolean upload(FileTask fileTask) throws IOException {
		File srcFile = fileTask.getSrcFile();
		if(fileTask.getGzFile() != null) {
			srcFile = fileTask.getGzFile();
		}
		
		Task task = fileTask.getTask();
		
		String fileName = srcFile.getName();
		LOGGER.info("jobId={}, logId={}. prepare upload file=>{}", task.getJobId(), task.getLogId(), srcFile.getAbsoluteFile());
		long size = srcFile.length();
		String msg = Messages.getMessage("INFO_00046", 
				fileName, Const.JobGroup.valueOf(fileTask.getTask().getToType()).name(), 
				FileUtil.getLengthWithUnit(size));
		CommonUtils.sendLog(task.getJobId(), task.getLogId(), Const.JobLogStatus.Executing, LogLevel.INFO, msg);
		// A reply with no parsed result counts as a failure, and the message then shows the raw
		// HTTP code and body.
		HttpResult result = RequestWebServer.requestSimpleUpload(fileTask);
		if(result.getResult() != null && result.getResult().getCode() == SUCCESS) {
			msg = Messages.getMessage("INFO_00047", 
					srcFile.getPath(), FileUtil.getLengthWithUnit(size));
			CommonUtils.sendLog(task.getJobId(), task.getLogId(), Const.JobLogStatus.Executing, LogLevel.INFO, msg);
			return true;
		} else {
			msg = Messages.getMessage("INFO_00048", 
					srcFile.getPath(), String.format("code=%s, body=%s", result.getCode(), result.getBody()));
			CommonUtils.sendLog(task.getJobId(), task.getLogId(), Const.JobLogStatus.Failed, LogLevel.ERROR, msg);
			return false;
		}
		
	}

	@Override
	public boolean upload(JobMeta job, File srcFile) {
		Long jobId = job.getId();
		Long logId = job.getLogId();
		
		LOGGER.info("jobId={}, logId={}. simple upload starting... {}", jobId, logId, srcFile);
		
		String size = FileUtil.getLengthWithUnit(srcFile.length());
		String msg = Messages.getMessage("INFO_00046", 
				srcFile.getPath(), Const.JobGroup.valueOf(job.getToType()).name(), size);
		CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Executing, LogLevel.INFO, msg);
		
		Result res = RequestWebServer.requestSimpleUpload(job, srcFile);
		// Unlike the task path, the failure message carries the server's msg text instead of the
		// raw body.
		if(res.getCode() == SUCCESS) {
			msg = Messages.getMessage("INFO_00047", 
					srcFile.getPath(), size);
			CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Executing, LogLevel.INFO, msg);
		} else {
			msg = Messages.getMessage("INFO_00048", srcFile.getPath(), res.getMsg());
			CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Failed, LogLevel.ERROR, msg);
			return false;
		}
		
		LOGGER.info("jobId={}, logId={}. simple upload finished. {}", jobId, logId, srcFile);
		return true;
	}

}
