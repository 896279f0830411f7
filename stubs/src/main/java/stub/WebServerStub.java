/*
 * A stand-in for the client's web server, for trying and testing the client on one machine. The
 * real server commands its clients and writes into HDFS and Hive; this one keeps the connected
 * websockets, sends them what /stub/send is given, prints the job logs, and stores uploaded files
 * under a local store folder (store/hdfs/<hid><hdfsDir>, store/hive/<db>/<table>).
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lenovo.datahub.common.Const;
import com.lenovo.datahub.utils.MD5Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class WebServerStub {
	private final File store;
	private final Properties conf = new Properties();
	private final String basePath;
	private Server server;

	private final Set<ClientSocket> clients = ConcurrentHashMap.newKeySet();
	/** srcPath of each RUN_JOB sent, by machine code */
	private final Map<String, List<JSONObject>> jobs = new ConcurrentHashMap<>();
	private final Set<Long> finishedLogs = ConcurrentHashMap.newKeySet();
	private final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, BlockFile> blockFiles = new ConcurrentHashMap<>();
	private final AtomicLong nextFileId = new AtomicLong();

	/** A file that arrives in blocks, assembled in store/tmp. */
	private static class BlockFile {
		long id;
		String md5;
		long size;
		long blockSize;
		boolean[] received;
		File part;
	}

	public WebServerStub(File store) throws IOException {
		this.store = store;
		InputStream in = WebServerStub.class.getClassLoader().getResourceAsStream("conf/config.properties");
		try {
			conf.load(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
		basePath = new URL(conf.getProperty("baseUrl")).getPath();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: WebServerStub <store folder>");
			System.exit(2);
		}
		WebServerStub stub = new WebServerStub(new File(args[0]));
		stub.start();
		stub.server.join();
	}

	public void start() throws Exception {
		URL url = new URL(conf.getProperty("baseUrl"));
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(url.getHost());
		connector.setPort(url.getPort());
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new WebSocketServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			public void configure(WebSocketServletFactory factory) {
				factory.setCreator((req, resp) -> new ClientSocket(req.getParameterMap()));
			}
		}), basePath + conf.getProperty("websockUrl"));
		ServletHolder endpoints = new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				JSONObject answer;
				try {
					answer = handle(req);
				} catch (Exception e) {
					answer = answer(500, "error: " + e, null);
					resp.setStatus(500);
				}
				resp.setContentType("application/json;charset=UTF-8");
				resp.getOutputStream().write(answer.toJSONString().getBytes(StandardCharsets.UTF_8));
			}
		});
		File tmp = new File(store, "tmp");
		tmp.mkdirs();
		endpoints.getRegistration().setMultipartConfig(new MultipartConfigElement(tmp.getAbsolutePath()));
		context.addServlet(endpoints, "/*");
		server.setHandler(context);
		server.start();
		System.out.println("web server stand-in listening at " + url + ", store " + store.getAbsolutePath());
	}

	public void stop() throws Exception {
		server.stop();
	}

	private JSONObject handle(HttpServletRequest req) throws Exception {
		String path = req.getRequestURI();
		if (path.equals(basePath + "/stub/send")) {
			int sent = send(IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8));
			return answer(200, "sent to " + sent + " client(s)", sent);
		} else if (path.equals(basePath + conf.getProperty("initJobsUrl"))) {
			return initJobs(req.getParameter("machineCode"));
		} else if (path.equals(basePath + conf.getProperty("appendLogUrl"))) {
			return appendLog(req);
		} else if (path.equals(basePath + conf.getProperty("uploadUrl"))) {
			Part file = req.getPart("file");
			if (file == null) {
				return answer(400, "no file part", null);
			}
			File part = new File(store, "tmp/upload_" + nextFileId.incrementAndGet());
			FileUtils.copyInputStreamToFile(file.getInputStream(), part);
			return store(req, part);
		} else if (path.equals(basePath + conf.getProperty("preUploadUrl"))) {
			return preUpload(req);
		} else if (path.equals(basePath + conf.getProperty("blockUploadUrl"))) {
			return blockUpload(req);
		}
		return answer(404, "no such endpoint: " + path, null);
	}

	private static JSONObject answer(int code, String msg, Object model) {
		JSONObject json = new JSONObject();
		json.put("code", code);
		json.put("msg", msg);
		json.put("model", model);
		return json;
	}

	/**
	 * Sends one message to every connected client, and remembers the srcPath of a RUN_JOB.
	 *
	 * @return how many clients got it
	 */
	public int send(String message) throws IOException {
		JSONObject msg = JSON.parseObject(message);
		int sent = 0;
		for (ClientSocket client : clients) {
			if ("RUN_JOB".equals(msg.getString("cmd"))) {
				JSONObject job = JSON.parseObject(msg.getJSONObject("data").getString("job"));
				JSONObject entry = new JSONObject();
				entry.put("jobId", job.get("id"));
				entry.put("srcPath", JSON.parseObject(job.getString("otherParams")).getString("srcPath"));
				jobs.computeIfAbsent(client.machineCode, k -> Collections.synchronizedList(new ArrayList<JSONObject>())).add(entry);
			}
			client.session.getRemote().sendString(message);
			sent++;
		}
		System.out.println("[send] to " + sent + " client(s): " + message);
		return sent;
	}

	private JSONObject initJobs(String machineCode) {
		StringBuilder msg = new StringBuilder();
		JSONArray dirs = new JSONArray();
		for (JSONObject entry : jobs.getOrDefault(machineCode, Collections.<JSONObject>emptyList())) {
			msg.append("job ").append(entry.get("jobId")).append(": ").append(entry.getString("srcPath")).append('\n');
			dirs.add(entry.getString("srcPath"));
		}
		return answer(200, msg.toString(), dirs);
	}

	private JSONObject appendLog(HttpServletRequest req) {
		JSONObject log = new JSONObject();
		for (String key : new String[] {"jobId", "id", "status", "level", "msg"}) {
			log.put(key, req.getParameter(key));
		}
		Long id = Long.valueOf(req.getParameter("id"));
		if (finishedLogs.contains(id)) {
			return answer(400, "log " + id + " is finished", null);
		}
		int status = Integer.parseInt(req.getParameter("status"));
		if (status == Const.JobLogStatus.Successful.index() || status == Const.JobLogStatus.Failed.index()) {
			finishedLogs.add(id);
		}
		logs.add(log);
		System.out.println("[log] " + log.toJSONString());
		return answer(200, null, null);
	}

	/**
	 * The folder of the request's target, or null when the request has none.
	 */
	private File targetDir(HttpServletRequest req) {
		Const.JobGroup toType = Const.JobGroup.valueOf(Integer.valueOf(req.getParameter("toType")));
		if (toType == Const.JobGroup.HDFS) {
			String hdfsDir = req.getParameter("hdfsDir");
			return StringUtils.isBlank(hdfsDir) ? null : new File(store, "hdfs/" + req.getParameter("hid") + hdfsDir);
		}
		if (StringUtils.isBlank(req.getParameter("dbName")) || StringUtils.isBlank(req.getParameter("tblName"))) {
			return null;
		}
		return new File(store, "hive/" + req.getParameter("dbName") + "/" + req.getParameter("tblName"));
	}

	/**
	 * Moves a received file to its target folder, named as the request's fileName; a Hive
	 * overwrite empties the table's folder first.
	 */
	private JSONObject store(HttpServletRequest req, File received) throws IOException {
		File dir = targetDir(req);
		if (dir == null) {
			return answer(400, "no target: hdfsDir, or dbName and tblName, are blank", null);
		}
		boolean hive = Const.JobGroup.valueOf(Integer.valueOf(req.getParameter("toType"))) != Const.JobGroup.HDFS;
		if (hive && Boolean.parseBoolean(req.getParameter("overwrite"))) {
			FileUtils.deleteDirectory(dir);
		}
		File dest = new File(dir, new File(req.getParameter("fileName")).getName());
		FileUtils.deleteQuietly(dest);
		FileUtils.moveFile(received, dest);
		System.out.println("[store] " + dest.getAbsolutePath());
		return answer(200, null, dest.getPath());
	}

	private synchronized JSONObject preUpload(HttpServletRequest req) throws IOException {
		if (targetDir(req) == null) {
			return answer(400, "no target: hdfsDir, or dbName and tblName, are blank", null);
		}
		String key = req.getParameter("fileName") + "|" + req.getParameter("md5");
		BlockFile file = blockFiles.get(key);
		if (file == null) {
			file = new BlockFile();
			file.id = nextFileId.incrementAndGet();
			file.md5 = req.getParameter("md5");
			file.size = Long.parseLong(req.getParameter("fileSize"));
			file.blockSize = Long.parseLong(req.getParameter("blockSize"));
			file.received = new boolean[(int) ((file.size + file.blockSize - 1) / file.blockSize)];
			file.part = new File(store, "tmp/block_" + file.id);
			blockFiles.put(key, file);
		}
		JSONArray missing = new JSONArray();
		for (int i = 0; i < file.received.length; i++) {
			if (!file.received[i]) {
				JSONObject block = new JSONObject();
				block.put("id", i + 1);
				block.put("fileId", file.id);
				block.put("offset", i * file.blockSize);
				block.put("blockSize", Math.min(file.blockSize, file.size - i * file.blockSize));
				missing.add(block);
			}
		}
		return answer(200, null, missing);
	}

	private JSONObject blockUpload(HttpServletRequest req) throws Exception {
		BlockFile file = null;
		for (BlockFile candidate : blockFiles.values()) {
			if (String.valueOf(candidate.id).equals(req.getParameter("fileId"))) {
				file = candidate;
			}
		}
		int id = Integer.parseInt(req.getParameter("id"));
		if (file == null || id < 1 || id > file.received.length) {
			return answer(400, "unknown file " + req.getParameter("fileId") + " or block " + id, null);
		}
		Part part = req.getPart("file");
		synchronized (file) {
			RandomAccessFile out = new RandomAccessFile(file.part, "rw");
			try {
				out.seek(Long.parseLong(req.getParameter("offset")));
				out.write(IOUtils.toByteArray(part.getInputStream()));
			} finally {
				out.close();
			}
			file.received[id - 1] = true;
			for (boolean received : file.received) {
				if (!received) {
					return answer(200, null, null);
				}
			}
			String md5 = MD5Util.getMD5(file.part);
			if (!md5.equals(file.md5)) {
				Arrays.fill(file.received, false);
				FileUtils.deleteQuietly(file.part);
				return answer(400, "md5 of file " + file.id + " is " + md5 + ", not " + file.md5, null);
			}
			return store(req, file.part);
		}
	}

	public List<JSONObject> getLogs() {
		return logs;
	}

	public List<String> getMessages() {
		return messages;
	}

	public int getClientCount() {
		return clients.size();
	}

	/** One connected client. */
	@WebSocket
	public class ClientSocket {
		private final String machineCode;
		private Session session;

		ClientSocket(Map<String, List<String>> query) {
			List<String> code = query.get("machineCode");
			machineCode = code == null ? null : code.get(0);
		}

		@OnWebSocketConnect
		public void onConnect(Session session) {
			this.session = session;
			clients.add(this);
			System.out.println("[ws] connected " + session.getUpgradeRequest().getQueryString());
		}

		@OnWebSocketMessage
		public void onMessage(String message) {
			messages.add(message);
			System.out.println("[ws] " + machineCode + ": " + message);
		}

		@OnWebSocketClose
		public void onClose(int status, String reason) {
			clients.remove(this);
			System.out.println("[ws] closed " + machineCode);
		}
	}
}
