// Stand-in for the GVAP user (5590) and registration (5560) servers and the HTTP device list (/apiv2/GetUserDevs.php on port 80).
package standin;

import com.sellara.see51.protocal.GvapCommand;
import com.sellara.see51.protocal.GvapPackage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One store of accounts (from the data file and made by register), devices, groups and GPS points (stubs/data/gvap-devices.txt),
 * shared by both GVAP servers and the HTTP list. A connection is a session; login binds it to a user.
 */
public class GvapStandIn {
	public static class Dev {
		public String id, name, type, group, status, url, simid, hversion, sversion, owner, remark2 = "";
	}

	private static final List<GvapCommand> REG = Arrays.asList(GvapCommand.CMD_REGISTER, GvapCommand.CMD_BIND,
			GvapCommand.CMD_UNBIND, GvapCommand.CMD_UPDATE_USERINFO, GvapCommand.CMD_UPDATE_DEVINFO);
	private static final Map<String, String[]> accounts = new HashMap<String, String[]>(); // name -> password, email
	private static final Map<String, Dev> devices = new LinkedHashMap<String, Dev>();
	private static final Map<String, String[]> groups = new LinkedHashMap<String, String[]>(); // id -> id, name, parent
	private static final List<String[]> gps = new ArrayList<String[]>(); // device, time, lng, lat
	private static final Map<Socket, String> logins = new ConcurrentHashMap<Socket, String>();
	private static int revision = 1;
	private static boolean started;
	/** Heartbeats received. */
	public static final AtomicInteger heartbeats = new AtomicInteger();
	/** A connection silent this long is closed. */
	public static volatile int idleMillis = 90000;

	public static synchronized void start() {
		if (started)
			return;
		started = true;
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/data/gvap-devices.txt"), StandardCharsets.UTF_8)) {
				String[] f = line.split("\\|", -1);
				if (f[0].equals("acct"))
					accounts.put(f[1], new String[] { f[2], f[3] });
				else if (f[0].equals("group"))
					groups.put(f[1], new String[] { f[1], f[2], f[3] });
				else if (f[0].equals("gps"))
					gps.add(Arrays.copyOfRange(f, 1, 5));
				else if (f[0].equals("dev")) {
					Dev d = new Dev();
					d.id = f[1]; d.name = f[2]; d.type = f[3]; d.group = f[4]; d.status = f[5]; d.url = f[6];
					d.simid = f[7]; d.hversion = f[8]; d.sversion = f[9]; d.owner = f[10];
					devices.put(d.id, d);
				}
			}
			listen(5590, false);
			listen(5560, true);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		StandIns.http80().createContext("/apiv2/GetUserDevs.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				Matcher m = Pattern.compile("name=\"username\"[^\\n]*\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n([^\\r\\n]*)")
						.matcher(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
				String user = m.find() ? m.group(1) : "";
				byte[] json = userDevsJson(user).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				ex.sendResponseHeaders(200, json.length);
				ex.getResponseBody().write(json);
				ex.close();
			}
		});
	}

	public static synchronized int sessions(String user) {
		int n = 0;
		for (String u : logins.values())
			n += u.equals(user) ? 1 : 0;
		return n;
	}

	public static synchronized String email(String user) {
		return accounts.containsKey(user) ? accounts.get(user)[1] : null;
	}

	public static synchronized Dev device(String id) {
		return devices.get(id);
	}

	private static void listen(int port, final boolean reg) throws IOException {
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket s = ss.accept();
						daemon(new Runnable() {
							public void run() {
								serve(s, reg);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "GvapStandIn");
		t.setDaemon(true);
		t.start();
	}

	private static void serve(Socket s, boolean reg) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			ByteBuffer buf = ByteBuffer.allocate(1 << 16);
			byte[] chunk = new byte[4096];
			while (true) {
				s.setSoTimeout(idleMillis);
				int n = in.read(chunk);
				if (n < 0)
					break;
				buf.put(chunk, 0, n).flip();
				GvapPackage request;
				while ((request = GvapPackage.read(buf)) != null)
					out.write(answer(request, reg, s).write());
				buf.compact();
			}
		} catch (IOException e) {
			// closed, idle too long, or a frame too large: the session ends
		} finally {
			logins.remove(s);
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static synchronized GvapPackage answer(GvapPackage q, boolean reg, Socket s) {
		GvapCommand c = q.getCommand();
		String user = q.getParam("username"), me = logins.get(s);
		String[] account = user == null ? null : accounts.get(user);
		boolean auth = account != null && account[0].equals(q.getParam("password"));
		Dev dev = q.getParam("hid") == null ? null : devices.get(q.getParam("hid"));
		GvapPackage r = new GvapPackage(200, q.getCseq());
		int status = 200;
		if (c == GvapCommand.CMD_HEARTBEAT) {
			heartbeats.incrementAndGet();
		} else if (reg != REG.contains(c)) {
			status = 400;
		} else if (c == GvapCommand.CMD_REGISTER) {
			if (user == null || accounts.containsKey(user))
				status = 409;
			else
				accounts.put(user, new String[] { q.getParam("password"), q.getParam("email") });
		} else if (c == GvapCommand.CMD_LOGIN) {
			if (auth)
				logins.put(s, user);
			else
				status = 401;
		} else if (reg) {
			status = register(c, q, user, auth, dev, account);
		} else if (me == null) {
			status = 401;
		} else if (c == GvapCommand.CMD_GET_VERSIONS) {
			r.addParam("devlist-version", String.valueOf(revision));
		} else if (c == GvapCommand.CMD_GET_GPS) {
			StringBuilder sb = new StringBuilder("<gps-info>");
			String from = q.getParam("starttime"), to = q.getParam("endtime");
			for (String[] p : gps)
				if (q.getParams("deviceid").contains(p[0]) && visible(devices.get(p[0]), me)
						&& p[1].compareTo(from) >= 0 && p[1].compareTo(to) <= 0)
					sb.append("<gps id=\"").append(esc(p[0])).append("\" time=\"").append(p[1]).append("\" lng=\"")
							.append(p[2]).append("\" lat=\"").append(p[3]).append("\"/>");
			r.setBody(sb.append("</gps-info>").toString());
		} else if (c == GvapCommand.CMD_GET_DEVSTATUS || c == GvapCommand.CMD_GET_AllOnlineDev) {
			StringBuilder sb = new StringBuilder("<dev-status>");
			for (Dev d : devices.values())
				if (c == GvapCommand.CMD_GET_DEVSTATUS ? q.getParams("device-id").contains(d.id) && visible(d, me)
						: me.equals(d.owner) && !d.status.equals("0"))
					sb.append("<dev id=\"").append(esc(d.id)).append("\" status=\"").append(d.status).append("\" url=\"")
							.append(esc(d.url)).append("\"/>");
			r.setBody(sb.append("</dev-status>").toString());
		} else {
			// dev-info: the user's devices (under parent-group if given), the public ones, or those asked for by id or group
			String root = q.getParent_group();
			List<Dev> list = new ArrayList<Dev>();
			for (Dev d : devices.values()) {
				boolean wanted = c == GvapCommand.CMD_GET_PUBLIST ? "*".equals(d.owner)
						: c == GvapCommand.CMD_GET_ALLDEV ? me.equals(d.owner) && (root == null || under(d.group, root))
						: visible(d, me) && (q.getParams("device-id").contains(d.id) || anyUnder(d.group, q.getParams("group-id")));
				if (wanted)
					list.add(d);
			}
			r.setBody(devInfoXml(list, me, c == GvapCommand.CMD_GET_DEVINFO ? q.getParams("group-id") : new ArrayList<String>()));
		}
		if (status == 200)
			return r;
		return new GvapPackage(status, q.getCseq());
	}

	private static int register(GvapCommand c, GvapPackage q, String user, boolean auth, Dev dev, String[] account) {
		if (c == GvapCommand.CMD_UPDATE_DEVINFO) {
			if (dev == null)
				return 404;
			if (user != null && !auth || q.getParam("name") != null && !(auth && user.equals(dev.owner)))
				return 403;
			if (q.getParam("name") != null)
				dev.name = q.getParam("name");
			if (q.getParam("remark2") != null)
				dev.remark2 = q.getParam("remark2");
		} else if (!auth) {
			return 401;
		} else if (c == GvapCommand.CMD_UPDATE_USERINFO) {
			if (q.getParam("password_new") != null)
				account[0] = q.getParam("password_new");
			if (q.getParam("email_new") != null)
				account[1] = q.getParam("email_new");
			return 200;
		} else if (dev == null) {
			return 404;
		} else if (c == GvapCommand.CMD_BIND) {
			boolean force = "1".equals(q.getParam("force")) || "true".equals(q.getParam("force"));
			if (!dev.owner.isEmpty() && !dev.owner.equals(user) && !force)
				return 409;
			dev.owner = user;
		} else {
			if (!user.equals(dev.owner))
				return 403;
			dev.owner = "";
		}
		revision++;
		return 200;
	}

	private static boolean visible(Dev d, String user) {
		return d != null && (user.equals(d.owner) || "*".equals(d.owner));
	}

	/** Whether the group is root or lies below it. */
	private static boolean under(String group, String root) {
		for (String g = group; g != null; g = groups.containsKey(g) ? groups.get(g)[2] : null)
			if (g.equals(root))
				return true;
		return false;
	}

	private static boolean anyUnder(String group, List<String> roots) {
		for (String root : roots)
			if (under(group, root))
				return true;
		return false;
	}

	/** The devices' groups, the extra ones and their ancestors, in the data file's order. */
	private static Set<String[]> groupsOf(List<Dev> list, List<String> extra) {
		Set<String> ids = new LinkedHashSet<String>(extra);
		for (Dev d : list)
			ids.add(d.group);
		Set<String[]> out = new LinkedHashSet<String[]>();
		for (String[] g : groups.values())
			for (String id : ids)
				if (under(id, g[0]))
					out.add(g);
		return out;
	}

	private static String devInfoXml(List<Dev> list, String user, List<String> extraGroups) {
		StringBuilder sb = new StringBuilder("<dev-info>");
		for (String[] g : groupsOf(list, extraGroups))
			sb.append("<group id=\"").append(esc(g[0])).append("\" name=\"").append(esc(g[1])).append("\" username=\"")
					.append(esc(user)).append("\" parent=\"").append(esc(g[2])).append("\"/>");
		for (Dev d : list) {
			sb.append("<dev id=\"").append(esc(d.id)).append("\">");
			String[][] fields = { { "name", d.name }, { "hversion", d.hversion }, { "sversion", d.sversion }, { "type", d.type },
					{ "group", d.group }, { "remark2", d.remark2 }, { "url", d.url }, { "simid", d.simid } };
			for (String[] f : fields)
				sb.append('<').append(f[0]).append('>').append(esc(f[1])).append("</").append(f[0]).append('>');
			sb.append("</dev>");
		}
		return sb.append("</dev-info>").toString();
	}

	private static synchronized String userDevsJson(String user) {
		List<Dev> list = new ArrayList<Dev>();
		for (Dev d : devices.values())
			if (user.equals(d.owner))
				list.add(d);
		StringBuilder sb = new StringBuilder("{\"groupinfo\":[");
		for (String[] g : groupsOf(list, new ArrayList<String>()))
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(json("id", g[0], "name", g[1], "username", user, "parent", g[2]));
		sb.append("],\"device_info\":[");
		for (Dev d : list)
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(json("id", d.id, "name", d.name, "hversion", d.hversion,
					"sversion", d.sversion, "type", d.type, "group", d.group, "status", d.status, "remark2", d.remark2, "url", d.url,
					"simid", d.simid));
		return sb.append("]}").toString();
	}

	private static String json(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i == 0 ? "\"" : ",\"").append(kv[i]).append("\":\"")
					.append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		return sb.append('}').toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}
}
