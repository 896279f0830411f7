/*
 * Sends a multipart POST. Text fields and FormField file slices go into a MultipartEntityBuilder,
 * and the request is posted on a fresh HttpClient that is closed after the answer is read. File
 * parts are streamed by FilePartBody straight from disk, reading only the slice each field
 * describes. This is what lets one large file go up block by block in separate calls.
 */
package com.lenovo.datahub.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	private static final ContentType TEXT = ContentType.create("text/plain", StandardCharsets.UTF_8);

	private HttpUtil() {
	}

	/**
	 * POSTs the fields as a multipart form; a null text value is left out. Timeouts are in
	 * milliseconds, and a null one leaves the client's default.
	 */
	public static HttpResult send(String url, List<FormField> fields, Integer connectTimeout, Integer socketTimeout) throws IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
		for (FormField field : fields) {
			if (field.getType() == FormField.FormFieldType.File) {
				// Each file field becomes a part that streams only its own offset and length.
				builder.addPart(field.getName(), new FilePartBody(field));
			} else if (field.getValue() != null) {
				// The value is sent as its String.valueOf text, so a number 5 goes as "5".
				builder.addTextBody(field.getName(), String.valueOf(field.getValue()), TEXT);
			}
		}
		RequestConfig.Builder config = RequestConfig.custom();
		if (connectTimeout != null) {
			config.setConnectTimeout(connectTimeout);
		}
		if (socketTimeout != null) {
			config.setSocketTimeout(socketTimeout);
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		// A new client is built for each call, with automatic retries disabled, so a failed
		// request is reported once through the IOException and not silently resent.
		CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config.build()).disableAutomaticRetries().build();
		try {
			HttpResponse response = client.execute(post);
			// A response without an entity yields an empty body, so HttpResult still gets a string
			// to parse.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			return new HttpResult(response.getStatusLine().getStatusCode(), body);
		} finally {
			// The client is closed on every path, including when execute throws.
			client.close();
		}
	}

	/**
	 * A file part that streams length bytes of the file from offset.
	 */
	private static class FilePartBody extends AbstractContentBody {
		private final FormField field;

		FilePartBody(FormField field) {
			super(ContentType.APPLICATION_OCTET_STREAM);
			this.field = field;
		}

		@Override
		public String getFilename() {
			return field.getFile().getName();
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			InputStream in = FileUtils.openInputStream(field.getFile());
			try {
				// copyLarge skips offset bytes and then copies at most length bytes. For example,
				// offset 5242880 with length 5242880 sends the second 5 MiB block of the file.
				IOUtils.copyLarge(in, out, field.getOffset(), field.getLength());
			} finally {
				IOUtils.closeQuietly(in);
			}
		}

		@Override
		public String getTransferEncoding() {
			return "binary";
		}

		@Override
		public long getContentLength() {
			// The part reports its declared length, so the form can state its total size before
			// streaming.
			return field.getLength();
		}
	}
}
