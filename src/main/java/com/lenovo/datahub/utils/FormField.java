package com.lenovo.datahub.utils;

import java.io.File;

/**
 * One field of a multipart form: a text value, or a file part carrying length bytes from offset.
 */
public class FormField {
	public enum FormFieldType {
		Text, File
	}

	private FormFieldType type;
	private String name;
	private Object value;
	private File file;
	private long offset;
	private long length;

	public FormField(FormFieldType type, String name, Object value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public FormField(String name, File file, long offset, long length) {
		this.type = FormFieldType.File;
		this.name = name;
		this.file = file;
		this.offset = offset;
		this.length = length;
	}

	public FormFieldType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public File getFile() {
		return file;
	}

	public long getOffset() {
		return offset;
	}

	public long getLength() {
		return length;
	}
}
