package catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the catalogue server, the statistics server and the stream host, on loopback. It
 * answers the app's requests from catalogue.json beside it:
 * GET /Api/Search.ashx?m=hb (hottest: by download count), m=lb (latest: newest ID first),
 * m=cb&amp;cid= (a category's books), m=sc&amp;cid= (a category's sub-categories), m=s&amp;q= (name,
 * author or reader containing q), m=ac and m=ab (every category and every book, for the sync);
 * POST /Api/UserStatistics.ashx (HL, HD), kept and answered with 200;
 * GET /&lt;CD&gt;/&lt;NNN&gt;.mp3, chapter N of the book with code CD: CHAPTER_LENGTH generated
 * bytes, 206 with the rest for a Range header; anything else is 404.
 */
public class CatalogueServer {
	public static final int CHAPTER_LENGTH = 40000;
	/**
	 * While streams are held, a chapter's answer stops after this many bytes until released.
	 */
	public static final int HELD_BYTES = 10000;
	private static final Pattern CHAPTER_PATH = Pattern.compile("^/([^/]+)/(\\d{3,})\\.mp3$");
	private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-");

	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final List<JSONObject> mCategories;
	private final List<JSONObject> mBooks;
	private final List<Map<String, String>> mStatistics = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	private volatile CountDownLatch mHold;

	private CatalogueServer() throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(readAll(CatalogueServer.class.getResourceAsStream("catalogue.json")),
				StandardCharsets.UTF_8));
		mCategories = list(data.getJSONArray("categories"));
		mBooks = list(data.getJSONArray("books"));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				respond(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		mServer.setExecutor(mExecutor);
	}

	public static CatalogueServer start() throws IOException, JSONException {
		CatalogueServer server = new CatalogueServer();
		server.mServer.start();
		return server;
	}

	/**
	 * @return the base URL, ending with "/", for GetHost and StreamHost
	 */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		releaseStreams();
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/**
	 * @return the forms of the statistics uploads received, oldest first
	 */
	public List<Map<String, String>> statistics() {
		return mStatistics;
	}

	/**
	 * Makes each chapter answer from now on stop after HELD_BYTES, as a slow network would, until
	 * releaseStreams.
	 */
	public void holdStreams() {
		mHold = new CountDownLatch(1);
	}

	public void releaseStreams() {
		CountDownLatch hold = mHold;
		mHold = null;
		if (hold != null) {
			hold.countDown();
		}
	}

	/**
	 * @return the path and query of every request received, oldest first
	 */
	public List<String> requests() {
		return mRequests;
	}

	/**
	 * The bytes served for chapter numBook of the book with code uriCode.
	 */
	public static byte[] chapterBody(String uriCode, int numBook) {
		byte[] body = new byte[CHAPTER_LENGTH];
		int seed = uriCode.hashCode() * 31 + numBook;
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) (seed + i * 7);
		}
		return body;
	}

	private void handle(HttpExchange exchange) throws IOException, JSONException, InterruptedException {
		String path = exchange.getRequestURI().getPath();
		mRequests.add(exchange.getRequestURI().toString());
		if (path.equals("/Api/Search.ashx") && exchange.getRequestMethod().equals("GET")) {
			JSONArray answer = search(parseForm(exchange.getRequestURI().getRawQuery()));
			if (answer == null) {
				respond(exchange, 400, new byte[0]);
			} else {
				respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.equals("/Api/UserStatistics.ashx") && exchange.getRequestMethod().equals("POST")) {
			mStatistics.add(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
			respond(exchange, 200, new byte[0]);
		} else {
			stream(exchange, path);
		}
	}

	private JSONArray search(Map<String, String> query) {
		String method = String.valueOf(query.get("m"));
		List<JSONObject> result = new ArrayList<JSONObject>();
		switch (method) {
		case "hb":
			result.addAll(mBooks);
			result.sort(Comparator.comparingInt((JSONObject b) -> b.optInt("DC")).reversed());
			break;
		case "lb":
			result.addAll(mBooks);
			result.sort(Comparator.comparingInt((JSONObject b) -> b.optInt("ID")).reversed());
			break;
		case "cb":
			for (JSONObject book : mBooks) {
				if (String.valueOf(book.optInt("CI")).equals(query.get("cid"))) {
					result.add(book);
				}
			}
			break;
		case "sc":
			for (JSONObject category : mCategories) {
				if (String.valueOf(category.optInt("ParentID")).equals(query.get("cid"))) {
					result.add(category);
				}
			}
			break;
		case "s":
			String keyWords = String.valueOf(query.get("q"));
			for (JSONObject book : mBooks) {
				if (book.optString("N").contains(keyWords) || book.optString("AU").contains(keyWords)
						|| book.optString("RD").contains(keyWords)) {
					result.add(book);
				}
			}
			break;
		case "ac":
			result.addAll(mCategories);
			break;
		case "ab":
			result.addAll(mBooks);
			break;
		default:
			return null;
		}
		return new JSONArray(result);
	}

	private void stream(HttpExchange exchange, String path) throws IOException, InterruptedException {
		Matcher matcher = CHAPTER_PATH.matcher(path);
		JSONObject book = null;
		int numBook = 0;
		if (matcher.matches()) {
			numBook = Integer.parseInt(matcher.group(2));
			for (JSONObject b : mBooks) {
				if (b.optString("CD").equals(matcher.group(1))) {
					book = b;
				}
			}
		}
		if (book == null || numBook < 1 || numBook > book.optInt("CC")) {
			respond(exchange, 404, new byte[0]);
			return;
		}

		byte[] body = chapterBody(book.optString("CD"), numBook);
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher rangeMatcher = (range == null) ? null : RANGE.matcher(range);
		int code = 200;
		if (rangeMatcher != null && rangeMatcher.find()) {
			long from = Long.parseLong(rangeMatcher.group(1));
			if (from >= body.length) {
				exchange.getResponseHeaders().add("Content-Range", "bytes */" + body.length);
				respond(exchange, 416, new byte[0]);
				return;
			}
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			body = Arrays.copyOfRange(body, (int) from, body.length);
			code = 206;
		}

		CountDownLatch hold = mHold;
		if (hold == null || body.length <= HELD_BYTES) {
			respond(exchange, code, body);
			return;
		}
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body, 0, HELD_BYTES);
		out.flush();
		hold.await();
		out.write(body, HELD_BYTES, body.length - HELD_BYTES);
		out.close();
	}

	private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> values = new HashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String name = (eq < 0) ? pair : pair.substring(0, eq);
				String value = (eq < 0) ? "" : pair.substring(eq + 1);
				values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}
}
