/*
 * Tests LocalConfig.persistence, which writes the current settings back into
 * conf/config.properties. One test reads the written file and checks that each value loads back to
 * what the getters return, with every URL stored relative to baseUrl. The other test runs
 * persistence from a fresh class loader whose first class path entry is a temporary folder with a
 * space in its name, and checks that the file is written inside that folder.
 */
package com.lenovo.datahub.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class LocalConfigTest {
	@Test
	public void persistenceWritesSettingsThatLoadBackTheSame() throws Exception {
		// The file is located through the class path, so the test rewrites the copy the tests
		// themselves load; its bytes are saved first and restored in finally, so later tests see
		// it unchanged even if an assertion fails.
		File file = new File(LocalConfig.class.getClassLoader().getResource("conf/config.properties").toURI());
		byte[] saved = FileUtils.readFileToByteArray(file);
		Properties written = new Properties();
		try {
			LocalConfig.persistence();
			try (InputStream in = new FileInputStream(file)) {
				written.load(in);
			}
		} finally {
			FileUtils.writeByteArrayToFile(file, saved);
		}
		String baseUrl = written.getProperty("baseUrl");
		assertEquals(LocalConfig.getUploadUrl(), baseUrl + written.getProperty("uploadUrl"));
		assertEquals(LocalConfig.getPreUploadUrl(), baseUrl + written.getProperty("preUploadUrl"));
		assertEquals(LocalConfig.getBlockUploadUrl(), baseUrl + written.getProperty("blockUploadUrl"));
		assertEquals(LocalConfig.getAppendLogUrl(), baseUrl + written.getProperty("appendLogUrl"));
		assertEquals(LocalConfig.getInitJobsUrl(), baseUrl + written.getProperty("initJobsUrl"));
		assertEquals(LocalConfig.getWebsockUrl(), "ws" + baseUrl.substring(4) + written.getProperty("websockUrl"));
		assertEquals(String.valueOf(LocalConfig.getJobsThreadSize()), written.getProperty("job.thread.pool.size"));
		assertEquals(LocalConfig.getHttpSocketTimeout(), Integer.valueOf(written.getProperty("httpSocketTimeout")));
		assertEquals(LocalConfig.getHttpConnectonTimeout(), Integer.valueOf(written.getProperty("httpConnectonTimeout")));
		assertEquals(LocalConfig.getHttpRequestRetryTimes(), Integer.parseInt(written.getProperty("httpRequestRetryTimes")));
	}

	@Test
	public void persistenceWritesTheFileInAFolderWithASpace() throws Exception {
		File folder = Files.createTempDirectory("installed here").toFile();
		File file = new File(folder, "conf/config.properties");
		FileUtils.copyURLToFile(LocalConfig.class.getClassLoader().getResource("conf/config.properties"), file);
		// the client's classes, loaded anew with this folder first on the class path
		List<URL> classPath = new ArrayList<>(Arrays.asList(folder.toURI().toURL()));
		// surefire.test.class.path is set by the Maven Surefire plugin and lists the test run's
		// whole class path.
		for (String entry : System.getProperty("surefire.test.class.path").split(File.pathSeparator)) {
			classPath.add(new File(entry).toURI().toURL());
		}
		// A null parent stops the loader from reusing the LocalConfig already loaded, so the class
		// is loaded again from this class path and its config resource resolves inside the folder
		// with the space.
		try (URLClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), null)) {
			loader.loadClass(LocalConfig.class.getName()).getMethod("persistence").invoke(null);
		}
		assertTrue(FileUtils.readFileToString(file, "UTF-8").startsWith("httpSocketTimeout="));
	}
}
