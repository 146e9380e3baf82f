/*
 * Stand-in for the web application's download endpoint that DLManager calls. It accepts only
 * the given session id (JSESSIONID cookie), logs error reports (act=error), and serves
 * <folder>/<PATH_NAME>/<FILE_NAME>, or its .pdf when PDF is noprintPdf or printablePdf.
 * Usage: java host.DownloadServer <port> <folder> <session id>
 */
package host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DownloadServer implements HttpHandler {

	/** Each request received: its URI and its Cookie header. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final File folder;

	private final String sid;

	private final HttpServer server;

	public DownloadServer(int port, File folder, String sid) throws IOException {
		this.folder = folder;
		this.sid = sid;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		String request = exchange.getRequestURI() + " Cookie: " + cookie;
		requests.add(request);
		System.out.println(request);

		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] nv = pair.split("=", 2);
			query.put(URLDecoder.decode(nv[0], "UTF-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
		}

		byte[] body = new byte[0];
		int code = 200;
		if (cookie == null || !(";" + cookie.replace(" ", "") + ";").contains(";JSESSIONID=" + sid + ";")) {
			code = 401;
		} else if (!"error".equals(query.get("act"))) {
			String name = String.valueOf(query.get("FILE_NAME"));
			String pdf = query.get("PDF");
			boolean toPdf = "noprintPdf".equals(pdf) || "printablePdf".equals(pdf);
			if (toPdf && name.contains(".")) {
				name = name.substring(0, name.lastIndexOf('.')) + ".pdf";
			}
			File file = new File(new File(folder, String.valueOf(query.get("PATH_NAME"))), name);
			if (!file.isFile()) {
				code = toPdf ? 400 : 404;
			} else {
				try {
					body = Files.readAllBytes(file.toPath());
				} catch (IOException e) {
					code = 500;
				}
			}
		}
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		new DownloadServer(Integer.parseInt(args[0]), new File(args[1]), args[2]);
	}
}
