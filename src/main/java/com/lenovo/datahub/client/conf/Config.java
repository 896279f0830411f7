/*
 * A plain bean over four fields with no checks or defaults, so each field stays null until it is
 * set; setTasks keeps the caller's list itself rather than a copy.
 */
package com.lenovo.datahub.client.conf;

import com.lenovo.datahub.meta.BaseMeta;

import java.util.List;

/**
 * This client's identity and its tasks; toString gives the JSON text sent to the server.
 */
public class Config extends BaseMeta {
	private String machineCode;
	private String ip;
	private String hostName;
	/**
	 * The list setTasks was given, so changes made through getTasks also show in the JSON text.
	 */
	private List<Task> tasks;

	public String getMachineCode() {
		return machineCode;
	}

	public void setMachineCode(String machineCode) {
		this.machineCode = machineCode;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public List<Task> getTasks() {
		return tasks;
	}

	public void setTasks(List<Task> tasks) {
		this.tasks = tasks;
	}
}
