/*
 * Each scheduled run sends a heartbeat, collects the files the configured tasks need uploaded as
 * batches, queues them and drains the queue. Files in a batch upload in order, with an uploader
 * picked per file. The first failure ends that batch with a failed job log, while a batch whose
 * last file succeeds gets one success log. A run that throws sleeps for a growing back-off, and a
 * clean run resets the count.
 */
package com.lenovo.datahub.client.bak;

import com.lenovo.datahub.client.UploaderFactory;
import com.lenovo.datahub.client.conf.Config;
import com.lenovo.datahub.client.request.Websock;
import com.lenovo.datahub.client.upload.Uploader;
import com.lenovo.datahub.client.utils.CommonUtils;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.exception.DatahubException;
import com.lenovo.datahub.logs.LogLevel;
import com.lenovo.datahub.meta.MessageData;
import com.lenovo.datahub.utils.MachineUtil;

import i18n.Messages;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class Bak_ScheduleTask implements Runnable{
    private static final Logger LOGGER = LoggerFactory.getLogger(Bak_ScheduleTask.class);
    private Websock websock;
    private Config config;
    private Queue<List<FileTask>> fileQueue;
    /**
     * Counts consecutive failed runs; it indexes sleepTime and is reset after a run ends without
     * an exception.
     */
    private AtomicInteger errTimes = new AtomicInteger();
    /**
     * Back-off in seconds for the 1st to 5th consecutive failure; the last value repeats after
     * that.
     */
    private final int[] sleepTime = {60, 120, 600, 1800, 3600};

    public Bak_ScheduleTask(Config config, Queue<List<FileTask>> fileQueue) {
        this.config = config;
        this.fileQueue = fileQueue;
    }

    public Bak_ScheduleTask(Websock websock, Config config, Queue<List<FileTask>> fileQueue) {
        this(config, fileQueue);
        this.websock = websock;
    }

    @Override
    public void run() {
        try {
            // 发送心跳检测
            MessageData message = new MessageData("STATUS");
            message.putData("STATUS", Const.ClientStatus.Online);
            message.putData("machineCode", MachineUtil.getMachineCode());
            websock.getWebsocket().sendMessage(message.toString());
            List<List<FileTask>> files = CommonUtils.getNeedUploadFiles(config.getTasks(), false);
            // If an exception stops the drain below, batches not yet polled stay queued and are
            // handled on the next run.
            fileQueue.addAll(files);
            List<FileTask> fileTasks = null;
            while ((fileTasks = fileQueue.poll()) != null) {
                int length = fileTasks.size();
                String msg = "";
                Const.JobLogStatus status = Const.JobLogStatus.Successful;
                LogLevel level = LogLevel.INFO;
                for (int index = 0; index < length; index++) {
                    FileTask fileTask = fileTasks.get(index);
                    File srcFile = fileTask.getSrcFile();
                    try {
                        long fileLength = srcFile.length();
                        Long blockThreshold = fileTask.getTask().getBlockThreshold();
                        // A fresh uploader for each file, because the choice depends on this
                        // file's length against its task's threshold.
                        Uploader uploader = UploaderFactory.create(blockThreshold, fileLength, config);
                        uploader.compressGzIfNeeded(fileTask);
                        // A false result is turned into an exception so it takes the same failure
                        // path as a thrown error.
                        if (!uploader.upload(fileTask)) {
                            throw new IOException("upload failed.");
                        } else {
                            Uploader.callback(fileTask);
                        }
                    } catch (Exception e) {
                        LOGGER.error("upload failed {}", srcFile.getAbsolutePath());
                        // 切换不可用状态
                        fileTask.getTask().getRunAvailable().set(false);
                        status = Const.JobLogStatus.Failed;
                        level = LogLevel.ERROR;
                        msg = Messages.getMessage("ERROR_0036", srcFile.getPath(), new DatahubException(e).getSuperMessage());
                        CommonUtils.sendLog(fileTask.getTask().getJobId(), fileTask.getTask().getLogId(), status, level, msg);
                        // The break skips the rest of this batch; the next batch is still
                        // processed.
                        break;
                    }
                    // Reached only when every file in the batch uploaded, so a batch of 3 sends
                    // one success log with count 3.
                    if (index == length - 1) {
                        status = Const.JobLogStatus.Successful;
                        level = LogLevel.INFO;
                        msg = Messages.getMessage("INFO_00152", length);
                        CommonUtils.sendLog(fileTask.getTask().getJobId(), fileTask.getTask().getLogId(), status, level, msg);
                        fileTask.getTask().getRunAvailable().set(false);
                    }
                }
            }
            errTimes.set(0);
        } catch (Exception e) {
            LOGGER.error("scheduled-task exception", e);
            int times = errTimes.getAndIncrement();
            // For example, the first failure (times 0) sleeps 60s, the third 600s, and the sixth
            // or later 3600s.
            int sleep = (times < sleepTime.length) ? sleepTime[times] : sleepTime[sleepTime.length - 1];
            LOGGER.info("exception {} times, sleep {}s try again", times + 1, sleep);
            try {
                // The sleep holds the single scheduler thread, so with a fixed delay the next run
                // starts 10s after it ends.
                Thread.sleep(sleep * 1000);
            } catch (InterruptedException ex) {
                LOGGER.error("InterruptedException", ex);
            }
        }
    }
}
