package com.lenovo.datahub.job;

import com.alibaba.fastjson.JSON;
import com.lenovo.datahub.bean.Result;
import com.lenovo.datahub.client.UploaderFactory;
import com.lenovo.datahub.client.conf.Task;
import com.lenovo.datahub.client.upload.Uploader;
import com.lenovo.datahub.client.utils.CommonUtils;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.exception.DatahubException;
import com.lenovo.datahub.logs.LogLevel;
import com.lenovo.datahub.utils.FileUtil;

import i18n.Messages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the files of one job's monitored directory on its own thread. It reports progress and
 * the outcome through CommonUtils.sendLog, keyed by job id and log id.
 */
public class JobExecute extends Thread {
    private static final Logger LOGGER = LoggerFactory.getLogger(JobExecute.class);

    private JobMeta job;
    private JobParams params;

    public JobExecute(JobMeta job) {
        this.job = job;
        if (job != null) {
            setName(String.format("job%s_log%s", job.getId(), job.getLogId()));
            try {
                // If otherParams cannot be parsed, params stays null, the job's log is marked
                // Failed here and run returns.
                params = JSON.parseObject(job.getOtherParams(), JobParams.class);
            } catch (Exception e) {
                LOGGER.error("", e);
                CommonUtils.sendLog(job.getId(), job.getLogId(), Const.JobLogStatus.Failed, LogLevel.ERROR, DatahubException.getCauseMsg(e));
            }
            job.setJobParams(params);
        }
    }

    @Override
    public void run() {
        if (job == null || params == null) {
            return;
        }
        execute();
    }

    private void execute() {
        Long jobId = job.getId();
        Long logId = job.getLogId();
        File monitorDir = new File(params.getSrcPath());
        boolean locked = false;
        try {
            // Check monitor directory
            if (!monitorDir.isDirectory()) {
                String msg = Messages.getMessage("INFO_00060", monitorDir);
                CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Failed, LogLevel.ERROR, msg);
                return;
            }

            // Check lock for monitor directory
            // keep waiting for thread lock if directory is locked
            // use 0~50 seconds with random at step of 10s
            int wait = 10;
            // Each wait is a random multiple of 10 s from 0 to 50. A 0 draw rechecks the lock at
            // once.
            while (CommonUtils.isLock(monitorDir.getAbsolutePath())) {
                String msg = Messages.getMessage("INFO_00145", monitorDir, wait);
                Result res = CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Executing, LogLevel.INFO, msg);

                // break if job has been finished with another job
                if (res.getCode() != 200 && StringUtils.contains(res.getMsg(), "finished")) {
                    return;
                }

                // wait another step of 0~50 seconds
                wait = RandomUtils.nextInt(6) * 10;
                Thread.sleep(wait * 1000);
            }

            // lock and process directory
            CommonUtils.lockDir(monitorDir.getAbsolutePath());
            locked = true;
            // list all files
            Collection<File> files = FileUtils.listFiles(monitorDir, null, params.isSubdirSupport());
            if (files == null || files.isEmpty()) {
                // nothing to upload
                String msg = Messages.getMessage("INFO_00061", monitorDir);
                CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Successful, LogLevel.INFO, msg);
                return;
            }

            // Remove unsuitable files
            List<File> okFiles = new ArrayList<>();
            okFiles.addAll(files);
            // remove may send one log for each file it skips by suffix. An invalid regex throws
            // here, which fails the job.
            okFiles.removeIf(new Predicate<File>() {
                @Override
                public boolean test(File file) {
                    return remove(file);
                }
            });

            // Merge local files into a new file when overwriting a Hive table with several files
            List<File> cbFiles = new ArrayList<>();
            // An unknown toType makes valueOf throw, so the job is logged Failed.
            Const.JobGroup type = Const.JobGroup.valueOf(job.getToType());
            boolean overwrite = Const.JobGroup.Hive == type || Const.JobGroup.HiveSpark == type;
            overwrite = overwrite && okFiles.size() > 1;
            overwrite = overwrite && params.isOverwrite();
            // Files are merged only for Hive or HiveSpark targets, with overwrite set and at least
            // two files left. If the merge returns null, the files are uploaded one by one.
            if (overwrite) {
                String name = "merge_job%s_log%s_%s.dat";
                // For example, job 7 and log 42 give merge_job7_log42_<nanoTime>.dat inside the
                // monitored directory.
                name = String.format(name, jobId, logId, System.nanoTime());
                name = FileUtil.concat(monitorDir.getAbsolutePath(), name);
                File merge = FileUtil.mergeFile(okFiles, name);
                if (merge != null) {
                    cbFiles.addAll(okFiles);
                    okFiles.clear();
                    okFiles.add(merge);
                }
            }

            // Upload local files
            int cnt = 0;
            // The first failed upload aborts the loop, and earlier files have already had their
            // callback. cnt counts a merged file as one.
            for (File srcFile : okFiles) {
                Uploader uploader = UploaderFactory.create(Const.BLOCK_THRESHOLD, srcFile.length(), null);

                if (uploader.upload(job, srcFile)) {
                    cnt++;
                    Uploader.callback(job, srcFile);
                } else {
                    throw new IOException("upload failed.");
                }
            }
            // Callback for the original files that were merged
            for (File srcFile : cbFiles) {
                Uploader.callback(job, srcFile);
            }

            String msg = Messages.getMessage("INFO_00152", cnt);
            CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Successful, LogLevel.INFO, msg);
        } catch (Throwable ex) {
            LOGGER.error("", ex);

            String err = DatahubException.getCauseMsg(ex);
            String msg = Messages.getMessage("ERROR_0036", monitorDir, err);
            CommonUtils.sendLog(jobId, logId, Const.JobLogStatus.Failed, LogLevel.ERROR, msg);
        } finally {
            // Only a lock this job took is removed; the lock of the job it waited on stays.
            if (locked) {
                CommonUtils.unlockDir(monitorDir.getAbsolutePath());
            }
        }
    }

    /**
     * Decides whether a listed file is skipped.
     *
     * @param file the listed file
     * @return true if the file should not be uploaded
     */
    private boolean remove(File file) {
        // Only regular files are uploaded.
        if (!file.isFile()) {
            return true;
        }
        // skip the directory's lock file
        File lock = new File(params.getSrcPath(), CommonUtils.LOCK);
        if (file.getPath().equals(lock.getPath())) {
            return true;
        }
        // Match by regular expression
        String pattern = params.getMatchPattern();
        // String.matches needs the whole name to match. For example, ".*\\.csv" matches "a.csv"
        // but "csv" does not.
        boolean matches = pattern != null && file.getName().matches(pattern);
        // Names that match a non-blank ignorePattern are skipped.
        if (StringUtils.isNotBlank(params.getIgnorePattern()) && file.getName().matches(params.getIgnorePattern())) {
            return true;
        }
        // Match by suffix
        if (Integer.valueOf(Task.FINISH_RENAME).equals(params.getFinishActionType())) {
            String endStr = params.getFinishActionParam();
            boolean skip = file.getName().endsWith(endStr);
            if (skip) {
                String msg = Messages.getMessage("INFO_00251", file.getAbsolutePath(), endStr);
                CommonUtils.sendLog(job.getId(), job.getLogId(), Const.JobLogStatus.Executing, LogLevel.INFO, msg);
                return true;
            }
        }
        if (StringUtils.isNotBlank(params.getMatchPattern()) && !matches) {
            return true;
        }
        return false;
    }
}
