// Stand-in for the app's backend server, which can't be had: a small working replacement written from the
// app's callers. HTTP on 127.0.0.1:80 and HTTPS on :443 (certificate from stubs/certificate.sh); stubs/hosts
// points every host the app names here. An endpoint is served by its last two path parts ("users/login.php")
// whatever host and prefix come before; it reads form POSTs, GET queries and queries that follow the path
// after a "&" with no "?". All state lives in memory (State), seeded from stubs/seed.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend
{
	/** One endpoint: computes the answer body from the request and the state. */
	public interface Endpoint
	{
		Object answer(Request request) throws Exception;
	}

	/** A request's parameters (query and form fields, the last value of a repeated key) and raw body. */
	public static class Request
	{
		public final Map<String, String> params = new HashMap<String, String>();
		public final String path;
		public final byte[] body;

		Request(String path, byte[] body)
		{
			this.path = path;
			this.body = body;
		}

		public String get(String key)
		{
			String value = params.get(key);
			return value == null ? "" : value;
		}

		/** The signed-in caller: the user whose id is CId and whose access token is Ut, or null. */
		public Map<String, String> user()
		{
			Map<String, String> user = running.state.find("users", "id", get("CId"));
			return user != null && get("Ut").equals(user.get("token")) ? user : null;
		}
	}

	private static Backend running;

	public final State state = new State();
	/** The endpoints called over HTTPS since the last start ("users/login.php"). */
	public final Set<String> secure = ConcurrentHashMap.newKeySet();
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private HttpServer http;
	private HttpsServer https;

	/** The running stand-in, started on first use; each call gives it a fresh state. */
	public static synchronized Backend start() throws Exception
	{
		if (running == null)
		{
			running = new Backend();
			running.listen();
		}
		running.state.reset();
		running.secure.clear();
		return running;
	}

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("backend stand-in listening on 127.0.0.1:80 and :443");
	}

	Backend()
	{
		Endpoints.register(this);
	}

	public void on(String name, Endpoint endpoint)
	{
		endpoints.put(name, endpoint);
	}

	private void listen() throws Exception
	{
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", this::handle);
		http.start();

		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.jks")))
		{
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
	}

	private void handle(HttpExchange exchange)
	{
		try
		{
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			int amp = path.indexOf('&');
			if (amp >= 0)
			{
				query = (query == null ? "" : query + "&") + path.substring(amp + 1);
				path = path.substring(0, amp);
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			Request request = new Request(URLDecoder.decode(path, "UTF-8"), body);
			parse(request.params, query);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(request.params, new String(body, StandardCharsets.UTF_8));

			String[] parts = request.path.split("/");
			String name = parts.length < 2 ? "" : parts[parts.length - 2] + "/" + parts[parts.length - 1];
			if (exchange instanceof HttpsExchange)
				secure.add(name);
			Endpoint endpoint = endpoints.get(name);
			Object answer = "files".equals(parts.length < 2 ? "" : parts[parts.length - 2])
					? state.file(parts[parts.length - 1]) : null;
			if (endpoint != null)
				synchronized (state)
				{
					answer = endpoint.answer(request);
				}
			byte[] out = answer == null ? new byte[0]
					: answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
			if (out.length > 0 && out[0] == '<')
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(out);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try
			{
				exchange.sendResponseHeaders(500, -1);
			}
			catch (Exception ignored)
			{
			}
		}
		finally
		{
			exchange.close();
		}
	}

	static void parse(Map<String, String> params, String query) throws Exception
	{
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}
}
