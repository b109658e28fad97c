// Stand-in, not the real thing: plays the Appium server, the phone with the sensor app and the sensors in
// Bluetooth range, for running the pages here. It serves on localhost the few WebDriver HTTP endpoints that QAF and
// Appium's java-client send for the pages' calls, keeps each session's screen as a page-source tree, finds
// elements in it by xpath, and plays the app's pairing flow on it. JDK only.
// Start: java stubs/AppiumStandIn.java PORT PAIRING_TIMEOUT_MS ID:PASSKEY [ID:PASSKEY ...]
// (the sensors in the order they advertise).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AppiumStandIn {

	static long pairingTimeout;
	static String[][] sensors;
	static final Map<String, Phone> sessions = new ConcurrentHashMap<>();
	static final List<Element> elements = new ArrayList<>();

	/** One session's phone: which sensor's pairing request it is at, and what its screen shows. */
	static class Phone {
		final boolean ios;
		int sensor;
		String screen, typed;
		long shownAt;
		Node tree;

		Phone(boolean ios) {
			this.ios = ios;
			show("request");
		}

		void show(String next) {
			screen = next;
			typed = "";
			shownAt = System.currentTimeMillis();
			tree = null;
		}

		Node tree() throws Exception {
			if (screen.equals("request") && System.currentTimeMillis() - shownAt > pairingTimeout) {
				show("failed");
			}
			if (tree == null) {
				tree = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(source().getBytes(StandardCharsets.UTF_8)));
			}
			return tree;
		}

		String source() {
			String id = sensors[sensor][0];
			String items = switch (screen) {
			case "request" -> item("StaticText", "com.android.settings:id/pairing_subhead", ios
					? "\u201cSensor: " + id + "\u201d would like to pair with your iPhone."
					: "Bluetooth pairing request from: " + id)
					+ item(ios ? "SecureTextField" : "EditText", "", typed) + button("Pair");
			case "warmup" -> button("OK");
			case "reading" -> item("StaticText", "glucoseReading", "112 mg/dL");
			default -> button("Try Again");
			};
			String title = Map.of("request", "Bluetooth pairing request", "warmup", "Sensor Warming Up",
					"reading", "Glucose", "failed", "Sensor did not pair").get(screen);
			items = item("StaticText", "android:id/alertTitle", title) + items;
			return ios ? "<AppiumAUT><XCUIElementTypeAlert name=\"" + title + "\">" + items + "</XCUIElementTypeAlert></AppiumAUT>"
					: "<hierarchy><android.widget.FrameLayout>" + items + "</android.widget.FrameLayout></hierarchy>";
		}

		String item(String type, String resourceId, String text) {
			if (ios) {
				return "<XCUIElementType" + type + " name=\"" + text + "\" label=\"" + text + "\" value=\"" + text + "\"/>";
			}
			return "<android.widget." + type.replace("StaticText", "TextView") + " resource-id=\"" + resourceId
					+ "\" text=\"" + text + "\"/>";
		}

		String button(String label) {
			return item("Button", "", ios ? label : label.toUpperCase());
		}

		/** A tap on the element with this text. */
		void tap(String text) {
			if (text.equalsIgnoreCase("Pair")) {
				show(typed.equals(sensors[sensor][1]) ? "warmup" : "failed");
			} else if (text.equalsIgnoreCase("Try Again")) {
				sensor = (sensor + 1) % sensors.length;
				show("request");
			} else if (text.equalsIgnoreCase("OK")) {
				show("reading");
			}
		}
	}

	/** The string under key in a JSON body, unescaped. */
	static String json(String body, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
		if (!m.find()) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		String s = m.group(1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && s.charAt(++i) == 'u') {
				c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
				i += 4;
			} else if (c == '\\') {
				c = s.charAt(i);
			}
			out.append(c);
		}
		return out.toString();
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void handle(HttpExchange exchange) throws Exception {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.substring(path.indexOf("/session") + 8).split("/");
		Phone phone = parts.length > 1 ? sessions.get(parts[1]) : null;
		String command = method + " " + (parts.length > 2 ? parts[parts.length - 1] : "session");
		String value = null, error = "unknown command";
		if (command.equals("POST session") && parts.length < 2) {
			String sessionId = UUID.randomUUID().toString();
			String platform = json(body, "platformName");
			sessions.put(sessionId, new Phone(platform.equalsIgnoreCase("iOS")));
			value = "{\"sessionId\":" + quote(sessionId) + ",\"capabilities\":{\"platformName\":" + quote(platform) + "}}";
		} else if (phone == null) {
			error = "invalid session id";
		} else if (command.equals("DELETE session")) {
			sessions.remove(parts[1]);
			value = "null";
		} else if (command.equals("POST element") && parts.length == 3) {
			// The locator is always read as XPath, whatever strategy the request names, unlike
			// Appium, which finds elements by that strategy.
			Node found = (Node) XPathFactory.newInstance().newXPath().evaluate(json(body, "value"), phone.tree(),
					XPathConstants.NODE);
			error = "no such element";
			if (found != null) {
				elements.add((Element) found);
				value = "{\"element-6066-11e4-a52e-4f735466cecf\":\"" + (elements.size() - 1) + "\"}";
			}
		} else if (command.equals("GET screenshot")) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// Every screenshot is a blank one-pixel PNG, unlike Appium, which returns an image of
			// the device screen.
			ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
			value = quote(Base64.getEncoder().encodeToString(png.toByteArray()));
		} else if (parts.length == 5 && parts[2].equals("element")) {
			Element element = elements.get(Integer.parseInt(parts[3]));
			String text = element.hasAttribute("text") ? element.getAttribute("text") : element.getAttribute("value");
			switch (command) {
			case "GET text" -> value = quote(text);
			// Every found element reports displayed, unlike Appium, which reports the element's
			// actual visibility.
			case "GET displayed" -> value = "true";
			case "POST click" -> {
				phone.tap(text);
				value = "null";
			}
			case "POST value" -> {
				// Typed text goes to the phone's single passkey buffer whichever element was
				// targeted, unlike Appium, which sends the keys to that element.
				phone.typed += json(body, "text");
				phone.tree = null;
				value = "null";
			}
			}
		}
		byte[] answer = (value != null ? "{\"value\":" + value + "}"
				: "{\"value\":{\"error\":" + quote(error) + ",\"message\":" + quote(error + ": " + method + " " + path + " "
						+ body) + ",\"stacktrace\":\"\"}}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(value != null ? 200 : 404, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		pairingTimeout = Long.parseLong(args[1]);
		sensors = java.util.Arrays.stream(args, 2, args.length).map(sensor -> sensor.split(":")).toArray(String[][]::new);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			}
		});
		server.start();
		System.out.println("Appium stand-in listening on localhost:" + args[0]);
	}
}
