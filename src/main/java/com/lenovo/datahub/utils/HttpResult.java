package com.lenovo.datahub.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lenovo.datahub.bean.Result;

/**
 * An HTTP answer: its status, its body, and the body as a Result when it is one.
 */
public class HttpResult {
	private final int code;
	private final String body;
	private final Result result;

	public HttpResult(int code, String body) {
		this.code = code;
		this.body = body;
		this.result = parse(body);
	}

	private static Result parse(String body) {
		try {
			JSONObject json = JSON.parseObject(body);
			if (json != null && json.containsKey("code")) {
				return json.toJavaObject(Result.class);
			}
		} catch (Exception e) {
			// not a Result
		}
		return null;
	}

	public int getCode() {
		return code;
	}

	public String getBody() {
		return body;
	}

	public Result getResult() {
		return result;
	}
}
