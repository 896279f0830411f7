/*
 * Picks a file's uploader by its size and hands it the config.
 */
package com.lenovo.datahub.client;

import com.lenovo.datahub.client.conf.Config;
import com.lenovo.datahub.client.upload.BlockUploader;
import com.lenovo.datahub.client.upload.SimpleUploader;
import com.lenovo.datahub.client.upload.Uploader;

public class UploaderFactory {
	public static Uploader create(Long blockThreshold, long fileLength, Config config) {
		Uploader uploader;
		// A threshold of 100 with a length of 100 gives BlockUploader; a null threshold always
		// gives SimpleUploader.
		if (blockThreshold != null && blockThreshold <= fileLength) {
			uploader = new BlockUploader();
		} else {
			uploader = new SimpleUploader();
		}
		uploader.setConfig(config);
		return uploader;
	}
}
