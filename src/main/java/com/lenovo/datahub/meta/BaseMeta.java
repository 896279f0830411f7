package com.lenovo.datahub.meta;

import com.alibaba.fastjson.JSON;

/**
 * Base class of the beans; they print as their JSON text.
 */
public abstract class BaseMeta {
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}
}
