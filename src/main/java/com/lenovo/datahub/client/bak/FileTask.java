/*
 * Pairs one source file with its Task, plus an optional gz file and a tmp folder under the task's
 * monitor directory, and lists the sources merged into it.
 */
package com.lenovo.datahub.client.bak;

import com.lenovo.datahub.client.conf.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileTask {
	private File srcFile;
	private Task task;
	private File gzFile;
	private File tmpDir;
	/**
	 * The sources merged into this file, which get their finish action once it has uploaded.
	 */
	private List<FileTask> mergedTasks = new ArrayList<>();
	
	public FileTask(File file, Task task){
		this.srcFile = file;
		this.task = task;
		// A null source file skips the tmp folder here; getTmpDir builds the path and folder on
		// first use instead.
		if(this.srcFile!=null){
			this.tmpDir = new File(task.getMonitorDir()+"/tmp/");
			if(!tmpDir.exists()) tmpDir.mkdirs();
		}
	}

	public File getTmpDir() {
		if (this.tmpDir == null) {
			this.tmpDir = new File(this.task.getMonitorDir() + "/tmp/");
		}
		// Checked on every call, so a tmp folder removed after construction is created again.
		if (!this.tmpDir.exists()) {
			this.tmpDir.mkdirs();
		}
		return this.tmpDir;
	}

	public File getSrcFile() {
		return srcFile;
	}

	public void setSrcFile(File file) {
		this.srcFile = file;
	}

	public File getGzFile() {
		return gzFile;
	}

	public void setGzFile(File gzFile) {
		this.gzFile = gzFile;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public List<FileTask> getMergedTasks() {
		return mergedTasks;
	}
	
}
