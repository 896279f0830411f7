/*
 * Computes the MD5 of a file's whole content by streaming it, so large files are never held in
 * memory.
 */
package com.lenovo.datahub.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MD5Util {
	private MD5Util() {
	}

	/**
	 * The MD5 of the file's content, in lower-case hex.
	 */
	public static String getMD5(File file) throws IOException {
		InputStream in = FileUtils.openInputStream(file);
		try {
			// The stream is closed by the finally block whether hashing succeeds or throws.
			return DigestUtils.md5Hex(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
