/*
 * Base for the simple and block uploaders. Subclasses supply the two upload variants, while this
 * class holds the optional gzip step, the finish actions applied to the source after upload, and
 * the per-block progress message. compressGzIfNeeded sets the gzip file that the task-based upload
 * sends and that the task callback later deletes. SUCCESS is the code 200 that every result is
 * compared against.
 */
package com.lenovo.datahub.client.upload;

import com.lenovo.datahub.client.bak.FileTask;
import com.lenovo.datahub.client.conf.Config;
import com.lenovo.datahub.client.conf.Task;
import com.lenovo.datahub.client.utils.CommonUtils;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.job.JobMeta;
import com.lenovo.datahub.logs.LogLevel;
import com.lenovo.datahub.utils.DateUtil;
import com.lenovo.datahub.utils.GzipUtil;
import com.lenovo.datahub.utils.HttpResult;

import i18n.Messages;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Uploader {
	private static final Logger LOGGER = LoggerFactory.getLogger(Uploader.class);
	
	protected static final int SUCCESS = 200;
	protected static final int FAIL = 0;
	
	protected Config config;
	
	/**
	 * Compression runs only when the task enables it and Tika does not already detect gzip
	 * content; an existing .gz of the same name in the temp dir is reused as is.
	 */
	public void compressGzIfNeeded(FileTask fileTask) throws IOException {
		File srcFile = fileTask.getSrcFile();
		
		Boolean autoCompressToGz = fileTask.getTask().getAutoCompressToGz();
		if(autoCompressToGz!= null && autoCompressToGz) {
			Tika tika = new Tika();
			String type = tika.detect(srcFile);
			
			if(!type.equals("application/gzip")) {
				File gzFile = new File(fileTask.getTmpDir(), srcFile.getName() + ".gz");
				if(!gzFile.exists()) {
					GzipUtil.gzip(srcFile, gzFile, false);
				}
				
				// Setting the gzip file is what makes the task upload and callback switch to the
				// compressed copy.
				fileTask.setGzFile(gzFile);
			}
		}
	}
	
	@Deprecated
	public abstract boolean upload(FileTask fileTask) throws Exception;
	
	public abstract boolean upload(JobMeta job, File srcFile);
	
	/**
	 * Applies the task's finish action to the original source, never the gzip copy. It then
	 * deletes the gzip copy and the temp dir, and recurses so every merged task gets the same
	 * treatment.
	 */
	@Deprecated
	public static void callback(FileTask fileTask) throws IOException {
		File srcFile = fileTask.getSrcFile();
		Task task = fileTask.getTask();
		
		if(task.getFinishActionType() == Task.FINISH_MOVE) {
			File mvDir = new File(task.getMoveDir());
			try {
				FileUtils.moveFileToDirectory(srcFile, mvDir, true);
			} catch(FileExistsException ex) {
				String timestamp = FastDateFormat.getInstance("_yyyy-MM-dd_HHmmss_SSS").format(new Date());
				File newFile = new File(srcFile.getAbsolutePath() + timestamp);
				FileUtils.moveFile(srcFile, newFile);
				FileUtils.moveFileToDirectory(newFile, mvDir, true);
			}
		} else if(task.getFinishActionType() == Task.FINISH_RENAME) {
			File destFile = new File(srcFile.getAbsolutePath() + task.getFinishActionParam());
			try {
				FileUtils.moveFile(srcFile, destFile);
			} catch(Exception e) {
				String timestamp = FastDateFormat.getInstance("_yyyy-MM-dd_HHmmss_SSS").format(new Date());
				if(destFile.exists()) {
					File newFile = new File(srcFile.getAbsolutePath() + timestamp + task.getFinishActionParam());
					FileUtils.moveFile(destFile, newFile);
					CommonUtils.writeHiddenFile(newFile.getAbsolutePath());
				}
				
				FileUtils.moveFile(srcFile, destFile);
			}
			
			CommonUtils.writeHiddenFile(destFile.getAbsolutePath());
		} else if(task.getFinishActionType() == Task.FINISH_DELETE) {
			FileUtils.deleteQuietly(srcFile);
		}
		
		File gzFile = fileTask.getGzFile();
		if(gzFile != null) {
			LOGGER.debug("jobId={}, logId={}. delete gz file {}", task.getJobId(), task.getLogId(), gzFile.getAbsolutePath());
			FileUtils.deleteQuietly(gzFile);
		}
		
		File tmpDir = fileTask.getTmpDir();
		if(tmpDir != null) {
			LOGGER.debug("jobId={}, logId={}. delete tmp file {}", task.getJobId(), task.getLogId(), tmpDir.getAbsolutePath());
			FileUtils.deleteQuietly(tmpDir);
		}
		
		for(FileTask mergedTask : fileTask.getMergedTasks()) {
			callback(mergedTask);
		}
	}
    
    /**
     * Job-based finish action. A null type does nothing, and no gzip or temp cleanup happens here.
     */
    public static void callback(JobMeta job, File srcFile) throws IOException {
    	Long jobId = job.getId();
    	Long logId = job.getLogId();
    	
    	Integer type = job.getJobParams().getFinishActionType();
    	String param = job.getJobParams().getFinishActionParam();
    	
    	// At most three timestamp suffixes are tried; after that the last name is used even if it
    	// still exists.
    	int retry = 3;
    	// Codes: 0 deletes, 1 appends param to the name, 2 moves into the param directory. Any
    	// other value, or none, leaves the file in place.
    	switch(type == null ? -1 : type) {
    	case Task.FINISH_DELETE:
    		FileUtils.deleteQuietly(srcFile);
    		LOGGER.info("jobId={}, logId={}. delete: {}", jobId, logId, srcFile);
    		break;
    	case Task.FINISH_RENAME:
    		File destFile = new File(srcFile.getAbsolutePath() + param);
    		while(retry > 0 && destFile.exists()) {
    			String timestamp = DateUtil.format("_yyyy-MM-dd_HHmmss_SSS");
    			// Suffixes pile up on each retry, so a.log.bak becomes a.log.bak_<ts> and then
    			// a.log.bak_<ts>_<ts>.
    			destFile = new File(destFile.getAbsolutePath() + timestamp);
    			retry --;
    		}
    		
    		FileUtils.moveFile(srcFile, destFile);
    		LOGGER.info("jobId={}, logId={}. rename: {}==>{}", jobId, logId, srcFile, destFile);
    		break;
    	case Task.FINISH_MOVE:
    		File mvDir = new File(param);
    		if(!mvDir.isDirectory()) {
    			mvDir.mkdirs();
    		}
    		String name = srcFile.getName();
    		while(retry > 0 && new File(mvDir, name).exists()) {
    			String timestamp = DateUtil.format("_yyyy-MM-dd_HHmmss_SSS");
    			name = name + timestamp;
    			retry --;
    		}
    		File newFile = new File(mvDir, name);
    		// Copy then delete instead of a move; the source is removed only if the copy returned
    		// without an exception.
    		FileUtils.copyFile(srcFile, newFile);
    		FileUtils.deleteQuietly(srcFile);
    		LOGGER.info("jobId={}, logId={}. move: {}==>{}", jobId, logId, srcFile, newFile);
    		break;
    	default:
    		break;
    	}
    }

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}
	
	/**
	 * Builds one block's progress entry, where percent is block / blocks * 100; for example, block
	 * 3 of 4 gives 75.0. A missing or non-200 result switches the entry to Failed at ERROR level
	 * and uses the failure wording.
	 */
	public void sendLog(HttpResult result, FileTask fileTask, String srcName, Long size, int block, int blocks) {
		String msg = Messages.getMessage("INFO_00055");
		double percent = (double)block / blocks * 100;
		
		boolean succeeded = true;
		Const.JobLogStatus status = Const.JobLogStatus.Executing;
		LogLevel level = LogLevel.INFO;
		if(result.getResult() == null || result.getResult().getCode() != SUCCESS) {
			succeeded = false;
			status = Const.JobLogStatus.Failed;
			level = LogLevel.ERROR;
		}
		
		msg = String.format(msg, 
				srcName, Const.JobGroup.valueOf(fileTask.getTask().getToType()).name(), 
				blocks, block, 
				succeeded ? Messages.getMessage("INFO_00125") : Messages.getMessage("INFO_00126"), 
				percent);
		CommonUtils.sendLog(fileTask.getTask().getJobId(), fileTask.getTask().getLogId(), status, level, msg);
	}
}
