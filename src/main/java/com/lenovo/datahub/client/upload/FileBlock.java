/*
 * Holds one block of a file as listed in the pre-upload reply: its id, owning file id, byte offset
 * and size, plus hash, path, checksum and status fields. The getters and setters let fastjson fill
 * it by property name.
 */
package com.lenovo.datahub.client.upload;

import com.lenovo.datahub.meta.BaseMeta;

import java.io.Serializable;

public class FileBlock extends BaseMeta implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long id;
	private Long fileId;
	private String blockMd5;
	/**
	 * BlockUploader sorts blocks by this value and derives each block's number from it.
	 */
	private Long offset;
	private Long blockSize;
	private String blockPath;
	private String checksum;
	private int status;
	
	public Long getId() {
		return id;
	}
	public Long getFileId() {
		return fileId;
	}
	public String getBlockMd5() {
		return blockMd5;
	}
	public Long getOffset() {
		return offset;
	}
	public Long getBlockSize() {
		return blockSize;
	}
	public String getBlockPath() {
		return blockPath;
	}
	public int getStatus() {
		return status;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}
	public void setBlockMd5(String blockMd5) {
		this.blockMd5 = blockMd5;
	}
	public void setOffset(Long offset) {
		this.offset = offset;
	}
	public void setBlockSize(Long blockSize) {
		this.blockSize = blockSize;
	}
	public void setBlockPath(String blockPath) {
		this.blockPath = blockPath;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getChecksum() {
		return checksum;
	}
	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
}
