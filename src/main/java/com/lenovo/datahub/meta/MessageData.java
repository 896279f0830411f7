package com.lenovo.datahub.meta;

import com.alibaba.fastjson.JSONObject;

/**
 * A websocket message {cmd, data}; toString gives the JSON text that is sent.
 */
public class MessageData extends BaseMeta {
	private String cmd;
	private JSONObject data = new JSONObject();

	public MessageData() {
	}

	public MessageData(String cmd) {
		this.cmd = cmd;
	}

	public void putData(String key, Object value) {
		data.put(key, value);
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}
}
