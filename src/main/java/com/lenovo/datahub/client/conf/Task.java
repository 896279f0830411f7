/*
 * A mutable settings bean for one task, with a getter and setter for each field and no checks.
 * Most settings are boxed, so an unset one is null rather than false or zero, and readers must
 * allow for that. finishActionType is a primitive int, so an unset task reports 0, which equals
 * FINISH_DELETE. Besides the plain data, the class keeps one piece of shared, thread-safe state,
 * runAvailable, and one lookup helper, equalsJobId.
 */
package com.lenovo.datahub.client.conf;

import com.lenovo.datahub.meta.BaseMeta;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The settings of one task of the task-based upload: the monitored directory, its filters, the
 * target and the finish action. runAvailable is set while the task waits for its next run.
 */
public class Task extends BaseMeta {
	/**
	 * These are the values of finishActionType; the field's default of 0 makes delete the finish
	 * action of any task that never sets one.
	 */
	public static final int FINISH_DELETE = 0;
	public static final int FINISH_RENAME = 1;
	public static final int FINISH_MOVE = 2;

	private Long jobId;
	private Long logId;
	private Long userId;
	private Integer type;
	private Integer srcType;
	private Integer toType;
	private String monitorDir;
	private Boolean isSubdirSupport;
	private String matchPattern;
	private String ignorePattern;
	private Boolean ignoreLastFile;
	private Boolean autoCompressToGz;
	private Long blockThreshold;
	private Long hid;
	private String hdfsDir;
	private Long dbId;
	private String dbName;
	private String tblName;
	private Boolean overwrite;
	private String partitions;
	private Integer tableType;
	/**
	 * This is an int, not an Integer like its neighbours, so it can never be null and falls back
	 * to FINISH_DELETE.
	 */
	private int finishActionType;
	private String finishActionParam;
	private String moveDir;
	/**
	 * This starts as true for each new Task. It has no setter: every caller gets the same
	 * AtomicBoolean object, so a flag flipped through the getter is seen by all threads holding
	 * this task.
	 */
	private AtomicBoolean runAvailable = new AtomicBoolean(true);

	/**
	 * A null argument gives false. A task whose own jobId is null also gives false, because
	 * Long.equals(null) is false. Comparison is by value, so 21L and a separate Long of 21 match.
	 */
	public boolean equalsJobId(Long jobId) {
		return jobId != null && jobId.equals(this.jobId);
	}

	/**
	 * This returns the live flag, not a snapshot, so callers change the task's state through it.
	 */
	public AtomicBoolean getRunAvailable() {
		return runAvailable;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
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

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getSrcType() {
		return srcType;
	}

	public void setSrcType(Integer srcType) {
		this.srcType = srcType;
	}

	public Integer getToType() {
		return toType;
	}

	public void setToType(Integer toType) {
		this.toType = toType;
	}

	public String getMonitorDir() {
		return monitorDir;
	}

	public void setMonitorDir(String monitorDir) {
		this.monitorDir = monitorDir;
	}

	public Boolean getIsSubdirSupport() {
		return isSubdirSupport;
	}

	public void setIsSubdirSupport(Boolean isSubdirSupport) {
		this.isSubdirSupport = isSubdirSupport;
	}

	public String getMatchPattern() {
		return matchPattern;
	}

	public void setMatchPattern(String matchPattern) {
		this.matchPattern = matchPattern;
	}

	public String getIgnorePattern() {
		return ignorePattern;
	}

	public void setIgnorePattern(String ignorePattern) {
		this.ignorePattern = ignorePattern;
	}

	public Boolean getIgnoreLastFile() {
		return ignoreLastFile;
	}

	public void setIgnoreLastFile(Boolean ignoreLastFile) {
		this.ignoreLastFile = ignoreLastFile;
	}

	public Boolean getAutoCompressToGz() {
		return autoCompressToGz;
	}

	public void setAutoCompressToGz(Boolean autoCompressToGz) {
		this.autoCompressToGz = autoCompressToGz;
	}

	public Long getBlockThreshold() {
		return blockThreshold;
	}

	public void setBlockThreshold(Long blockThreshold) {
		this.blockThreshold = blockThreshold;
	}

	public Long getHid() {
		return hid;
	}

	public void setHid(Long hid) {
		this.hid = hid;
	}

	public String getHdfsDir() {
		return hdfsDir;
	}

	public void setHdfsDir(String hdfsDir) {
		this.hdfsDir = hdfsDir;
	}

	public Long getDbId() {
		return dbId;
	}

	public void setDbId(Long dbId) {
		this.dbId = dbId;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getTblName() {
		return tblName;
	}

	public void setTblName(String tblName) {
		this.tblName = tblName;
	}

	public Boolean getOverwrite() {
		return overwrite;
	}

	public void setOverwrite(Boolean overwrite) {
		this.overwrite = overwrite;
	}

	public String getPartitions() {
		return partitions;
	}

	public void setPartitions(String partitions) {
		this.partitions = partitions;
	}

	public Integer getTableType() {
		return tableType;
	}

	public void setTableType(Integer tableType) {
		this.tableType = tableType;
	}

	public int getFinishActionType() {
		return finishActionType;
	}

	public void setFinishActionType(int finishActionType) {
		this.finishActionType = finishActionType;
	}

	public String getFinishActionParam() {
		return finishActionParam;
	}

	public void setFinishActionParam(String finishActionParam) {
		this.finishActionParam = finishActionParam;
	}

	public String getMoveDir() {
		return moveDir;
	}

	public void setMoveDir(String moveDir) {
		this.moveDir = moveDir;
	}
}
