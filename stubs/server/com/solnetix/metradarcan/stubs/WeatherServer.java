/*
 * Stand-in for the weather office's web servers (www.weatheroffice.gc.ca, text.www.weatheroffice.gc.ca
 * and weather.gc.ca), which are gone: a plain HTTP server on 127.0.0.1:80 that answers whatever host
 * a request names (stubs/hosts points those names here). Every answer is computed from the request
 * and the clock: radar index pages and their GIF frames, satellite animation pages and their JPEG
 * frames, the Canada map, the province forecast pages with their maps and the city pages, whose
 * cities and readings come from stubs/cities.txt. Anything else is a 404.
 */
package com.solnetix.metradarcan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class WeatherServer {

	/** Composite codes of the radar index page; any other id of three letters is a single station. */
	private static final List<String> COMPOSITES = List.of("NAT", "PAC", "WRN", "ONT", "QUE", "ERN");
	private static final int EARLIER_RADAR_FRAMES = 6;
	private static final int SATELLITE_FRAMES = 8;
	private static final DateTimeFormatter RADAR_TIME = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm");
	private static final DateTimeFormatter SATELLITE_TIME = DateTimeFormatter.ofPattern("yyyy@MM@dd_HH'h'mm'm'");
	private static final Pattern RADAR_FRAME = Pattern.compile(
			"/data/radar/detailed/temp_image/([A-Z_]+)/\\w+_(\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2})\\.GIF");
	private static final Pattern SATELLITE_FRAME = Pattern.compile(
			"/data/satellite/(\\w+?)_(\\d{4}@\\d{2}@\\d{2}_\\d{2}h\\d{2}m)\\.jpg");
	private static final Pattern OVERLAY = Pattern.compile("overlays\\[\\]=[^&]*/(\\w+)/[^/&]+\\.gif");

	private static boolean started;
	private static List<String[]> cities;

	private WeatherServer() {
	}

	/**
	 * Starts the server once per JVM. A server already bound to the port (started through another
	 * class loader of the same JVM) is left to answer.
	 */
	public static synchronized void start() throws IOException {
		if (started) return;
		cities = readCities();
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", WeatherServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "weather-stand-in");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		} catch (BindException alreadyRunning) {
			// the port is taken by this stand-in, loaded by another class loader
		}
		started = true;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			String query = exchange.getRequestURI().getRawQuery();
			query = query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8);
			ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
			String id = param(query, "id");
			String[] city = path.matches("/city/pages/[\\w-]+_metric_e\\.html") ? city(cityCode(path)) : null;
			if (path.equals("/radar/index_e.html") && (id == null || id.matches("[A-Z]{3}"))) {
				send(exchange, "text/html", radarIndex(id == null ? "NAT" : id, now));
			} else if (path.equals("/radar/image.php") && RADAR_FRAME.matcher(query).find()) {
				send(exchange, "image/gif", radarFrame(query));
			} else if (RADAR_FRAME.matcher(path).matches()) {
				send(exchange, "image/gif", radarFrame(path));
			} else if (path.equals("/satellite/animateweb_e.html") && param(query, "imagename") != null) {
				send(exchange, "text/html", satellitePage(param(query, "imagename"), now));
			} else if (SATELLITE_FRAME.matcher(path).matches()) {
				Matcher m = SATELLITE_FRAME.matcher(path);
				m.matches();
				send(exchange, "image/jpeg", image("jpg", 640, 480, m.group(1), m.group(2), List.of()));
			} else if (path.equals("/data/wxoimages/wocanmap0_e.jpg")) {
				send(exchange, "image/jpeg", image("jpg", 800, 600, "wocanmap",
						now.truncatedTo(ChronoUnit.HOURS).format(RADAR_TIME), List.of()));
			} else if (path.equals("/forecast/canada/index_e.html") && id != null) {
				send(exchange, "text/html", provincePage(id));
			} else if (path.matches("/forecast/canada/maps/\\w+_e\\.gif")) {
				send(exchange, "image/gif", image("gif", 400, 300, path, "", List.of()));
			} else if (city != null) {
				send(exchange, "text/html", cityPage(city, now.toLocalDate()));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
		}
		return null;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type",
				type.startsWith("text") ? type + "; charset=UTF-8" : type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---------------------------------------------------------------- radar

	/** The current frame once, then the earlier frames newest first, 10 minutes apart. */
	private static byte[] radarIndex(String id, ZonedDateTime now) {
		ZonedDateTime current = now.truncatedTo(ChronoUnit.HOURS).plusMinutes(now.getMinute() / 10 * 10);
		StringBuilder html = new StringBuilder("<html><head><title>Radar ").append(id)
				.append("</title></head><body>\n");
		html.append("<img id=\"animation\" src=\"").append(radarPath(id, current)).append("\" alt=\"\"/>\n");
		html.append("<ul class=\"frames\">\n");
		for (int i = 1; i <= EARLIER_RADAR_FRAMES; i++) {
			html.append("<li><a href=\"").append(radarPath(id, current.minusMinutes(10L * i)))
					.append("\">").append(current.minusMinutes(10L * i).format(RADAR_TIME)).append("</a></li>\n");
		}
		return html.append("</ul>\n</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String radarPath(String id, ZonedDateTime time) {
		String name = COMPOSITES.contains(id) ? "COMPOSITE_" + id : id;
		String path = "/data/radar/detailed/temp_image/" + name + "/" + name + "_PRECIP_RAIN_"
				+ time.format(RADAR_TIME) + ".GIF";
		return COMPOSITES.contains(id) ? path : "/radar/image.php?base=" + path;
	}

	private static byte[] radarFrame(String request) throws IOException {
		Matcher frame = RADAR_FRAME.matcher(request);
		frame.find();
		List<String> layers = new ArrayList<String>();
		Matcher overlay = OVERLAY.matcher(request);
		while (overlay.find()) {
			layers.add(overlay.group(1));
		}
		return image("gif", 480, 480, frame.group(1), frame.group(2), layers);
	}

	// ------------------------------------------------------------ satellite

	/** The last frames, one every half hour, oldest first, as the animation script lists them. */
	private static byte[] satellitePage(String imagename, ZonedDateTime now) {
		String prefix = imagename.substring(0, imagename.indexOf('.'));
		ZonedDateTime last = now.truncatedTo(ChronoUnit.HOURS).plusMinutes(now.getMinute() / 30 * 30);
		StringBuilder html = new StringBuilder("<html><head><script type=\"text/javascript\">\n")
				.append("var theImagesComplete = new Array(").append(SATELLITE_FRAMES).append(");\n");
		for (int i = 0; i < SATELLITE_FRAMES; i++) {
			ZonedDateTime time = last.minusMinutes(30L * (SATELLITE_FRAMES - 1 - i));
			html.append("theImagesComplete[").append(i).append("] = \"/data/satellite/").append(prefix)
					.append(time.format(SATELLITE_TIME)).append(".jpg\";\n");
		}
		html.append("for (i = 0; i < theImagesComplete.length; i++) { preload(theImagesComplete[i]); }\n");
		return html.append("</script></head><body></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	// --------------------------------------------------------------- images

	/**
	 * A plain picture: a background coloured by the source, a precipitation cell placed by the time,
	 * and one mark for each overlay layer asked for.
	 */
	private static byte[] image(String format, int width, int height, String source, String time,
			List<String> layers) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int seed = source.hashCode();
		g.setColor(new Color(Color.HSBtoRGB((seed & 0xff) / 255f, 0.25f, 0.9f)));
		g.fillRect(0, 0, width, height);
		int t = Math.abs(time.hashCode());
		g.setColor(new Color(40, 160, 60));
		g.fillOval(t % (width - 80), (t / width) % (height - 80), 80, 80);
		for (int i = 0; i < layers.size(); i++) {
			g.setColor(new Color(Color.HSBtoRGB((layers.get(i).hashCode() & 0xff) / 255f, 0.9f, 0.6f)));
			if (layers.get(i).equals("radar_circle")) {
				g.drawOval(10, 10, width - 20, height - 20);
			} else {
				g.drawLine(0, (i + 1) * height / (layers.size() + 1), width, (i + 1) * height / (layers.size() + 1));
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	// ------------------------------------------------------------- forecast

	/**
	 * One city of stubs/cities.txt: province|code|name|icon|condition|pressure|tendency|visibility|
	 * temperature|dewpoint|humidity|wind|sunrise|sunset|dt entries of the forecast text (8 or 7).
	 */
	private static List<String[]> readCities() throws IOException {
		List<String[]> read = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File("stubs/cities.txt").toPath(), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) read.add(line.split("\\|", -1));
		}
		return read;
	}

	private static String[] city(String code) {
		for (String[] city : cities) {
			if (city[1].equals(code)) return city;
		}
		return null;
	}

	private static String cityCode(String path) {
		return path.substring("/city/pages/".length(), path.indexOf("_metric_e.html"));
	}

	private static byte[] provincePage(String province) {
		StringBuilder html = new StringBuilder("<html><body>\n<h1>").append(province).append("</h1>\n")
				.append("<img class=\"image-actual\" src=\"maps/").append(province).append("_e.gif\" alt=\"\"/>\n")
				.append("<ul class=\"provList\">\n");
		for (String[] city : cities) {
			if (city[0].equals(province)) {
				html.append("<li><a href=\"/city/pages/").append(city[1]).append("_metric_e.html\">")
						.append(city[2]).append("</a></li>\n");
			}
		}
		return html.append("</ul>\n</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] cityPage(String[] c, LocalDate today) {
		StringBuilder html = new StringBuilder("<html><body>\n<h1>").append(c[2]).append("</h1>\n")
				.append("<div id=\"currentcond\">\n<div id=\"currentcond-left\"><img src=\"/weathericons/")
				.append(c[3]).append(".gif\" alt=\"").append(c[4]).append("\"/></div>\n")
				.append("<div id=\"citycondition\">\n<div class=\"leftCol\"><dl>")
				.append(entry("Condition:", c[4])).append(entry("Pressure:", c[5]))
				.append(entry("Tendency:", c[6])).append(entry("Visibility:", c[7]))
				.append("</dl></div>\n<div class=\"rightCol\"><dl>")
				.append(entry("Temperature:", c[8].isEmpty() ? "" : c[8] + "\u00b0C"))
				.append(entry("Dewpoint:", c[9].isEmpty() ? "" : c[9] + "\u00b0C"))
				.append(entry("Humidity:", c[10])).append(entry("Wind:", c[11]))
				.append("</dl></div>\n</div>\n</div>\n")
				.append("<div id=\"data\"><div class=\"rightCol\"><dl>")
				.append(entry("Sunrise:", c[12])).append(entry("Sunset:", c[13]))
				.append("</dl></div></div>\n<div id=\"cityf\">\n");
		int base = c[8].isEmpty() ? 0 : (int) Math.round(Double.parseDouble(c[8]));
		int icon = Integer.parseInt(c[3]);
		for (int day = 0; day < 7; day++) {
			LocalDate date = today.plusDays(day);
			String weekday = date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
			String code = String.format("%02d", (icon + day) % 20);
			html.append("<div class=\"fperiod\">\n<h4><abbr title=\"").append(weekday).append("\">")
					.append(weekday, 0, 3).append("</abbr></h4>\n<p><span class=\"fdate\">")
					.append(date.format(DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)))
					.append("</span></p>\n<p><img title=\"Forecast icon ").append(code)
					.append("\" src=\"/weathericons/").append(code).append(".gif\"/></p>\n<p><span class=\"high\">High: ")
					.append(base + 2 + day % 3).append("\u00b0</span><span class=\"low\">Low: ")
					.append(base - 5 - day % 2).append("\u00b0</span></p>\n<p class=\"pop\">")
					.append(10 * ((icon + day) % 10)).append("% chance of showers</p>\n</div>\n");
		}
		html.append("<dl>\n");
		boolean eight = c[14].equals("8");
		if (eight) html.append(entry("Today", forecastText(c[2], 0)));
		html.append(entry("Tonight", forecastText(c[2], 1)));
		for (int day = 1; day < 7; day++) {
			DayOfWeek weekday = today.plusDays(day).getDayOfWeek();
			html.append(entry(weekday.getDisplayName(TextStyle.FULL, Locale.ENGLISH), forecastText(c[2], day + 1)));
		}
		return html.append("</dl>\n</div>\n</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String entry(String title, String value) {
		return "<dt>" + title + "</dt><dd>" + value + "</dd>";
	}

	private static String forecastText(String city, int period) {
		return "Period " + period + " for " + city + ": cloudy periods, wind 20 km/h.";
	}
}
