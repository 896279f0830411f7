/*
 * Holds one job's settings, which JobExecute fills by parsing the job's otherParams JSON and then
 * reads while it runs. The source fields steer which files are listed and which are skipped. The
 * overwrite flag, together with the job's target type, decides whether the files are merged before
 * upload.
 */
package com.lenovo.datahub.job;

import com.lenovo.datahub.meta.BaseMeta;

public class JobParams extends BaseMeta {
    private Integer srcType;
    // source configs
    private String srcPath;
    private String srcColumnSep;
    /**
     * Passed as the recursive flag to FileUtils.listFiles, so false lists only the files directly
     * inside srcPath.
     */
    private boolean isSubdirSupport;
    private boolean autoCompressToGz;
    /**
     * Both patterns are Java regexes tested against the whole file name. A file is uploaded when
     * its name matches a non-blank matchPattern and does not match a non-blank ignorePattern.
     */
    private String matchPattern;
    /**
     * Checked before the suffix rule and matchPattern, so a name matching both patterns is
     * skipped.
     */
    private String ignorePattern;
    // destination configs
    private Long hid;
    private String hdfsDir;
    private Long dbId;
    private String dbName;
    private String tblName;
    /**
     * Triggers a merge only when the target group is Hive or HiveSpark and more than one file
     * survives filtering. For example, three files become one
     * merge_job<id>_log<logId>_<nanoTime>.dat in srcPath, and the three originals still get their
     * callbacks.
     */
    private boolean overwrite;
    private String partitions;
    private Integer tableType;
    // finish action configs
    /**
     * 1 = skip files whose name ends with finishActionParam
     */
    private Integer finishActionType;
    /**
     * Used as an endsWith suffix only when finishActionType equals Task.FINISH_RENAME. Each file
     * skipped this way sends an Executing log message.
     */
    private String finishActionParam;

    public Integer getSrcType() {
        return srcType;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public boolean isSubdirSupport() {
        return isSubdirSupport;
    }

    public boolean getAutoCompressToGz() {
        return autoCompressToGz;
    }

    public String getMatchPattern() {
        return matchPattern;
    }

    public String getIgnorePattern() {
        return ignorePattern;
    }

    public Long getHid() {
        return hid;
    }

    public String getHdfsDir() {
        return hdfsDir;
    }

    public Long getDbId() {
        return dbId;
    }

    public String getDbName() {
        return dbName;
    }

    public String getTblName() {
        return tblName;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public String getPartitions() {
        return partitions;
    }

    public Integer getTableType() {
        return tableType;
    }

    /**
     * May be null; JobExecute compares it with Integer.valueOf(...).equals, so null turns the
     * suffix rule off instead of throwing.
     */
    public Integer getFinishActionType() {
        return finishActionType;
    }

    public String getSrcColumnSep() {
        return srcColumnSep;
    }

    public void setSrcColumnSep(String srcColumnSep) {
        this.srcColumnSep = srcColumnSep;
    }

    public String getFinishActionParam() {
        return finishActionParam;
    }

    public void setSrcType(Integer srcType) {
        this.srcType = srcType;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public void setIsSubdirSupport(boolean isSubdirSupport) {
        this.isSubdirSupport = isSubdirSupport;
    }

    public void setAutoCompressToGz(boolean autoCompressToGz) {
        this.autoCompressToGz = autoCompressToGz;
    }

    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
    }

    public void setIgnorePattern(String ignorePattern) {
        this.ignorePattern = ignorePattern;
    }

    public void setHid(Long hid) {
        this.hid = hid;
    }

    public void setHdfsDir(String hdfsDir) {
        this.hdfsDir = hdfsDir;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setTblName(String tblName) {
        this.tblName = tblName;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setPartitions(String partitions) {
        this.partitions = partitions;
    }

    public void setTableType(Integer tableType) {
        this.tableType = tableType;
    }

    public void setFinishActionType(Integer finishActionType) {
        this.finishActionType = finishActionType;
    }

    public void setFinishActionParam(String finishActionParam) {
        this.finishActionParam = finishActionParam;
    }
}
