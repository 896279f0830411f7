/*
 * A bean for a job received from the server, with a getter and setter for each field and no
 * checks. The job keeps its parameters in two forms, the raw JSON text and a parsed JobParams
 * object. This class only stores both: setting one never fills or changes the other.
 */
package com.lenovo.datahub.job;

import com.lenovo.datahub.meta.BaseMeta;

/**
 * A job as the server sends it with RUN_JOB. otherParams holds the JSON text of its JobParams.
 */
public class JobMeta extends BaseMeta {
	private Long id;
	private Long logId;
	private Long userId;
	private Integer groupNo;
	private Integer toType;
	/**
	 * This is JSON text, as TestSupport.runJob builds it with params.toJSONString().
	 */
	private String otherParams;
	/**
	 * This stays null until some caller sets it; it is not derived from otherParams here.
	 */
	private JobParams jobParams;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getLogId() {
		return logId;
	}

	public void setLogId(Long logId) {
		this.logId = logId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Integer getGroupNo() {
		return groupNo;
	}

	public void setGroupNo(Integer groupNo) {
		this.groupNo = groupNo;
	}

	public Integer getToType() {
		return toType;
	}

	public void setToType(Integer toType) {
		this.toType = toType;
	}

	public String getOtherParams() {
		return otherParams;
	}

	public void setOtherParams(String otherParams) {
		this.otherParams = otherParams;
	}

	public JobParams getJobParams() {
		return jobParams;
	}

	public void setJobParams(JobParams jobParams) {
		this.jobParams = jobParams;
	}
}
