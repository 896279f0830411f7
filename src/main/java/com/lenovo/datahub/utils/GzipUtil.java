/*
 * A single static helper that gzip-compresses one file into another and can remove the source
 * afterwards.
 */
package com.lenovo.datahub.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class GzipUtil {
	private GzipUtil() {
	}

	/**
	 * Compresses src into dest in gzip format, then deletes src when asked.
	 */
	public static void gzip(File src, File dest, boolean deleteSrc) throws IOException {
		InputStream in = FileUtils.openInputStream(src);
		OutputStream out = null;
		try {
			out = new GZIPOutputStream(FileUtils.openOutputStream(dest));
			IOUtils.copyLarge(in, out);
			// This close runs inside the try so that a failure writing the gzip trailer throws,
			// instead of being swallowed by closeQuietly.
			out.close();
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
		// This step is reached only when compression succeeded, because an exception above skips
		// it; a failed gzip therefore never loses src.
		if (deleteSrc) {
			FileUtils.forceDelete(src);
		}
	}
}
