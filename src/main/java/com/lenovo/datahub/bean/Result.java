package com.lenovo.datahub.bean;

/**
 * The JSON body {code, msg, model} that every web server endpoint answers; code 200 is success.
 */
public class Result {
	private int code;
	private String msg;
	private Object model;

	public Result() {
	}

	public Result(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getModel() {
		return model;
	}

	public void setModel(Object model) {
		this.model = model;
	}
}
