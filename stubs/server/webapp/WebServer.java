/*
 * Stand-in for the app's web server (webapp.example), which can't be had: a small working server
 * on this machine's loopback. The app reaches it when the system property ss.webapp names it.
 *  - proxy.php: a script's online calls, the multipart body as ss.WebCommunicator writes it
 *  - scripts.php?json=true: the script zips held in files/, with what <zip>.properties says of them
 *  - files/NAME: the file held in files/, with its Last-Modified date
 */
package webapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServer {
	/** A part's name, and its file's name: the app writes filename="N.ext with no closing quote */
	private static final Pattern PART_HEADER = Pattern.compile("name=\"([^\"\n]*)\"(; filename=\"([^\"\n]*))?");
	private final File root;
	private final HttpServer server;
	/** What scripts sent, flattened as ss.PropertiesWorker does */
	private final Map<String, String> data = new TreeMap<String, String>();
	private int nbImages = 0;

	/** Serves the folder root (files/ and images/ in it) on a free loopback port */
	public WebServer(File root) throws IOException {
		this.root = root;
		new File(root, "files").mkdirs();
		new File(root, "images").mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/proxy.php", this::proxy);
		server.createContext("/scripts.php", this::scripts);
		server.createContext("/files/", this::files);
		server.start();
	}

	/** @return the address that the system property ss.webapp takes */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void proxy(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// ISO-8859-1 keeps each byte as one char, so the file parts come back whole
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split("\n--BoBoBaBa")) {
			int start = part.indexOf("\n\n");
			Matcher header = PART_HEADER.matcher(part);
			if (start < 0 || !header.find())
				continue;
			byte[] content = part.substring(start + 2).getBytes(StandardCharsets.ISO_8859_1);
			if (header.group(3) != null)
				files.put(header.group(3), content);
			else
				fields.put(header.group(1), new String(content, StandardCharsets.UTF_8));
		}

		String action = String.valueOf(fields.get("action"));
		if (action.equals("test"))
			answer(exchange, "ok");
		else if (action.equals("ssca_send_mlt")) {
			synchronized (data) {
				data.keySet().removeIf(key -> isUnder(key, fields.get("basekey")));
				for (Map.Entry<String, String> field : fields.entrySet())
					if (field.getKey().startsWith("data[") && field.getKey().endsWith("]"))
						data.put(field.getKey().substring(5, field.getKey().length() - 1), field.getValue());
			}
			answer(exchange, "ok");
		} else if (action.equals("ssca_receive_mlt")) {
			Properties properties = new Properties();
			synchronized (data) {
				for (Map.Entry<String, String> entry : data.entrySet())
					if (isUnder(entry.getKey(), fields.get("key")))
						properties.setProperty(entry.getKey(), entry.getValue());
			}
			if (properties.isEmpty())
				properties.setProperty("error", "unknown key " + fields.get("key"));
			StringWriter writer = new StringWriter();
			properties.store(writer, null);
			answer(exchange, writer.toString());
		} else if (action.equals("ssca_sendimage") && !files.isEmpty()) {
			String fileName = files.keySet().iterator().next();
			byte[] image = files.get(fileName);
			String code;
			synchronized (this) {
				code = "image" + (++nbImages) + fileName.substring(fileName.lastIndexOf('.'));
			}
			Files.write(new File(root, "images/" + code).toPath(), image);
			answer(exchange, "Ok " + code + "," + image.length);
		} else if (action.equals("ssca_receiveimage")) {
			File image = new File(new File(root, "images"), new File(String.valueOf(fields.get("code"))).getName());
			send(exchange, 200, image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0]);
		} else
			answer(exchange, "error=unknown action " + action);
	}

	private static boolean isUnder(String key, String baseKey) {
		return key.equals(baseKey) || key.startsWith(baseKey + ".");
	}

	private void scripts(HttpExchange exchange) throws IOException {
		JSONArray list = new JSONArray();
		File[] zips = new File(root, "files").listFiles((folder, name) -> name.endsWith(".zip"));
		try {
			for (File zip : zips) {
				Properties infos = new Properties();
				File infosFile = new File(zip.getPath() + ".properties");
				if (infosFile.exists())
					try (InputStream is = new FileInputStream(infosFile)) {
						infos.load(is);
					}
				JSONObject script = new JSONObject();
				script.put("url", getAddress() + "/files/" + zip.getName());
				script.put("script_title", infos.getProperty("title", zip.getName().replace(".zip", "")));
				for (String field : new String[] { "summary", "author", "language", "tags", "status" })
					script.put("script_" + field, infos.getProperty(field, ""));
				script.put("script_validated", infos.getProperty("validated", "0"));
				script.put("script_modificationdate", String.valueOf(zip.lastModified() / 1000));
				list.put(script);
			}
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		answer(exchange, list.toString());
	}

	private void files(HttpExchange exchange) throws IOException {
		File file = new File(new File(root, "files"), new File(exchange.getRequestURI().getPath()).getName());
		if (!file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}
}
