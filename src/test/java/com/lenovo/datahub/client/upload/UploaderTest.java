/*
 * Tests the finish action that Uploader.callback applies to an uploaded file, and the size at
 * which UploaderFactory switches to BlockUploader. Type 0 deletes the file, type 1 renames it with
 * the given suffix and type 2 moves it into the given folder. When the target name is already
 * taken, the test expects the existing file to keep its content and the new one to land under the
 * target name followed by an underscore and an unpredicted tail.
 */
package com.lenovo.datahub.client.upload;

import static com.lenovo.datahub.TestSupport.dir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lenovo.datahub.client.UploaderFactory;
import com.lenovo.datahub.job.JobMeta;
import com.lenovo.datahub.job.JobParams;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class UploaderTest {
	private static JobMeta job(int finishActionType, String param) {
		JobParams params = new JobParams();
		params.setFinishActionType(finishActionType);
		params.setFinishActionParam(param);
		JobMeta job = new JobMeta();
		job.setJobParams(params);
		return job;
	}

	/**
	 * Reads the single file in dir whose name starts with prefix and fails unless exactly one
	 * matches, so the test can check the underscore-suffixed copy without knowing its full name.
	 */
	private static String only(File dir, String prefix) throws Exception {
		String[] names = dir.list((d, name) -> name.startsWith(prefix));
		assertEquals(1, names.length);
		return FileUtils.readFileToString(new File(dir, names[0]), "UTF-8");
	}

	@Test
	public void finishActionsDeleteRenameAndMoveWithoutOverwriting() throws Exception {
		File dir = dir("a.csv", "b.csv", "c.csv", "a.csv.done", "moved/c.csv");
		Uploader.callback(job(0, null), new File(dir, "a.csv"));
		assertFalse(new File(dir, "a.csv").exists());

		FileUtils.writeStringToFile(new File(dir, "a.csv"), "second a", "UTF-8");
		Uploader.callback(job(1, ".done"), new File(dir, "a.csv"));
		assertFalse(new File(dir, "a.csv").exists());
		assertEquals("a.csv.done content\n", FileUtils.readFileToString(new File(dir, "a.csv.done"), "UTF-8"));
		assertEquals("second a", only(dir, "a.csv.done_"));

		File moved = new File(dir, "moved");
		File created = new File(dir, "new/folder");
		Uploader.callback(job(2, moved.getPath()), new File(dir, "c.csv"));
		// The folder new/folder does not exist yet, and the move is expected to create it.
		Uploader.callback(job(2, created.getPath()), new File(dir, "b.csv"));
		assertFalse(new File(dir, "c.csv").exists() || new File(dir, "b.csv").exists());
		assertEquals("moved/c.csv content\n", FileUtils.readFileToString(new File(moved, "c.csv"), "UTF-8"));
		assertEquals("c.csv content\n", only(moved, "c.csv_"));
		assertEquals("b.csv content\n", FileUtils.readFileToString(new File(created, "b.csv"), "UTF-8"));
	}

	@Test
	public void blocksFromTheThresholdOn() {
		// A size equal to the threshold of 100 already gives block uploads, while one below does
		// not; a null threshold keeps simple uploads even at Long.MAX_VALUE.
		assertTrue(UploaderFactory.create(100L, 100, null) instanceof BlockUploader);
		assertTrue(UploaderFactory.create(100L, 99, null) instanceof SimpleUploader);
		assertTrue(UploaderFactory.create(null, Long.MAX_VALUE, null) instanceof SimpleUploader);
	}
}
