// Stand-in for the panorama gallery and notification server: a small local HTTP server on
// 127.0.0.1 that answers notifications.php from a JSON file, takes uploads (upload.php, multipart
// form, answering the new id as JSON), and serves the stored images (gallery/<id>.jpg) and their
// thumbnails (thumb_pano.php?url=gallery/<id>.jpg&h=...).
package com.quarirex.photaf.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

public class GalleryServer {

	private HttpServer mServer;
	private File mGalleryDir;
	private File mNotificationFile;
	private int mNextId = 1;

	public static GalleryServer start(File storageDir) throws IOException {
		GalleryServer s = new GalleryServer();
		s.mGalleryDir = new File(storageDir, "gallery");
		s.mGalleryDir.mkdirs();
		// Ids already stored there stay taken.
		for (String name : s.mGalleryDir.list())
			if (name.matches("[0-9]+\\.jpg"))
				s.mNextId = Math.max(s.mNextId, Integer.parseInt(name.substring(0, name.length() - 4)) + 1);
		s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.mServer.createContext("/", s::handle);
		s.mServer.start();
		return s;
	}

	public String getBaseAddress() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public synchronized void setNotificationFile(File json) {
		mNotificationFile = json;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			if (path.equals("/notifications.php")) {
				File f;
				synchronized (this) { f = mNotificationFile; }
				byte[] body = (f != null && f.exists()) ? Files.readAllBytes(f.toPath()) : "{}".getBytes(StandardCharsets.UTF_8);
				send(ex, 200, "application/json", body);
			} else if (path.equals("/upload.php") && ex.getRequestMethod().equals("POST")) {
				upload(ex);
			} else if (path.startsWith("/gallery/")) {
				sendImage(ex, path.substring("/gallery/".length()), 0);
			} else if (path.equals("/thumb_pano.php") && query.containsKey("url") && query.get("url").startsWith("gallery/")) {
				int h = query.containsKey("h") ? Integer.parseInt(query.get("h")) : 0;
				sendImage(ex, query.get("url").substring("gallery/".length()), h);
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private void sendImage(HttpExchange ex, String name, int height) throws IOException {
		File f = new File(mGalleryDir, name);
		if (!name.matches("[0-9]+\\.jpg") || !f.isFile()) {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = Files.readAllBytes(f.toPath());
		BufferedImage img = height > 0 ? ImageIO.read(f) : null;
		if (img != null && img.getHeight() != height) {
			int w = Math.max(1, img.getWidth() * height / img.getHeight());
			BufferedImage scaled = new BufferedImage(w, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.drawImage(img, 0, 0, w, height, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(scaled, "jpg", out);
			body = out.toByteArray();
		}
		send(ex, 200, "image/jpeg", body);
	}

	/**
	 * Multipart form: the image in part "file", the other parts are text fields. The image is kept
	 * as gallery/<id>.jpg and the fields beside it as gallery/<id>.properties.
	 */
	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			answer(ex, 400, "{\"uploaded\":false,\"error\":\"Not a multipart form\"}");
			return;
		}
		byte[] body = readAll(ex.getRequestBody());
		byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		Properties fields = new Properties();
		byte[] image = null;
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length + 2; // skips CRLF (or "--" of the last delimiter)
			int next = indexOf(body, delimiter, start);
			if (next < 0)
				break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int n = headers.indexOf("name=\"");
			String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
			byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			if (name.equals("file"))
				image = value;
			else
				fields.setProperty(name, new String(value, StandardCharsets.UTF_8));
			pos = next;
		}
		if (image == null || image.length < 2 || (image[0] & 0xff) != 0xFF || (image[1] & 0xff) != 0xD8) {
			answer(ex, 400, "{\"uploaded\":false,\"error\":\"The file is not a JPEG image\"}");
			return;
		}
		int id;
		synchronized (this) { id = mNextId++; }
		try (FileOutputStream out = new FileOutputStream(new File(mGalleryDir, id + ".jpg"))) {
			out.write(image);
		}
		try (FileOutputStream out = new FileOutputStream(new File(mGalleryDir, id + ".properties"))) {
			fields.store(out, null);
		}
		answer(ex, 200, "{\"uploaded\":true,\"id\":" + id + "}");
	}

	private static void answer(HttpExchange ex, int code, String json) throws IOException {
		send(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}
}
