// Stand-in for the farm statistics server (port 2000, the /Iot/Dev/ paths StatsActivity posts to).
// Answers from the animal records in stubs/data/stats.txt.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatsStandIn {
	private static HttpServer server;
	/** {farm id, tag, Name, subtype, SubId, aname, in (days ago), out (days ago, "-" while there)} */
	private static final List<String[]> animals = new ArrayList<String[]>();

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			if (animals.isEmpty())
				for (String line : Files.readAllLines(Paths.get("stubs/data/stats.txt"), StandardCharsets.UTF_8))
					if (!line.startsWith("#") && !line.trim().isEmpty())
						animals.add(line.split("\\|"));
			server = HttpServer.create(new InetSocketAddress(2000), 0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		server.createContext("/Iot/Dev/", StatsStandIn::handle);
		server.start();
	}

	/** Takes the server down (start() brings it back). */
	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/Iot/Dev/".length());
		Matcher m = Pattern.compile("\"FId\"\\s*:\\s*(\\d+)").matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String body;
		if (!m.find()) {
			body = "{\"state\":400,\"list\":[]}";
		} else {
			String farm = m.group(1);
			// key -> {field names and values..., count}; the count goes last as ct1
			Map<String, String[]> rows = new TreeMap<String, String[]>();
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			for (String[] a : animals) {
				if (!a[0].equals(farm))
					continue;
				boolean there = a[7].equals("-");
				if (path.equals("GetAniCountByFId") && there)
					count(rows, a[2], "Name", a[2]);
				else if (path.equals("GetAniDetailCount") && there)
					count(rows, a[4] + "/" + a[3], "subtype", a[3], "SubId", a[4], "aname", a[5]);
				else if (path.equals("GetLast7DayOutAnisStatus"))
					for (int sta = 0; sta < 2; sta++) {
						String ago = sta == 0 ? a[7] : a[6];
						if (!ago.equals("-") && Integer.parseInt(ago) < 7) {
							Calendar c = Calendar.getInstance();
							c.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(ago));
							String day = f.format(c.getTime());
							count(rows, day + sta, "day1", day, "sta", String.valueOf(sta));
						}
					}
			}
			StringBuilder sb = new StringBuilder();
			for (String[] r : rows.values()) {
				sb.append(sb.length() == 0 ? "{" : ",{");
				for (int i = 0; i < r.length; i += 2)
					sb.append(CloudStandIn.q(r[i])).append(':').append(CloudStandIn.q(r[i + 1])).append(',');
				sb.setCharAt(sb.length() - 1, '}');
			}
			body = path.matches("GetAniCountByFId|GetAniDetailCount|GetLast7DayOutAnisStatus")
					? "{\"state\":200,\"list\":[" + sb + "]}" : "{\"state\":404,\"list\":[]}";
		}
		CloudStandIn.send(ex, body);
	}

	/** Adds one to the row of key, made of the given field names and values and "ct1". */
	private static void count(Map<String, String[]> rows, String key, String... fields) {
		String[] r = rows.get(key);
		if (r == null) {
			r = Arrays.copyOf(fields, fields.length + 2);
			r[fields.length] = "ct1";
			r[fields.length + 1] = "0";
			rows.put(key, r);
		}
		r[r.length - 1] = String.valueOf(Integer.parseInt(r[r.length - 1]) + 1);
	}
}
