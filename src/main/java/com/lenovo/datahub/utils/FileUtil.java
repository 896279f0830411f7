package com.lenovo.datahub.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileUtil.class);
	private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

	private FileUtil() {
	}

	/**
	 * A length for people: 512 gives "512 B", 1536 gives "1.50 KB".
	 */
	public static String getLengthWithUnit(long length) {
		double size = length;
		int unit = 0;
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? length + " B" : String.format("%.2f %s", size, UNITS[unit]);
	}

	/**
	 * Creates a new folder under parent named by the current time, with a numbered name when that
	 * one exists, trying at most the given times.
	 *
	 * @return the new folder's path
	 */
	public static String createFolderWithTimestamp(String parent, int tries) throws IOException {
		String timestamp = DateUtil.format("yyyyMMddHHmmssSSS");
		for (int i = 0; i < tries; i++) {
			File folder = new File(parent, i == 0 ? timestamp : timestamp + "_" + i);
			if (folder.mkdirs()) {
				return folder.getPath();
			}
		}
		throw new IOException(String.format("create folder under %s failed", parent));
	}

	public static String concat(String dir, String name) {
		return FilenameUtils.concat(dir, name);
	}

	/**
	 * Writes the files one after another into a new file at path.
	 *
	 * @return the merged file, or null when the merge failed
	 */
	public static File mergeFile(List<File> files, String path) {
		File merge = new File(path);
		OutputStream out = null;
		try {
			out = FileUtils.openOutputStream(merge);
			for (File file : files) {
				FileUtils.copyFile(file, out);
			}
			out.close();
			return merge;
		} catch (IOException e) {
			LOGGER.error("merge files into {} failed", path, e);
			IOUtils.closeQuietly(out);
			FileUtils.deleteQuietly(merge);
			return null;
		}
	}
}
