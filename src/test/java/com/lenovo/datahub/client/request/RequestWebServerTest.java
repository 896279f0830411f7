/*
 * Checks how RequestWebServer treats failed calls: a refusal that arrives inside an HTTP 200
 * answer comes back as code 0 without a resend, an HTTP 500 is resent as configured, and
 * handshakes with no server behind them must not pile up client threads.
 */
package com.lenovo.datahub.client.request;

import static com.lenovo.datahub.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lenovo.datahub.bean.Result;
import com.lenovo.datahub.client.utils.LocalConfig;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.logs.LogLevel;

import java.io.StringWriter;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class RequestWebServerTest {
	@Test
	public void aRefusalIsNotRetriedAndAServerErrorIs() throws Exception {
		startStub();
		StringWriter out = captureLog();
		// Sending a Failed status finishes log 31, so the next append to that same log is refused
		// in the answer body while the HTTP status stays 200.
		assertEquals(200, RequestWebServer.requestSendLog(1L, 31L, Const.JobLogStatus.Failed, LogLevel.INFO, "x").getCode());
		Result refused = RequestWebServer.requestSendLog(1L, 31L, Const.JobLogStatus.Executing, LogLevel.INFO, "y");
		assertEquals(0, refused.getCode());
		assertTrue(refused.getMsg(), refused.getMsg().startsWith("code=200, body=") && refused.getMsg().contains("finished"));
		// No "retry" in the captured log means the refused call was sent once only; this count
		// also sets the baseline for the HTTP 500 check below.
		assertEquals(0, StringUtils.countMatches(out.toString(), "retry"));

		// no log id: the server fails with HTTP 500, and the request is sent again
		Result failed = RequestWebServer.requestSendLog(1L, null, Const.JobLogStatus.Executing, LogLevel.INFO, "z");
		assertEquals(0, failed.getCode());
		assertTrue(failed.getMsg(), failed.getMsg().startsWith("code=500, body="));
		assertEquals(LocalConfig.getHttpRequestRetryTimes(), StringUtils.countMatches(out.toString(), "retry"));
		stub.stop();
	}

	@Test
	public void failedHandshakesLeaveOnlyTheLastClientRunning() throws Exception {
		for (int i = 0; i < 3; i++) {
			try {
				RequestWebServer.requestWebsockConnection(new Websock());
				fail("no server runs");
			} catch (ExecutionException e) {
				// refused
			}
		}
		// Each failed handshake may leave an AsyncHttpClient thread behind for a while; the test
		// waits until at most one such thread is still running.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("AsyncHttpClient-")).count() <= 1);
	}
}
