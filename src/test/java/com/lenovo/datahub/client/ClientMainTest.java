/*
 * Each test starts a fresh stub in @Before, drives one or two client JVMs through Child, and stops
 * the stub in @After after killing every child. Assertions read the messages and logs the stub
 * recorded, the files it stored, and the child's output. The tests cover registration and job
 * runs, a second client being refused, recovery after the stub stops, and the Bak_ClientMain
 * variant.
 */
package com.lenovo.datahub.client;

import static com.lenovo.datahub.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lenovo.datahub.client.utils.LocalConfig;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.utils.HostUtil;
import com.lenovo.datahub.utils.MachineUtil;

import i18n.Messages;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client's start, its refusal of a second client, its reconnection and the SHUTDOWN command,
 * each with the client in a child JVM.
 */
public class ClientMainTest {
	@Before
	public void start() throws Exception {
		startStub();
	}

	@After
	public void stop() throws Exception {
		// Children already ended are harmless here; waitFor makes sure each process is gone before
		// the stub stops.
		for (Process process : Child.STARTED) {
			process.destroyForcibly().waitFor();
		}
		stub.stop();
	}

	/**
	 * The shutdown is expected to end the child with exit code 1 and to print INFO_00062 filled
	 * with the same user and client names.
	 */
	private static void shutdown(Child child) throws Exception {
		JSONObject data = new JSONObject();
		data.put("userName", "admin");
		data.put("clientName", "test");
		stub.send(message("SHUTDOWN", data));
		assertEquals(1, child.exitCode());
		assertTrue(child.output().contains(Messages.getMessage("INFO_00062", "admin", "test")));
	}

	@Test
	public void startsRegistersHeartbeatsInitsJobsAndShutsDown() throws Exception {
		Child first = new Child("com.lenovo.datahub.client.ClientMain");
		// This waits for an Online status in any recorded message, using lower-case "status".
		waitFor(() -> stub.getMessages().toString().contains("\"status\":\"Online\""));
		// The first message the client sends carries CONF_CLIENT and this machine's code.
		assertTrue(stub.getMessages().get(0).contains("CONF_CLIENT"));
		assertTrue(stub.getMessages().get(0).contains(MachineUtil.getMachineCode()));
		first.waitForOutput("Datahub client started");
		assertTrue(first.output().contains("Version:\t" + LocalConfig.getVersion()));
		assertTrue(first.output().contains("IPv4:\t\t" + HostUtil.IP));

		// a job with no finish action uploads its file and leaves it in place
		File dir = dir("a.csv");
		stub.send(runJob(101, 1, params(dir, "hid", 1, "hdfsDir", "/in")));
		finishedLog(101);
		assertEquals(1, logs(101, Const.JobLogStatus.Successful).size());
		assertTrue(new File(store, "hdfs/1/in/a.csv").isFile() && new File(dir, "a.csv").isFile());
		shutdown(first);

		// the next start unlocks the directory of the job the server remembers
		assertTrue(new File(dir, ".lock").createNewFile());
		Child second = new Child("com.lenovo.datahub.client.ClientMain");
		second.waitForOutput("The client jobs initialized");
		assertTrue(second.output().contains("job 101: " + dir.getAbsolutePath()));
		assertFalse(new File(dir, ".lock").exists());
		shutdown(second);
	}

	@Test
	public void refusesASecondClient() throws Exception {
		Child first = new Child("com.lenovo.datahub.client.ClientMain");
		first.waitForOutput("Datahub client started");
		Child second = new Child("com.lenovo.datahub.client.ClientMain");
		// The second client must exit with code 1 and print both refusal messages. The stub must
		// still count only one client.
		assertEquals(1, second.exitCode());
		assertTrue(second.output().contains(Messages.getMessage("INFO_00123")));
		assertTrue(second.output().contains(Messages.getMessage("INFO_00124")));
		assertEquals(1, stub.getClientCount());
		shutdown(first);
	}

	@Test
	public void reconnectsWhenTheServerIsAwayAndWhenItCloses() throws Exception {
		// The stub is stopped before the client starts, so the client first sees no server and
		// prints its retry message.
		stub.stop();
		Child child = new Child("com.lenovo.datahub.client.ClientMain");
		child.waitForOutput("10s later, reconnect again");
		startStub();
		waitFor(() -> stub.getClientCount() == 1);
		stub.stop();
		// After the stub stops again, the client should report the connection closed and then
		// reconnect to the new stub.
		child.waitForOutput("closed");
		startStub();
		waitFor(() -> stub.getClientCount() == 1);
		shutdown(child);
	}

	@Test
	public void bakClientMainStartsAndRunsTheServersJobs() throws Exception {
		Child child = new Child("com.lenovo.datahub.client.bak.Bak_ClientMain");
		// This variant reports its status under the upper-case key "STATUS".
		waitFor(() -> stub.getMessages().toString().contains("\"STATUS\":\"Online\""));
		child.waitForOutput("The client jobs initialized");
		assertTrue(child.output().contains("Version:\t" + LocalConfig.getVersion()));

		// the server's jobs run on the pool that this variant creates
		File dir = dir("a.csv");
		stub.send(runJob(102, 1, params(dir, "hid", 2, "hdfsDir", "/bak", "finishActionType", 0)));
		finishedLog(102);
		assertEquals(1, logs(102, Const.JobLogStatus.Successful).size());
		// hid 2 with hdfsDir "/bak" places the file at hdfs/2/bak/a.csv.
		assertTrue(new File(store, "hdfs/2/bak/a.csv").isFile());
		shutdown(child);
	}
}
