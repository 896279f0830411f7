package com.lenovo.datahub.meta;

/**
 * A log the server sends with SEND_LOG.
 */
public class LogMeta extends BaseMeta {
	private String msg;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
