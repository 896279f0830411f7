/*
 * Loads connection settings once, during class initialization, from conf/config.properties and the
 * first line of version/version on the classpath, and exposes them through static getters. Service
 * URLs are stored as baseUrl joined with the relative paths from the file, and persistence
 * reverses that join to write the settings back. All fields are static and shared across the
 * process.
 */
package com.lenovo.datahub.client.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalConfig {
	private static final Logger LOGGER = LoggerFactory.getLogger(LocalConfig.class);
	private static final String CONF_PATH = "conf/config.properties";
	private final static String VERS_PATH = "version/version";
	/**
	 * Integer fields stay null and int fields stay 0 when loading stops before their parse.
	 */
	private static Integer httpSocketTimeout;
	private static Integer httpConnectonTimeout;
	private static int httpRequestRetryTimes;

	private static String version;
	private static String baseUrl;
	private static String websockUrl;
	private static String uploadUrl;
	
	//upload restful
	private static String preUploadUrl;
	private static String blockUploadUrl;
	private static String appendLogUrl;
	private static String initJobsUrl;
	
	private static int jobsThreadSize;
	
	static {
		// A missing resource makes load or the reader throw; the catch below logs it, leaving
		// every field after the failing step unset.
		InputStream inputStream = LocalConfig.class.getClassLoader().getResourceAsStream(CONF_PATH);
		InputStream inputVersion = LocalConfig.class.getClassLoader().getResourceAsStream(VERS_PATH);
		Properties properties = new Properties();
		try {
			properties.load(inputStream);
			version = new BufferedReader(new InputStreamReader(inputVersion)).readLine();
			baseUrl = properties.getProperty("baseUrl");
			uploadUrl = baseUrl + properties.getProperty("uploadUrl");
			preUploadUrl = baseUrl + properties.getProperty("preUploadUrl");
			blockUploadUrl = baseUrl + properties.getProperty("blockUploadUrl");
			appendLogUrl = baseUrl + properties.getProperty("appendLogUrl");
			initJobsUrl = baseUrl + properties.getProperty("initJobsUrl");	
			if (StringUtils.startsWithIgnoreCase(baseUrl, "https")) {
				websockUrl = "wss" +  baseUrl.substring(baseUrl.indexOf(":")) + properties.getProperty("websockUrl");
			} else {
				websockUrl = "ws" + baseUrl.substring(baseUrl.indexOf(":")) + properties.getProperty("websockUrl");
			}
			
			// Integer.parseInt throws on a missing or non-numeric value, which ends loading at
			// that key.
			httpSocketTimeout = Integer.parseInt(properties.getProperty("httpSocketTimeout"));
			httpConnectonTimeout = Integer.parseInt(properties.getProperty("httpConnectonTimeout"));
			httpRequestRetryTimes = Integer.parseInt(properties.getProperty("httpRequestRetryTimes"));
			jobsThreadSize = Integer.parseInt(properties.getProperty("job.thread.pool.size"));
		} catch (Exception ex) {
			LOGGER.error("", ex);
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(inputVersion);
		}

	}

	public static void persistence() {
		File file = FileUtils.toFile(LocalConfig.class.getClassLoader().getResource(CONF_PATH));
		StringBuffer sb = new StringBuffer();
		sb.append("httpSocketTimeout=").append(httpSocketTimeout).append("\n");
		sb.append("httpConnectonTimeout=").append(httpConnectonTimeout).append("\n");
		sb.append("httpRequestRetryTimes=").append(httpRequestRetryTimes).append("\n");
		sb.append("baseUrl=").append(baseUrl).append("\n");
		sb.append("websockUrl=").append(StringUtils.substringAfter(websockUrl, baseUrl.substring(baseUrl.indexOf(":")))).append("\n");
		sb.append("uploadUrl=").append(uploadUrl.substring(baseUrl.length())).append("\n");
		sb.append("preUploadUrl=").append(preUploadUrl.substring(baseUrl.length())).append("\n");
		sb.append("blockUploadUrl=").append(blockUploadUrl.substring(baseUrl.length())).append("\n");
		sb.append("appendLogUrl=").append(appendLogUrl.substring(baseUrl.length())).append("\n");
		sb.append("initJobsUrl=").append(initJobsUrl.substring(baseUrl.length())).append("\n");
		sb.append("job.thread.pool.size=").append(jobsThreadSize).append("\n");
		
		try {
			FileUtils.writeStringToFile(file, sb.toString());
		} catch (IOException e) {
			LOGGER.error("IOException", e);
		}

	}

	public static String getUploadUrl() {
		return uploadUrl;
	}

	public static String getWebsockUrl() {
		return websockUrl;
	}

	public static Integer getHttpConnectonTimeout() {
		return httpConnectonTimeout;
	}

	public static Integer getHttpSocketTimeout() {
		return httpSocketTimeout;
	}

	public static int getHttpRequestRetryTimes() {
		return httpRequestRetryTimes;
	}

	public static String getPreUploadUrl() {
		return preUploadUrl;
	}

	public static String getBlockUploadUrl() {
		return blockUploadUrl;
	}

	public static String getAppendLogUrl() {
		return appendLogUrl;
	}

	public static String getInitJobsUrl() {
		return initJobsUrl;
	}
	
	public static int getJobsThreadSize() {
		return jobsThreadSize;
	}

	public static String getVersion() {
		return version;
	}

}
