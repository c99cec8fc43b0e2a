/*
 * Posts multipart form requests to one proxy address and returns the response either as a trimmed
 * string or as a saved file. Both public send methods go through sendAndGetInputStream. That
 * method requires an "action" field and waits longer as the session counter grows. It then writes
 * each field and file as a multipart part, and re-posts to the Location header for up to 16
 * redirects. address lets a system property swap the server's scheme and host, and
 * getOnlineModifiedDate uses it to read a remote file's Last-Modified time.
 */
package ss;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WebCommunicator {
	private static final String	PROXY_URL				= "https://webapp.example/proxy.php";
	/**
	 * Sessions per extra second of delay: the wait before a request is nbSession / 50 whole
	 * seconds.
	 */
	private static final int	SESSION_LIMITER_THREASHOLD	= 50;
	/**
	 * Counts requests made through this instance; the getter and setter read or reset it.
	 */
	private int					nbSession				= 0;

	public static enum OnlineModifiedFileType {ZIP, APK};

	static {
		/** Useful to be able to follow redirection */
		javax.net.ssl.HttpsURLConnection.setFollowRedirects(true);
		java.net.HttpURLConnection.setFollowRedirects(true);
	}

	/**
	 * Streams the response into outputFile and returns the byte count; a zero-length response
	 * leaves no file behind.
	 */
	public int sendAndSaveToFile(Map<String, String> data, List<String> files, String outputFile) throws IOException {
		int total = 0;
		try (InputStream is = sendAndGetInputStream(data, files); java.io.FileOutputStream os = new java.io.FileOutputStream(outputFile)) {
			byte[] buffer = new byte[1024];
			int nbRead = 0;
			while ((nbRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, nbRead);
				total += nbRead;
			}
		}
		
		// If file is empty, delete it
		if (total == 0) {
			new java.io.File(outputFile).delete();
		}
		
		return total;
	}

	/**
	 * Reads the response as UTF-8 lines joined with newlines, so every line ending becomes a
	 * newline, and trim drops the final newline and any edge whitespace.
	 */
	public String send(Map<String, String> data, List<String> files) throws IOException {
		String result = "";
		try (InputStream is = sendAndGetInputStream(data, files);
				BufferedReader br = new BufferedReader(new InputStreamReader(is, java.nio.charset.Charset.forName("utf-8")))) {
			String line = null;
			while ((line = br.readLine()) != null) {
				result += line + "\n";
			}
		}
		return result.trim();
	}

	/**
	 * For https urls the hostname check is set to a verifier that forwards to whatever default
	 * verifier is current when verification runs.
	 */
	public HttpURLConnection getConnection(String url) throws IOException {
		HttpURLConnection uc = (HttpURLConnection) new URL(url).openConnection();
		if (uc.getURL().getProtocol().contains("https")) {
			javax.net.ssl.HttpsURLConnection huc = (HttpsURLConnection) uc;
			huc.setHostnameVerifier(new javax.net.ssl.HostnameVerifier() {
				@Override
				public boolean verify(String hostname, javax.net.ssl.SSLSession session) {
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			});
		}
		return uc;
	}

	private InputStream sendAndGetInputStream(Map<String, String> data, List<String> files) throws IOException {
		if (!data.containsKey("action")) throw new IllegalArgumentException("No action");

		try {
			// Limit the bandwidth every X sessions
			Thread.sleep((nbSession / SESSION_LIMITER_THREASHOLD) * 1000);
		} catch (InterruptedException e) {
		}
		nbSession++;

		final String insertLineBreak = "\n";
		final String boundary = "BoBoBaBa";
		final String filePartStart = "\n--" + boundary + "\nContent-Disposition: form-data; name=\"file";

		HttpURLConnection uc = null;
		{
			String urlString = address(PROXY_URL);
			boolean loop = true;
			int nbloop = 0;
			// Each pass rebuilds the connection and resends the whole body; after 16 redirects the
			// last connection's stream is returned as it is.
			while (loop && (nbloop < 16)) {
				// Get connection
				uc = getConnection(urlString);

				uc.setDoInput(true);
				uc.setDoOutput(true);
				uc.setRequestMethod("POST");
				uc.setReadTimeout(1000 * 120);
				uc.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				uc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				uc.setRequestProperty("Accept-Encoding", "deflate");

				OutputStream outStr = uc.getOutputStream();
				PrintWriter out = new PrintWriter(outStr, true);

				for (String key : data.keySet()) {
					out.write(insertLineBreak + "--" + boundary + insertLineBreak);
					out.write("Content-Disposition: form-data; name=\"" + key + "\"" + insertLineBreak);
					out.write("Content-Type: text/plain; charset=UTF-8" + insertLineBreak + insertLineBreak);
					out.write(data.get(key));
				}
				out.flush();

				if (files != null) {
					int nbFile = 0;
					for (String filename : files) {
						// Parts are named file0, file1 and so on, and the sent filename is the
						// index plus the original extension, so "a.png" at index 1 goes out as
						// "1.png"; a name without a dot makes substring throw.
						out.write(filePartStart + nbFile + "\"; filename=\"" + nbFile + filename.substring(filename.lastIndexOf(".")) + insertLineBreak
								+ "Content-Transfert-encoding: binary" + insertLineBreak + "Content-Type: image/jpeg"
								+ insertLineBreak + insertLineBreak);
						// The writer is flushed before raw bytes go to outStr so the part headers
						// precede the file content on the wire.
						out.flush();

						try (java.io.FileInputStream fis = new java.io.FileInputStream(filename)) {
							byte[] buffer = new byte[1024];
							int nbRead = 0;
							while ((nbRead = fis.read(buffer)) != -1) {
								outStr.write(buffer, 0, nbRead);
							}
							outStr.flush();
						}
						nbFile++;
					}
				}
				out.write(insertLineBreak + "--" + boundary + "--" + insertLineBreak);
				out.flush();

				if ((uc.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) || (uc.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
						|| (uc.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER)) {
					// Try again with new url
					urlString = uc.getHeaderField("Location");
					loop = true;
					nbloop++;
				} else
					loop = false;
			}
		}

		return uc.getInputStream();
	}

	/**
	 * The system property ss.webapp, when set (for example "http://127.0.0.1:8080"), replaces the
	 * web server's address in the url.
	 */
	public static String address(String url) {
		String webapp = System.getProperty("ss.webapp");
		// Only a leading http or https scheme plus the server host is replaced, and the path after
		// the host stays as it was.
		return webapp == null ? url : url.replaceFirst("^https?://webapp\\.example", webapp);
	}

	public int getNbSession() {
		return nbSession;
	}

	public void setNbSession(int nbSession) {
		this.nbSession = nbSession;
	}

	public Date getOnlineModifiedDate(OnlineModifiedFileType type) {
		try {
			URL url = null;
			switch (type) {
			case APK:
				url = new URL(address("http://webapp.example/files/sexscripts.apk"));
				break;
			default:
				url = new URL(address("http://webapp.example/files/sexscripts.zip"));
				break;			
			}
						
			// getLastModified yields 0 when the header is absent, which maps to null; any
			// exception is printed and also gives null.
			long last = url.openConnection().getLastModified();
			if (last != 0)
				return new Date(last);
			else
				return null;
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
	}
}
