/*
 * Uploads a file to the web server in blocks. A pre-upload request returns the blocks to send,
 * each block then goes out in its own request, and progress and outcome are reported through the
 * job log. The deprecated task-based entry point reads the blocks from the raw JSON body and
 * clears a per-file temp folder after each block. The job-based entry point parses the blocks into
 * FileBlock objects, sorts them by offset and numbers them against the file's total block count.
 * Both stop at the first failed block and return false; true means every listed block got code
 * 200.
 */
package com.lenovo.datahub.client.upload;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lenovo.datahub.bean.Result;
import com.lenovo.datahub.client.bak.FileTask;
import com.lenovo.datahub.client.conf.Task;
import com.lenovo.datahub.client.request.RequestWebServer;
import com.lenovo.datahub.client.utils.CommonUtils;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.exception.DatahubException;
import com.lenovo.datahub.job.JobMeta;
import com.lenovo.datahub.logs.LogLevel;
import com.lenovo.datahub.utils.FileUtil;
import com.lenovo.datahub.utils.HttpResult;

import i18n.Messages;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockUploader extends Uploader {
	private static final Logger LOGGER = LoggerFactory.getLogger(BlockUploader.class);
	
	@Override
	@Deprecated
	public boolean upload(FileTask fileTask) throws Exception {
		String msg = "";
		File srcFile = fileTask.getSrcFile();
		// When compressGzIfNeeded produced a gzip copy, that copy replaces the source, so names
		// and sizes in the messages match the file that blockUpload sends.
		if(fileTask.getGzFile() != null) {
			srcFile = fileTask.getGzFile();
		}
		
		Task task = fileTask.getTask();
		HttpResult result = RequestWebServer.requestPreUpload(fileTask);
		
		// A reply with no parsed result counts as a failure, the same as any code other than
		// SUCCESS.
		if(result.getResult() != null && result.getResult().getCode() == SUCCESS) {
			JSONObject root = JSON.parseObject(result.getBody());
			// Each element of "model" describes one block through its fileId, offset, blockSize
			// and id keys, which are read in the loop below.
			JSONArray blocks = root.getJSONArray("model");
			
			long total = srcFile.length();
			
			msg = Messages.getMessage("INFO_00049", 
					srcFile.getName(), Const.JobGroup.valueOf(fileTask.getTask().getToType()).name(), FileUtil.getLengthWithUnit(total));
			CommonUtils.sendLog(task.getJobId(), task.getLogId(), Const.JobLogStatus.Executing, LogLevel.INFO, msg);
			
			for(int i=0; i<blocks.size(); i++) {
				JSONObject json = blocks.getJSONObject(i);
				int fileId = json.getIntValue("fileId");
				long offset = json.getLong("offset");
				long size = json.getLong("blockSize");
				int blockId = json.getIntValue("id");
				
				// The 1-based position and the block count only feed the progress percentage in
				// sendLog; for example, the 2nd of 4 blocks reports 50.
				boolean uploaded = blockUpload(fileTask, fileId, blockId, offset, size, i + 1, blocks.size());
				// The tmpDir/fileId folder that blockUpload creates is removed after every block,
				// before the outcome is checked, so it is also cleaned up when the loop then
				// returns false.
				FileUtils.deleteDirectory(new File(fileTask.getTmpDir().getAbsolutePath() + "/" + fileId));
				
				if(!uploaded) {
					return false;
				}
			}
			
			msg = Messages.getMessage("INFO_00050", 
					srcFile.getPath(), FileUtil.getLengthWithUnit(total));
			CommonUtils.sendLog(task.getJobId(), task.getLogId(), Const.JobLogStatus.Executing, LogLevel.INFO, msg);
			return true;
		} else {
			msg = Messages.getMessage("INFO_00051", 
					srcFile.getPath(), String.format("code=%s, body=%s", result.getCode(), result.getBody()));
			CommonUtils.sendLog(task.getJobId(), task.getLogId(), Const.JobLogStatus.Failed, LogLevel.ERROR, msg);
			return false;
		}
		
	}
	
	/**
	 * Sends one byte range of the source, or of its gzip copy, identified by fileId and blockId.
	 * It logs progress for that block and returns true only when the parsed result code is
	 * SUCCESS.
	 */
	@Deprecated
	private boolean blockUpload(FileTask fileTask, Integer fileId, Integer blockId, 
			long offset, long blockSize, int blockIndex, int blocks) throws IOException {
		File srcFile = fileTask.getSrcFile();
		if(fileTask.getGzFile() != null) {
			srcFile = fileTask.getGzFile();
		}
		
		Task task = fileTask.getTask();
		String path = fileTask.getTmpDir().getAbsolutePath() + "/" + fileId;
		File blockDir = new File(path);
		// The folder is created on demand here; upload deletes it again once this call returns.
		if(!blockDir.exists()) {
			blockDir.mkdirs();
		}

		LOGGER.info("jobId={}, logId={}. upload {} offset {} blockSize {}", 
				task.getJobId(), task.getLogId(), srcFile.getName(), offset, blockSize);
		HttpResult result = RequestWebServer.requestBlockUpload(srcFile, task, fileId, blockId, offset, blockSize);
		
		// The progress entry is sent before the outcome is checked; sendLog itself marks it Failed
		// at ERROR level when the result is missing or not SUCCESS.
		sendLog(result, fileTask, srcFile.getName(), srcFile.length(), blockIndex, blocks);

		if(result.getResult() != null && result.getResult().getCode() == SUCCESS) {
			LOGGER.info("jobId={}, logId={}. upload block offset {} success", 
					task.getJobId(), task.getLogId(), offset);
			return true;
		} else {
			String msg = Messages.getMessage("INFO_00051", 
					srcFile.getPath(), String.format("code=%s, body=%s", result.getCode(), result.getBody()));
			CommonUtils.sendLog(task.getJobId(), task.getLogId(), Const.JobLogStatus.Failed, LogLevel.ERROR, msg);

			LOGGER.error("jobId={}, logId={}. upload block offset {} failed. http status==>{}\t{}", 
					task.getJobId(), task.getLogId(), offset, result.getCode(), result.getBody());
			return false;
		}
	}

	@Override
	public boolean upload(JobMeta job, File srcFile) {
		Long jobId = job.getId();
		Long logId = job.getLogId();
		
		LOGGER.info("jobId={}, logId={}. upload file block starting... {}", jobId, logId, srcFile);
		String msg;
		
		Result res = RequestWebServer.requestPreUpload(job, srcFile);
		// Only the Result code decides here; on failure no block is sent.
		if(res.getCode() != SUCCESS) {
			String error = Messages.getMessage("INFO_00051", srcFile.getPath(), res.getMsg());
			CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Failed, LogLevel.ERROR, error);
			return false;
		}
		
		try {
			String totalSize = FileUtil.getLengthWithUnit(srcFile.length());
			// The model object is turned back into a string and parsed again as a list of
			// FileBlock, matched by property name.
			List<FileBlock> blocks = JSON.parseArray(String.valueOf(res.getModel()), FileBlock.class);
			
			msg = Messages.getMessage("INFO_00049", 
					srcFile.getPath(), Const.JobGroup.valueOf(job.getToType()).name(), totalSize);
			CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Executing, LogLevel.INFO, msg);
			
			// Sorting ascending by offset keeps uploads in file order, which the numbering below
			// depends on.
			blocks.sort(new Comparator<FileBlock>() {
				@Override
				public int compare(FileBlock o1, FileBlock o2) {
					return Long.compare(o1.getOffset(), o2.getOffset());
				}
			});
			
			double percent = 0;
			long blockThreshold = Const.BLOCK_THRESHOLD;
			long blockCnt = srcFile.length() / blockThreshold;
			// Ceiling division: with a threshold of 10 and a length of 25, 25 / 10 gives 2 and the
			// remainder of 5 raises it to 3.
			blockCnt = srcFile.length() % blockThreshold == 0 ? blockCnt : blockCnt + 1;
			
			// number the blocks from the position of the first block still to be uploaded
			int index = 0;
			if(!blocks.isEmpty()) {
				// With a threshold of 10 and a first offset of 20, index starts at 2, so the first
				// block sent is numbered 3 of the total.
				index = (int) (blocks.get(0).getOffset() / blockThreshold);
			}
			
			for(FileBlock block : blocks) {
				index ++;
				LOGGER.info("jobId={}, logId={}. upload block {} start, offset {} blockSize {}", 
						jobId, logId, index, 
						FileUtil.getLengthWithUnit(block.getOffset()), 
						FileUtil.getLengthWithUnit(block.getBlockSize()));
				
				res = RequestWebServer.requestBlockUpload(job, srcFile, block);
				if(res.getCode() != SUCCESS) {
					msg = Messages.getMessage("INFO_00051", srcFile.getPath(), res.getMsg());
					CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Failed, LogLevel.ERROR, msg);
					
					LOGGER.error("jobId={}, logId={}. upload block {} failed, offset {} blockSize {}", 
							jobId, logId, index, 
							FileUtil.getLengthWithUnit(block.getOffset()), 
							FileUtil.getLengthWithUnit(block.getBlockSize()));
					return false;
				}
				
				// The percentage is taken against the whole file, so already present blocks count
				// too; block 3 of 3 gives 100.0.
				percent = (double)index / blockCnt * 100;
				msg = Messages.getMessage("INFO_00055");
				msg = String.format(msg, 
						srcFile.getPath(), Const.JobGroup.valueOf(job.getToType()).name(), 
						blockCnt, index, percent);
				CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Executing, LogLevel.INFO, msg);
				
				LOGGER.info("jobId={}, logId={}. upload block {} successful, offset {} blockSize {}", 
						jobId, logId, index, 
						FileUtil.getLengthWithUnit(block.getOffset()), 
						FileUtil.getLengthWithUnit(block.getBlockSize()));
			}
			
			msg = Messages.getMessage("INFO_00050", srcFile.getPath(), totalSize);
			CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Executing, LogLevel.INFO, msg);
		} catch(Exception ex) {
			String error = DatahubException.getCauseMsg(ex);
			CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Failed, LogLevel.ERROR, error);
			return false;
		}
		
		LOGGER.info("jobId={}, logId={}. upload file block finished. {}", jobId, logId, srcFile);
		return true;
	}
}
