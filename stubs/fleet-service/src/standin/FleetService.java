/*
 * Stand-in for the company's fleet web service: answers every call the app makes (login, the
 * secured calls of /uk and /us) from the stand-in data, as plain HTTP on 127.0.0.1:8085.
 * Test code only; it is not part of the app.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.ToDoubleFunction;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.FleetData.Alert;
import standin.FleetData.Company;
import standin.FleetData.Group;
import standin.FleetData.Poi;
import standin.FleetData.Position;
import standin.FleetData.SummaryUser;
import standin.FleetData.Trip;
import standin.FleetData.User;
import standin.FleetData.Vehicle;

/**
 * Paths are /uk/... (region 0) and /us/... (region 1); /uk/login and /us/login take the login.
 * Every other call must carry bt (the biscuit of a live session of that region) and
 * cs = lower-case hex SHA-1 of guid + ts, else it gets HTTP 200, FM-AUTH: FAIL and no body. A vn
 * older than the minimum client version gets FM-AUTH: UPGRADE and no body.
 */
final class FleetService implements HttpHandler {

	/** A logged-in user; the key of the sessions map is the biscuit. */
	static final class Session {
		final User _user;
		final int _region;

		Session(User user, int region) {
			_user = user;
			_region = region;
		}
	}

	private static final String SERIALIZATION_NS = "http://schemas.microsoft.com/2003/10/Serialization/";
	private static final DateTimeFormatter XSD = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter TS14 = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final String[] CPARAM_NAMES = { "NWD_s", "NWD_e", "ETL", "EIT", "EDH", "IPH", "EDM", "EOT", "Enabled",
			"spdTH", "AvgNoStop", "AvgSpd", "isd", "isex", "isthr", "isvl" };

	private final FleetData _data;
	private final Map<String, Object> _sessions;
	private final List<String> _pushIds;
	private final AtomicReference<String> _minClientVersion;
	/** Object key of the POI database of each company, by company id. */
	private final Map<String, String> _poiDbKeys;
	/** Seconds the answers of secured calls are ahead of the clock (StandIns.setClockAhead). */
	private final AtomicLong _clockAhead;
	private final SecureRandom _random = new SecureRandom();

	FleetService(FleetData data, Map<String, Object> sessions, List<String> pushIds,
			AtomicReference<String> minClientVersion, Map<String, String> poiDbKeys, AtomicLong clockAhead) {
		_data = data;
		_sessions = sessions;
		_pushIds = pushIds;
		_minClientVersion = minClientVersion;
		_poiDbKeys = poiDbKeys;
		_clockAhead = clockAhead;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String[] path = exchange.getRequestURI().getPath().split("/", 3);
			int region = path.length < 3 ? -1 : path[1].equals("uk") ? 0 : path[1].equals("us") ? 1 : -1;
			if (region < 0) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String call = path[2];
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (call.equals("login")) {
				login(exchange, region, body);
				return;
			}
			Session session = (Session) _sessions.get(query.get("bt"));
			if (session == null || session._region != region
					|| !sha1Hex(session._user._guid + query.get("ts")).equalsIgnoreCase(String.valueOf(query.get("cs")))) {
				reply(exchange, null, "FAIL", "");
				return;
			}
			if (isOlder(query.get("vn"), _minClientVersion.get())) {
				reply(exchange, session._user, "UPGRADE", "");
				return;
			}
			String answer = answer(call, query, body, session._user, Instant.now().getEpochSecond() + _clockAhead.get());
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				reply(exchange, session._user, "OK", answer);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private void reply(HttpExchange exchange, User user, String auth, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		if (auth != null) {
			exchange.getResponseHeaders().set("FM-AUTH", auth);
		}
		if (user != null && user._readOnly) {
			exchange.getResponseHeaders().set("FM-RO", "1");
		}
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	/** POST of loginreq: SUCCESS with a new biscuit, FAIL, or UPGRADE for an old client. */
	private void login(HttpExchange exchange, int region, byte[] body) throws Exception {
		Element request = parse(body);
		User user = _data._users.get(text(request, "login"));
		StringBuilder x = new StringBuilder("<loginresp xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		if (isOlder(text(request, "clver"), _minClientVersion.get())) {
			el(x, "result", "UPGRADE");
			user = null;
		} else if (user == null || !user._password.equals(text(request, "pwd")) || user._region != region) {
			el(x, "result", "FAIL");
			user = null;
		} else {
			String biscuit = hex(randomBytes(16));
			_sessions.put(biscuit, new Session(user, region));
			Map<String, String> co = user._company._props;
			el(x, "result", "SUCCESS");
			el(x, "login", user._login);
			el(x, "name", user._name);
			el(x, "datef", co.get("datef"));
			el(x, "cunit", co.get("cunit"));
			el(x, "sunit", co.get("sunit"));
			el(x, "km2mil", co.get("km2mil"));
			el(x, "dunit", co.get("dunit"));
			el(x, "ccode", co.get("ccode"));
			el(x, "biscuit", biscuit);
			el(x, "guid", user._guid);
			el(x, "utc", xsd(Instant.now().getEpochSecond()));
			el(x, "dst", "1");
			el(x, "nativetzname", co.get("nativetzname"));
			x.append("<features>");
			for (Map.Entry<String, Integer> f : user._features.entrySet()) {
				x.append("<KeyValueOfstringint>");
				el(x, "Key", f.getKey());
				el(x, "Value", String.valueOf(f.getValue()));
				x.append("</KeyValueOfstringint>");
			}
			x.append("</features>");
			el(x, "usrmsg", String.valueOf(user._message != null));
			el(x, "c2dms", user._c2dm == null ? "" : user._c2dm);
		}
		x.append("</loginresp>");
		reply(exchange, user, null, x.toString());
	}

	/** The body of a secured call, or null for an unknown call or an unknown vehicle. */
	private String answer(String call, Map<String, String> q, byte[] body, User user, long now) throws Exception {
		Company c = user._company;
		switch (call) {
		case "alts/max":
			return alerts(c, now - Long.parseLong(q.get("d")) * 86400, Integer.parseInt(q.get("n")), now);
		case "alts/countuncnf": {
			int count = 0;
			for (Alert a : c._alerts) {
				if (!a._confirmed && a._time <= now) {
					count++;
				}
			}
			return primitive("int", String.valueOf(count));
		}
		case "alts/checkunconf": {
			Alert newest = null;
			for (Alert a : c._alerts) {
				if (!a._confirmed && a._time <= now && (newest == null || a._time > newest._time)) {
					newest = a;
				}
			}
			return primitive("string", newest == null ? "" : ts14(newest._time));
		}
		case "alts/stdtl":
			return fleetStatus(c, utc(q.get("at")), Integer.parseInt(q.get("id")));
		case "malts/cfm":
			return primitive("boolean", String.valueOf(!user._readOnly && confirm(c, text(parse(body), "string"))));
		case "vehs": {
			StringBuilder x = new StringBuilder("<ArrayOfvehicle>");
			for (Vehicle v : c._vehicles) {
				x.append("<vehicle>");
				el(x, "id", String.valueOf(v._id));
				el(x, "lab", v._label);
				x.append("</vehicle>");
			}
			return x.append("</ArrayOfvehicle>").toString();
		}
		case "vgrps": {
			StringBuilder x = new StringBuilder("<ArrayOfvgroup>");
			for (Group g : c._groups) {
				x.append("<vgroup>");
				el(x, "id", String.valueOf(g._id));
				el(x, "name", g._name);
				el(x, "color", g._colour);
				x.append("<vids>");
				for (Integer id : g._vehicleIds) {
					el(x, "int", String.valueOf(id));
				}
				x.append("</vids></vgroup>");
			}
			return x.append("</ArrayOfvgroup>").toString();
		}
		case "posaddr": {
			StringBuilder x = new StringBuilder("<ArrayOfposition>");
			for (Element id : children(parse(body), "int")) {
				Vehicle v = c.vehicle(Integer.parseInt(id.getTextContent().trim()));
				Position p = v == null ? null : v.positionAt(now);
				if (p != null) {
					Poi poi = "1".equals(q.get("poi")) ? FleetData.nearestPoi(c, p._lat, p._lon) : null;
					position(x, p, poi == null ? "" : poi._name, user, true);
				}
			}
			return x.append("</ArrayOfposition>").toString();
		}
		case "jrnys": {
			Vehicle v = c.vehicle(Integer.parseInt(q.get("v")));
			if (v == null) {
				return null;
			}
			long from = local(q.get("st"), c._zone);
			long to = local(q.get("en"), c._zone);
			StringBuilder x = new StringBuilder("<ArrayOfjourney>");
			for (Trip t : v._trips) {
				if (t.start() >= from && t.start() <= to && t.start() <= now) {
					List<Position> seen = t.seen(now);
					Figures f = Figures.ofTrip(t, now);
					x.append("<journey>");
					el(x, "start", xsd(t.start()));
					el(x, "stop", xsd(seen.get(seen.size() - 1)._time));
					el(x, "dur", String.valueOf((seen.get(seen.size() - 1)._time - t.start()) / 60));
					el(x, "dst", decimal(f._km, 1));
					el(x, "idl", String.valueOf(f._idleSec / 60));
					x.append("</journey>");
				}
			}
			return x.append("</ArrayOfjourney>").toString();
		}
		case "jrny": {
			// The journey comes back with its start in the user's local time.
			Vehicle v = c.vehicle(Integer.parseInt(q.get("v")));
			String start = text(parse(body), "start");
			StringBuilder x = new StringBuilder("<ArrayOfposition>");
			for (Trip t : v == null ? new ArrayList<Trip>() : v._trips) {
				if (Instant.ofEpochSecond(t.start()).atZone(c._zone).format(XSD).equals(start)) {
					for (Position p : t.seen(now)) {
						position(x, p, "", user, false);
					}
				}
			}
			return x.append("</ArrayOfposition>").toString();
		}
		case "rpt/summuser": {
			StringBuilder x = new StringBuilder("<ArrayOfsumrepuser>");
			for (SummaryUser s : c._summaryUsers) {
				x.append("<sumrepuser>");
				el(x, "name", s._name);
				el(x, "type", s._type);
				el(x, "id", s._id);
				x.append("</sumrepuser>");
			}
			return x.append("</ArrayOfsumrepuser>").toString();
		}
		case "rpt/summary":
			return summaryReport(c, q, now);
		case "rpt/journey":
			return journeyReport(c, q, now);
		case "cparam": {
			StringBuilder x = new StringBuilder("<CoPara>");
			for (String name : CPARAM_NAMES) {
				el(x, name, c._props.get(name));
			}
			return x.append("</CoPara>").toString();
		}
		case "usr/msg":
			return primitive("string", user._message == null ? "" : user._message);
		case "postspd": {
			StringBuilder x = new StringBuilder("<ArrayOfspd>");
			for (Element point : children(parse(body), "CFcdPoint")) {
				Vehicle v = c.vehicle(Integer.parseInt(text(point, "VehicleId")));
				if (v != null) {
					int posted = _data.postedSpeedNear(Double.parseDouble(text(point, "Latitude")), Double.parseDouble(text(point, "Longitude")));
					x.append("<spd>");
					el(x, "vid", String.valueOf(v._id));
					el(x, "pid", text(point, "PointId"));
					el(x, "l1", String.valueOf(posted));
					el(x, "l2", String.valueOf(posted));
					x.append("</spd>");
				}
			}
			return x.append("</ArrayOfspd>").toString();
		}
		case "pushregand": {
			// The registration id comes as the hex of its UTF-8 bytes; an empty body registers
			// nothing.
			String devid = body.length == 0 ? null : text(parse(body), "devid");
			if (devid == null || devid.isEmpty()) {
				return primitive("boolean", "false");
			}
			_pushIds.add(new String(unhex(devid), StandardCharsets.UTF_8));
			return primitive("boolean", "true");
		}
		case "addapoi":
			return primitive("boolean", String.valueOf(!user._readOnly && addPoi(c, parse(body), now)));
		case "poidelta":
			return poiDelta(c, utc(q.get("st")));
		case "chkpoidbstat":
			return "<PoiDbStatus><AmazonBucket>" + esc(_data._service.get("poi_db_bucket")) + "</AmazonBucket><FileName>"
					+ esc(_poiDbKeys.get(c._id)) + "</FileName><status>AVAILABLE</status></PoiDbStatus>";
		case "awsk":
			return primitive("string", _data._service.get("aws_access_key"));
		case "signcstring":
			return primitive("string", URLEncoder.encode(sign(_data._service.get("aws_secret_key"), text(parse(body), "cs")), "UTF-8"));
		default:
			if (call.startsWith("scard/")) {
				return scorecard(c, call.substring(6), q, now);
			}
			if (call.startsWith("dash/")) {
				return dashboard(c, call.substring(5), q, now);
			}
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Alerts

	private String alerts(Company c, long since, int max, long now) {
		List<Alert> list = new ArrayList<Alert>();
		for (Alert a : c._alerts) {
			if (a._time >= since && a._time <= now) {
				list.add(a);
			}
		}
		list.sort(Comparator.comparingLong((Alert a) -> a._time).reversed());
		StringBuilder x = new StringBuilder("<ArrayOfAlert>");
		for (Alert a : list.subList(0, Math.min(max, list.size()))) {
			Position p = a._vehicle.positionAt(a._time);
			x.append("<Alert>");
			el(x, "aid", String.valueOf(a._id));
			el(x, "vid", String.valueOf(a._vehicle._id));
			el(x, "vname", a._vehicle._label);
			el(x, "aname", a._name);
			el(x, "atype", String.valueOf(a._type));
			el(x, "pid", String.valueOf(a._poiId));
			el(x, "des", a._description);
			el(x, "lat", String.valueOf(p._lat));
			el(x, "lon", String.valueOf(p._lon));
			el(x, "add", p._address);
			el(x, "vspd", decimal(p._speed, 1));
			el(x, "head", FleetData.heading(p._direction));
			el(x, "time", xsd(a._time));
			el(x, "dur", String.valueOf(a._duration));
			el(x, "iscon", String.valueOf(a._confirmed));
			if (a._comment != null) {
				el(x, "com", a._comment);
			}
			el(x, "rid", String.valueOf(a._ruleId));
			el(x, "pstspd", String.valueOf(a._posted));
			if (a._posted) {
				el(x, "spdlmt", String.valueOf(p._posted));
			}
			x.append("</Alert>");
		}
		return x.append("</ArrayOfAlert>").toString();
	}

	/** "12|15|@comment": confirms the listed alerts; false when an id is not an alert of the company. */
	private static boolean confirm(Company c, String idsAndComment) {
		int at = idsAndComment.indexOf('@');
		String comment = at < 0 ? "" : idsAndComment.substring(at + 1);
		List<Alert> found = new ArrayList<Alert>();
		for (String id : (at < 0 ? idsAndComment : idsAndComment.substring(0, at)).split("\\|")) {
			if (id.trim().isEmpty()) {
				continue;
			}
			Alert alert = null;
			for (Alert a : c._alerts) {
				if (String.valueOf(a._id).equals(id.trim())) {
					alert = a;
				}
			}
			if (alert == null) {
				return false;
			}
			found.add(alert);
		}
		synchronized (c) {
			for (Alert a : found) {
				a._confirmed = true;
				a._comment = comment;
			}
		}
		return !found.isEmpty();
	}

	/** Where each vehicle of the company was at the time of a fleet status alert. */
	private static String fleetStatus(Company c, long at, int alertId) {
		boolean known = false;
		for (Alert a : c._alerts) {
			known |= a._id == alertId && a._type == 9;
		}
		StringBuilder x = new StringBuilder("<ArrayOffsaltd>");
		for (Vehicle v : known ? c._vehicles : new ArrayList<Vehicle>()) {
			Position p = v.positionAt(at);
			if (p == null) {
				continue;
			}
			Position stop = v.lastStopAt(at);
			x.append("<fsaltd>");
			el(x, "vlab", v._label);
			el(x, "vst", String.valueOf(p._event == 18 ? 122 : p._event == 19 ? 123 : 1));
			el(x, "vaddr", place(c, p));
			el(x, "ts", xsd(p._time));
			if (stop != null) {
				el(x, "stloc", place(c, stop));
				el(x, "lst", xsd(stop._time));
			}
			x.append("</fsaltd>");
		}
		return x.append("</ArrayOffsaltd>").toString();
	}

	/** "0|lon|lat|address|poi", with a single space for no POI. */
	private static String place(Company c, Position p) {
		Poi poi = FleetData.nearestPoi(c, p._lat, p._lon);
		return "0|" + p._lon + "|" + p._lat + "|" + p._address + "|" + (poi == null ? " " : poi._name);
	}

	// ---------------------------------------------------------------------------------------
	// Positions

	/**
	 * Every child is sent for every position, the app does not reset them. Live positions of a
	 * user with FEAT_POSTED_SPEEDS have an unresolved posted speed (iflag -1, the app then asks
	 * /postspd); history positions carry it (iflag 1).
	 */
	private static void position(StringBuilder x, Position p, String poiName, User user, boolean live) {
		boolean posted = Integer.valueOf(1).equals(user._features.get("FEAT_POSTED_SPEEDS"));
		x.append("<position>");
		el(x, "vid", String.valueOf(p._vehicle._id));
		el(x, "event", String.valueOf(p._event));
		el(x, "lpt", xsd(p._time));
		el(x, "la", String.valueOf(p._lat));
		el(x, "lo", String.valueOf(p._lon));
		el(x, "add", p._address);
		el(x, "poi", poiName);
		el(x, "spd", decimal(p._speed, 1));
		el(x, "head", FleetData.heading(p._direction));
		x.append("<ptos>");
		if (p._event == 1 && p._speed > 0) {
			for (String pto : p._vehicle._ptos) {
				el(x, "string", pto);
			}
		}
		x.append("</ptos>");
		el(x, "iflag", !posted ? "0" : live ? "-1" : "1");
		el(x, "ilevel1", posted && !live ? String.valueOf(p._posted) : "-1");
		el(x, "ilevel2", posted && !live ? String.valueOf(p._posted) : "-1");
		el(x, "dir", String.valueOf(p._direction));
		el(x, "gpsf", "3");
		el(x, "drvnm", p._vehicle._driver);
		x.append("</position>");
	}

	// ---------------------------------------------------------------------------------------
	// Reports, scorecards and dashboards

	/**
	 * wkn=0 leaves out Saturdays and Sundays of the company's zone; the app sends it for the
	 * reports' "last 5 working days" period.
	 */
	private static String summaryReport(Company c, Map<String, String> q, long now) {
		SummaryUser entry = null;
		for (SummaryUser s : c._summaryUsers) {
			if (s._id.equals(q.get("u"))) {
				entry = s;
			}
		}
		if (entry == null) {
			return null;
		}
		long from = local(q.get("st"), c._zone);
		long to = local(q.get("en"), c._zone);
		boolean weekends = !"0".equals(q.get("wkn"));
		StringBuilder rows = new StringBuilder("<sumrepvehs>");
		long idle = 0, drive = 0, stand = 0, engine = 0;
		int stops = 0;
		double km = 0;
		for (Vehicle v : entry._vehicles) {
			Figures f = Figures.of(c, v, from, to, weekends, now);
			idle += f._idleSec;
			drive += f._driveSec;
			stand += f._standSec;
			engine += f._engineSec;
			stops += f._stops;
			km += f._km;
			rows.append("<sumrepveh>");
			el(rows, "lab", v._label);
			el(rows, "eng", hours(f._engineSec));
			el(rows, "drv", hours(f._driveSec));
			el(rows, "idl", hours(f._idleSec));
			el(rows, "std", hours(f._standSec));
			el(rows, "dis", decimal(f._km, 1));
			el(rows, "spd", decimal(f._maxSpeed, 0));
			el(rows, "stop", String.valueOf(f._stops));
			rows.append("</sumrepveh>");
		}
		StringBuilder x = new StringBuilder("<sumrep>");
		el(x, "tot_idl", hours(idle));
		el(x, "tot_drv", hours(drive));
		el(x, "tot_stop", String.valueOf(stops));
		el(x, "tot_std", hours(stand));
		el(x, "tot_dis", decimal(km, 1));
		el(x, "tot_eng", hours(engine));
		return x.append(rows).append("</sumrepvehs></sumrep>").toString();
	}

	/** The journeys of a vehicle that started in [st, en], weekends left out when wkn=0. */
	private static String journeyReport(Company c, Map<String, String> q, long now) {
		Vehicle v = c.vehicle(Integer.parseInt(q.get("v")));
		if (v == null) {
			return null;
		}
		long from = local(q.get("st"), c._zone);
		long to = local(q.get("en"), c._zone);
		boolean weekends = !"0".equals(q.get("wkn"));
		StringBuilder rows = new StringBuilder("<jourrepdets>");
		long idle = 0, drive = 0, stand = 0;
		double km = 0;
		Position lastEnd = null;
		for (Trip t : v._trips) {
			if (t.start() > now || !Figures.counts(c._zone, t.start(), from, to, weekends)) {
				continue;
			}
			List<Position> seen = t.seen(now);
			Position first = seen.get(0);
			Position last = seen.get(seen.size() - 1);
			Figures f = Figures.ofTrip(t, now);
			idle += f._idleSec;
			drive += f._driveSec;
			km += f._km;
			if (lastEnd != null) {
				stand += first._time - lastEnd._time;
			}
			lastEnd = last;
			Poi startPoi = FleetData.nearestPoi(c, first._lat, first._lon);
			Poi endPoi = FleetData.nearestPoi(c, last._lat, last._lon);
			rows.append("<jourrepdet>");
			el(rows, "str_time", xsd(first._time));
			el(rows, "str_latt", String.valueOf(first._lat));
			el(rows, "str_long", String.valueOf(first._lon));
			el(rows, "str_add", first._address);
			el(rows, "str_poi", startPoi == null ? "" : startPoi._name);
			el(rows, "end_time", xsd(last._time));
			el(rows, "end_latt", String.valueOf(last._lat));
			el(rows, "end_long", String.valueOf(last._lon));
			el(rows, "end_add", last._address);
			el(rows, "end_poi", endPoi == null ? "" : endPoi._name);
			el(rows, "dis", decimal(f._km, 1));
			el(rows, "dur", String.valueOf((last._time - first._time) / 60));
			rows.append("</jourrepdet>");
		}
		StringBuilder x = new StringBuilder("<jourrep>");
		el(x, "tot_idl", String.valueOf(idle / 60));
		el(x, "tot_drv", String.valueOf(drive / 60));
		el(x, "tot_dis", decimal(km, 1));
		el(x, "tot_std", String.valueOf(stand / 60));
		return x.append(rows).append("</jourrepdets></jourrep>").toString();
	}

	/**
	 * One vehicle's row: its figure over [st, en], its rank in the fleet (1 = highest) and its
	 * share of the fleet's highest figure. The app always sends wkn=0 with a 24 hour window here
	 * and on the dashboards; wkn is not applied to them, so they are not empty at a weekend.
	 */
	private static String scorecard(Company c, String kind, Map<String, String> q, long now) {
		Vehicle v = c.vehicle(Integer.parseInt(q.get("v")));
		if (v == null) {
			return null;
		}
		List<Figures> fleet = Figures.fleet(c, local(q.get("st"), c._zone), local(q.get("en"), c._zone), true, now);
		Figures f = null;
		for (Figures one : fleet) {
			if (one._vehicle == v) {
				f = one;
			}
		}
		long window = local(q.get("en"), c._zone) - local(q.get("st"), c._zone);
		StringBuilder x = new StringBuilder();
		switch (kind) {
		case "eng":
			x.append("<RepItmEOnOff>");
			rank(x, "eon_rank", "eng_per", fleet, f, g -> g._engineSec);
			el(x, "on", String.valueOf(f._engineSec / 60));
			el(x, "off", String.valueOf(Math.max(0, window - f._engineSec) / 60));
			return x.append("</RepItmEOnOff>").toString();
		case "dist":
			x.append("<RepItmDistTrav>");
			rank(x, "dis_rank", "dis_per", fleet, f, g -> g._km);
			el(x, "dist", String.valueOf(Math.round(f._km)));
			return x.append("</RepItmDistTrav>").toString();
		case "idl":
			x.append("<RepItmVehIdl>");
			rank(x, "idl_rank", "idl_per", fleet, f, g -> g._idleSec);
			el(x, "per", String.valueOf(f._idleSec / 60));
			return x.append("</RepItmVehIdl>").toString();
		case "hspd":
			x.append("<RepItmHiSpd>");
			rank(x, "spd_rank", "spd_per", fleet, f, g -> g.highTotal());
			el(x, "cnt1", String.valueOf(f._high[0]));
			el(x, "cnt2", String.valueOf(f._high[1]));
			el(x, "cnt3", String.valueOf(f._high[2]));
			return x.append("</RepItmHiSpd>").toString();
		case "stops":
			x.append("<RepItmNoOfStp>");
			rank(x, "stp_rank", "stp_per", fleet, f, g -> g._stops);
			el(x, "no", String.valueOf(f._stops));
			return x.append("</RepItmNoOfStp>").toString();
		case "spdsvr":
			x.append("<RepItmSpdSvr>");
			rank(x, "rank", "ttlpc", fleet, f, g -> g.violations());
			el(x, "b1", String.valueOf(f._over[0]));
			el(x, "b2", String.valueOf(f._over[1]));
			el(x, "b3", String.valueOf(f._over[2]));
			el(x, "ttl", String.valueOf(f.violations()));
			return x.append("</RepItmSpdSvr>").toString();
		case "avgspd":
			x.append("<RepItmAverSpd>");
			rank(x, "avg_rank", "avg_per", fleet, f, g -> g.averageSpeed());
			el(x, "spd", decimal(f.averageSpeed(), 1));
			return x.append("</RepItmAverSpd>").toString();
		default:
			return null;
		}
	}

	private static void rank(StringBuilder x, String rankName, String percentName, List<Figures> fleet, Figures f,
			ToDoubleFunction<Figures> value) {
		int rank = 1;
		double max = 0;
		for (Figures one : fleet) {
			if (value.applyAsDouble(one) > value.applyAsDouble(f)) {
				rank++;
			}
			max = Math.max(max, value.applyAsDouble(one));
		}
		el(x, rankName, String.valueOf(rank));
		el(x, percentName, decimal(max > 0 ? value.applyAsDouble(f) / max : 0, 2));
	}

	/** Fleet totals and the top ct vehicles by the dashboard's figure (see scorecard on wkn). */
	private static String dashboard(Company c, String kind, Map<String, String> q, long now) {
		long from = local(q.get("st"), c._zone);
		long to = local(q.get("en"), c._zone);
		List<Figures> fleet = Figures.fleet(c, from, to, true, now);
		int count = Math.min(Integer.parseInt(q.get("ct")), fleet.size());
		String vehicles = String.valueOf(c._vehicles.size());
		double km = 0, hours = 0;
		long engine = 0, idle = 0;
		int[] high = new int[3];
		int[] over = new int[3];
		int stops = 0;
		for (Figures f : fleet) {
			km += f._km;
			hours += f._driveSec / 3600.0;
			engine += f._engineSec;
			idle += f._idleSec;
			stops += f._stops;
			for (int i = 0; i < 3; i++) {
				high[i] += f._high[i];
				over[i] += f._over[i];
			}
		}
		StringBuilder x = new StringBuilder();
		switch (kind) {
		case "avgspd":
			fleet.sort(Comparator.comparingDouble(Figures::averageSpeed).reversed());
			x.append("<DshAverSpd>");
			el(x, "AverSpdVehMount", vehicles);
			el(x, "AverSpdAverSpd", decimal(hours > 0 ? km / hours : 0, 1));
			x.append("<LstRepItmAverSpd>");
			for (Figures f : fleet.subList(0, count)) {
				x.append("<RepItmAverSpd>");
				el(x, "lab", f._vehicle._label);
				el(x, "spd", decimal(f.averageSpeed(), 1));
				x.append("</RepItmAverSpd>");
			}
			return x.append("</LstRepItmAverSpd></DshAverSpd>").toString();
		case "dist":
			fleet.sort(Comparator.comparingDouble((Figures f) -> f._km).reversed());
			x.append("<DshDistTrav>");
			el(x, "DistTravVehMount", vehicles);
			el(x, "DistTravDistTrav", String.valueOf(Math.round(km)));
			x.append("<LstRepItmDistTrav>");
			for (Figures f : fleet.subList(0, count)) {
				x.append("<RepItmDistTrav>");
				el(x, "lab", f._vehicle._label);
				el(x, "dist", String.valueOf(Math.round(f._km)));
				x.append("</RepItmDistTrav>");
			}
			return x.append("</LstRepItmDistTrav></DshDistTrav>").toString();
		case "eng":
			fleet.sort(Comparator.comparingLong((Figures f) -> f._engineSec).reversed());
			x.append("<EOnOff>");
			el(x, "EOnOffVehMount", vehicles);
			el(x, "EOnOffEOn", String.valueOf(engine / 60));
			x.append("<LstRepItmEOnOff>");
			for (Figures f : fleet.subList(0, count)) {
				x.append("<RepItmEOnOff>");
				el(x, "lab", f._vehicle._label);
				el(x, "on", String.valueOf(f._engineSec / 60));
				el(x, "off", String.valueOf(Math.max(0, to - from - f._engineSec) / 60));
				x.append("</RepItmEOnOff>");
			}
			return x.append("</LstRepItmEOnOff></EOnOff>").toString();
		case "speed":
			fleet.sort(Comparator.comparingInt(Figures::highTotal).reversed());
			x.append("<DshHiSpd>");
			el(x, "HiSpdVehMount", vehicles);
			el(x, "HiSpdSpd1", String.valueOf(high[0]));
			el(x, "HiSpdSpd2", String.valueOf(high[1]));
			el(x, "HiSpdSpd3", String.valueOf(high[2]));
			x.append("<LstRepItmHiSpd>");
			for (Figures f : fleet.subList(0, count)) {
				x.append("<RepItmHiSpd>");
				el(x, "lab", f._vehicle._label);
				el(x, "cnt1", String.valueOf(f._high[0]));
				el(x, "cnt2", String.valueOf(f._high[1]));
				el(x, "cnt3", String.valueOf(f._high[2]));
				x.append("</RepItmHiSpd>");
			}
			return x.append("</LstRepItmHiSpd></DshHiSpd>").toString();
		case "idl":
			fleet.sort(Comparator.comparingLong((Figures f) -> f._idleSec).reversed());
			x.append("<DshVehIdl>");
			el(x, "VehIdlVehMount", vehicles);
			el(x, "VehIdlVehIdl", String.valueOf(idle / 60));
			x.append("<LstRepItmVehIdl>");
			for (Figures f : fleet.subList(0, count)) {
				x.append("<RepItmVehIdl>");
				el(x, "lab", f._vehicle._label);
				el(x, "per", String.valueOf(f._idleSec / 60));
				x.append("</RepItmVehIdl>");
			}
			return x.append("</LstRepItmVehIdl></DshVehIdl>").toString();
		case "spdsvr":
			fleet.sort(Comparator.comparingInt(Figures::violations).reversed());
			x.append("<DshSpdSvr>");
			el(x, "nv", vehicles);
			el(x, "tb1", String.valueOf(over[0]));
			el(x, "tb2", String.valueOf(over[1]));
			el(x, "tb3", String.valueOf(over[2]));
			x.append("<list>");
			for (Figures f : fleet.subList(0, count)) {
				x.append("<spdsvr>");
				el(x, "lab", f._vehicle._label);
				el(x, "b1", String.valueOf(f._over[0]));
				el(x, "b2", String.valueOf(f._over[1]));
				el(x, "b3", String.valueOf(f._over[2]));
				x.append("</spdsvr>");
			}
			return x.append("</list></DshSpdSvr>").toString();
		case "spdvl":
			fleet.sort(Comparator.comparingInt(Figures::violations).reversed());
			x.append("<DshSpdVl>");
			el(x, "nv", vehicles);
			el(x, "v", String.valueOf(over[0] + over[1] + over[2]));
			x.append("<list>");
			for (Figures f : fleet.subList(0, count)) {
				x.append("<spdvl>");
				el(x, "lab", f._vehicle._label);
				el(x, "vl", String.valueOf(f.violations()));
				x.append("</spdvl>");
			}
			return x.append("</list></DshSpdVl>").toString();
		case "stops":
			fleet.sort(Comparator.comparingInt((Figures f) -> f._stops).reversed());
			x.append("<DshNoOfStp>");
			el(x, "NoOfStpVehMount", vehicles);
			el(x, "NoOfStpStops", String.valueOf(stops));
			x.append("<LstRepItmNoOfStp>");
			for (Figures f : fleet.subList(0, count)) {
				x.append("<RepItmNoOfStp>");
				el(x, "lab", f._vehicle._label);
				el(x, "no", String.valueOf(f._stops));
				x.append("</RepItmNoOfStp>");
			}
			return x.append("</LstRepItmNoOfStp></DshNoOfStp>").toString();
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// POIs

	private boolean addPoi(Company c, Element request, long now) {
		Poi p = new Poi();
		p._id = _data.nextPoiId();
		Element type = children(request, "type").get(0);
		p._type = Integer.parseInt(text(type, "id"));
		p._lat = Double.parseDouble(text(request, "lt"));
		p._lon = Double.parseDouble(text(request, "ln"));
		p._name = text(request, "name");
		p._address = text(request, "addr");
		p._contactName = text(request, "cname");
		p._contactNumber = text(request, "cnum");
		p._note = text(request, "note");
		p._polygon = "";
		p._byClient = true;
		synchronized (c) {
			p._created = _data.nextPoiChange(now);
			p._changed = p._created;
			c._pois.add(p);
		}
		return true;
	}

	/**
	 * The POIs changed at or after st, each in its latest state: 2 deleted, 0 (10 when added by
	 * the app) created since st, else 1 edited. timestamp is the latest change returned.
	 */
	private static String poiDelta(Company c, long since) {
		StringBuilder pois = new StringBuilder();
		long latest = 0;
		synchronized (c) {
			for (Poi p : c._pois) {
				if (p._changed < since) {
					continue;
				}
				latest = Math.max(latest, p._changed);
				pois.append("<Poi>");
				el(pois, "action", p._deleted ? "2" : p._created >= since ? (p._byClient ? "10" : "0") : "1");
				el(pois, "id", String.valueOf(p._id));
				el(pois, "oid", "0");
				el(pois, "lt", String.valueOf(p._lat));
				el(pois, "ln", String.valueOf(p._lon));
				el(pois, "name", p._name);
				el(pois, "addr", p._address);
				el(pois, "cname", p._contactName);
				el(pois, "cnum", p._contactNumber);
				el(pois, "note", p._note);
				el(pois, "polygon", p._polygon);
				pois.append("<type>");
				el(pois, "id", String.valueOf(p._type));
				el(pois, "na", FleetData.POI_TYPE_NAMES.get(p._type));
				pois.append("</type></Poi>");
			}
		}
		StringBuilder x = new StringBuilder("<poichanges>");
		if (latest > 0) {
			el(x, "timestamp", xsd(latest));
		}
		return x.append("<pois>").append(pois).append("</pois></poichanges>").toString();
	}

	// ---------------------------------------------------------------------------------------
	// Helpers

	/** Base64 of HMAC-SHA1 of the text with the secret, as S3 query-string signing uses. */
	static String sign(String secret, String text) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static String sha1Hex(String text) throws Exception {
		return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		_random.nextBytes(bytes);
		return bytes;
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02x", b & 0xff));
		}
		return s.toString();
	}

	private static byte[] unhex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** True when the version ("AN-3.2.1" or "3.2.1") is older than the minimum. */
	static boolean isOlder(String version, String minimum) {
		String[] v = String.valueOf(version).replaceFirst("^[A-Za-z]+-", "").split("\\.");
		String[] m = minimum.split("\\.");
		for (int i = 0; i < Math.max(v.length, m.length); i++) {
			int a = i < v.length ? leadingNumber(v[i]) : 0;
			int b = i < m.length ? leadingNumber(m[i]) : 0;
			if (a != b) {
				return a < b;
			}
		}
		return false;
	}

	private static int leadingNumber(String s) {
		String digits = s.replaceFirst("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	static String xsd(long epochSecond) {
		return Instant.ofEpochSecond(epochSecond).atOffset(ZoneOffset.UTC).format(XSD);
	}

	static String ts14(long epochSecond) {
		return Instant.ofEpochSecond(epochSecond).atOffset(ZoneOffset.UTC).format(TS14);
	}

	private static long utc(String ts14) {
		return LocalDateTime.parse(ts14, TS14).toEpochSecond(ZoneOffset.UTC);
	}

	/** A yyyyMMddHHmmss time of the user's zone. */
	private static long local(String ts14, ZoneId zone) {
		return LocalDateTime.parse(ts14, TS14).atZone(zone).toEpochSecond();
	}

	/** Minutes as "H:MM". */
	private static String hours(long seconds) {
		long minutes = seconds / 60;
		return String.format(Locale.ROOT, "%d:%02d", minutes / 60, minutes % 60);
	}

	private static String decimal(double value, int places) {
		return String.format(Locale.ROOT, "%." + places + "f", value);
	}

	private static String primitive(String type, String value) {
		return "<" + type + " xmlns=\"" + SERIALIZATION_NS + "\">" + esc(value) + "</" + type + ">";
	}

	private static void el(StringBuilder x, String name, String value) {
		x.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	private static String esc(String value) {
		StringBuilder s = new StringBuilder();
		for (char ch : String.valueOf(value).toCharArray()) {
			switch (ch) {
			case '&': s.append("&amp;"); break;
			case '<': s.append("&lt;"); break;
			case '>': s.append("&gt;"); break;
			case '"': s.append("&quot;"); break;
			case '\'': s.append("&apos;"); break;
			default: s.append(ch);
			}
		}
		return s.toString();
	}

	/** The root element of an XML request body. */
	private static Element parse(byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		return doc.getDocumentElement();
	}

	/** The text of the element itself or of its first descendant with the local name, or null. */
	private static String text(Element parent, String localName) {
		if (localName.equals(parent.getLocalName())) {
			return parent.getTextContent();
		}
		NodeList list = parent.getElementsByTagNameNS("*", localName);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	/** The direct children with the local name. */
	private static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
