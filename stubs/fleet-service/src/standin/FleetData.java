/*
 * Stand-in for the company's fleet web service (and the data behind its S3 store): the fleet
 * data of stubs/fleet-service/data/fleet.txt, read once, with trips turned into timed positions.
 * Test code only; it is not part of the app.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Everything the stand-in serves. Times are epoch seconds; the file gives them as minutes before
 * _start, the moment the data is read. Positions later than the current time are never served,
 * so a trip that starts shortly before _start is seen driving while the tests run.
 */
final class FleetData {

	static final class User {
		String _login;
		String _password;
		int _region;
		Company _company;
		String _name;
		String _guid;
		boolean _readOnly;
		Map<String, Integer> _features = new LinkedHashMap<String, Integer>();
		String _message;
		String _c2dm;
	}

	static final class Company {
		String _id;
		Map<String, String> _props = new LinkedHashMap<String, String>();
		ZoneId _zone;
		List<Vehicle> _vehicles = new ArrayList<Vehicle>();
		List<Group> _groups = new ArrayList<Group>();
		/** Written while the service reads it (StandIns.raiseAlert). */
		List<Alert> _alerts = new CopyOnWriteArrayList<Alert>();
		List<Poi> _pois = new CopyOnWriteArrayList<Poi>();
		List<SummaryUser> _summaryUsers = new ArrayList<SummaryUser>();

		Vehicle vehicle(int id) {
			for (Vehicle v : _vehicles) {
				if (v._id == id) {
					return v;
				}
			}
			return null;
		}

		boolean usesMiles() {
			return "mph".equals(_props.get("sunit"));
		}
	}

	static final class Group {
		int _id;
		String _name;
		String _colour;
		List<Integer> _vehicleIds = new ArrayList<Integer>();
	}

	static final class Vehicle {
		int _id;
		String _label;
		String _driver;
		List<String> _ptos = new ArrayList<String>();
		List<Trip> _trips = new ArrayList<Trip>();

		/** The latest position at or before the time, or null. */
		Position positionAt(long time) {
			Position found = null;
			for (Trip t : _trips) {
				for (Position p : t._positions) {
					if (p._time <= time && (found == null || p._time >= found._time)) {
						found = p;
					}
				}
			}
			return found;
		}

		/** The latest shutdown position at or before the time, or null. */
		Position lastStopAt(long time) {
			Position found = null;
			for (Trip t : _trips) {
				Position last = t._positions.get(t._positions.size() - 1);
				if (last._time <= time && (found == null || last._time > found._time)) {
					found = last;
				}
			}
			return found;
		}
	}

	static final class Trip {
		Vehicle _vehicle;
		int _idleMinutes;
		/** All positions of the trip, also those later than now. */
		List<Position> _positions = new ArrayList<Position>();

		long start() {
			return _positions.get(0)._time;
		}

		/** The positions up to the time. */
		List<Position> seen(long now) {
			List<Position> seen = new ArrayList<Position>();
			for (Position p : _positions) {
				if (p._time <= now) {
					seen.add(p);
				}
			}
			return seen;
		}
	}

	static final class Position {
		long _time;
		double _lat;
		double _lon;
		float _speed;
		int _posted;
		int _direction;
		/** 18 startup, 1 position, 19 shutdown. */
		int _event;
		String _address;
		Vehicle _vehicle;
	}

	static final class Alert {
		int _id;
		Vehicle _vehicle;
		long _time;
		int _type;
		String _name;
		int _ruleId;
		int _poiId;
		int _duration;
		boolean _posted;
		String _description;
		boolean _confirmed;
		String _comment;
	}

	static final class Poi {
		int _id;
		int _type;
		String _name;
		double _lat;
		double _lon;
		String _address;
		String _contactName;
		String _contactNumber;
		String _note;
		String _polygon;
		long _created;
		long _changed;
		boolean _deleted;
		boolean _byClient;
	}

	static final class SummaryUser {
		String _id;
		String _name;
		String _type;
		List<Vehicle> _vehicles = new ArrayList<Vehicle>();
	}

	/** One point of a route. */
	static final class Waypoint {
		double _lat;
		double _lon;
		int _posted;
		String _address;
	}

	/** Names of the POI types, by type id. */
	static final Map<Integer, String> POI_TYPE_NAMES = new HashMap<Integer, String>();
	static {
		POI_TYPE_NAMES.put(6, "Depot");
		POI_TYPE_NAMES.put(8, "Filling Station");
		POI_TYPE_NAMES.put(12, "Residential");
		POI_TYPE_NAMES.put(13, "Barred Location");
		POI_TYPE_NAMES.put(14, "Client");
		POI_TYPE_NAMES.put(15, "Company");
		POI_TYPE_NAMES.put(16, "Restaurant");
		POI_TYPE_NAMES.put(17, "Location");
	}

	final long _start;
	final Map<String, String> _service = new LinkedHashMap<String, String>();
	final Map<String, User> _users = new LinkedHashMap<String, User>();
	final Map<String, Company> _companies = new LinkedHashMap<String, Company>();
	final Map<String, List<Waypoint>> _routes = new LinkedHashMap<String, List<Waypoint>>();
	/** Change time given to the last POI change, so each new change is later. */
	long _lastPoiChange;

	FleetData(Path file, long start) throws IOException {
		_start = start;
		Map<String, List<String>> sections = new LinkedHashMap<String, List<String>>();
		List<String> lines = null;
		for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				lines = new ArrayList<String>();
				sections.put(line.substring(1, line.length() - 1).trim(), lines);
			} else {
				lines.add(line);
			}
		}
		// Companies and routes first, the rest refers to them.
		for (Map.Entry<String, List<String>> s : sections.entrySet()) {
			String[] head = s.getKey().split("\\s+");
			if (head[0].equals("service")) {
				_service.putAll(keyValues(s.getValue()));
			} else if (head[0].equals("company")) {
				Company c = new Company();
				c._id = head[1];
				c._props.putAll(keyValues(s.getValue()));
				c._zone = ZoneId.of(c._props.get("nativetzname"));
				_companies.put(c._id, c);
			} else if (head[0].equals("route")) {
				List<Waypoint> route = new ArrayList<Waypoint>();
				for (String row : s.getValue()) {
					String[] f = fields(row);
					Waypoint w = new Waypoint();
					w._lat = Double.parseDouble(f[0]);
					w._lon = Double.parseDouble(f[1]);
					w._posted = Integer.parseInt(f[2]);
					w._address = f[3];
					route.add(w);
				}
				_routes.put(head[1], route);
			}
		}
		for (Map.Entry<String, List<String>> s : sections.entrySet()) {
			String[] head = s.getKey().split("\\s+");
			if (head[0].equals("user")) {
				readUser(head[1], keyValues(s.getValue()));
			} else if (head[0].equals("vehicles")) {
				readVehicles(_companies.get(head[1]), s.getValue());
			}
		}
		for (Map.Entry<String, List<String>> s : sections.entrySet()) {
			String[] head = s.getKey().split("\\s+");
			Company c = head.length > 1 ? _companies.get(head[1]) : null;
			if (head[0].equals("groups")) {
				readGroups(c, s.getValue());
			} else if (head[0].equals("trips")) {
				readTrips(c, s.getValue());
			} else if (head[0].equals("pois")) {
				readPois(c, s.getValue());
			} else if (head[0].equals("summary-users")) {
				readSummaryUsers(c, s.getValue());
			}
		}
		// Alerts last: they take their place from the trips.
		for (Map.Entry<String, List<String>> s : sections.entrySet()) {
			String[] head = s.getKey().split("\\s+");
			if (head[0].equals("alerts")) {
				readAlerts(_companies.get(head[1]), s.getValue());
			}
		}
	}

	long minutesAgo(String minutes) {
		return _start - Math.round(Double.parseDouble(minutes) * 60);
	}

	private static Map<String, String> keyValues(List<String> lines) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String line : lines) {
			int eq = line.indexOf('=');
			map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return map;
	}

	private static String[] fields(String row) {
		String[] f = row.split("\\|", -1);
		for (int i = 0; i < f.length; i++) {
			f[i] = f[i].trim();
		}
		return f;
	}

	/** The "|" separated fields of a row whose last field may itself hold "|" (POI polygons). */
	private static String[] poiFields(String row) {
		String[] all = fields(row);
		// id..note are the first 9 fields, created, changed, deleted the last 3; the polygon is
		// everything between them.
		String[] f = new String[13];
		System.arraycopy(all, 0, f, 0, 9);
		f[9] = String.join("|", Arrays.copyOfRange(all, 9, all.length - 3));
		System.arraycopy(all, all.length - 3, f, 10, 3);
		return f;
	}

	private void readUser(String login, Map<String, String> kv) {
		User u = new User();
		u._login = login;
		u._password = kv.get("password");
		u._region = Integer.parseInt(kv.get("region"));
		u._company = _companies.get(kv.get("company"));
		u._name = kv.get("name");
		u._guid = kv.get("guid");
		u._readOnly = "yes".equals(kv.get("readonly"));
		if (!"none".equals(kv.get("features"))) {
			for (String pair : kv.get("features").split("\\s+")) {
				String[] p = pair.split("=");
				u._features.put(p[0], Integer.valueOf(p[1]));
			}
		}
		u._message = "none".equals(kv.get("message")) ? null : kv.get("message");
		u._c2dm = "none".equals(kv.get("c2dm")) ? null : kv.get("c2dm");
		_users.put(login, u);
	}

	private void readVehicles(Company c, List<String> rows) {
		for (String row : rows) {
			String[] f = fields(row);
			String[] ids = f[0].split("-");
			int last = Integer.parseInt(ids[ids.length - 1]);
			for (int id = Integer.parseInt(ids[0]); id <= last; id++) {
				Vehicle v = new Vehicle();
				v._id = id;
				v._label = ids.length > 1 ? f[1] + " " + id : f[1];
				v._driver = f[2];
				if (f.length > 3 && !f[3].isEmpty()) {
					for (String pto : f[3].split(",")) {
						v._ptos.add(pto.trim());
					}
				}
				c._vehicles.add(v);
			}
		}
	}

	private void readGroups(Company c, List<String> rows) {
		for (String row : rows) {
			String[] f = fields(row);
			Group g = new Group();
			g._id = Integer.parseInt(f[0]);
			g._name = f[1];
			g._colour = f[2];
			for (String id : f[3].split("\\s+")) {
				g._vehicleIds.add(Integer.valueOf(id));
			}
			c._groups.add(g);
		}
	}

	/**
	 * A trip starts with a startup at the first point, idles there, then drives from point to
	 * point at posted x pace and ends with a shutdown at the last point.
	 */
	private void readTrips(Company c, List<String> rows) {
		for (String row : rows) {
			String[] f = fields(row);
			Vehicle v = c.vehicle(Integer.parseInt(f[0]));
			List<Waypoint> route = new ArrayList<Waypoint>(_routes.get(f[2]));
			if (f[3].equals("back")) {
				java.util.Collections.reverse(route);
			}
			double pace = Double.parseDouble(f[4]);
			Trip t = new Trip();
			t._vehicle = v;
			t._idleMinutes = Integer.parseInt(f[5]);
			long time = minutesAgo(f[1]);
			t._positions.add(position(v, route.get(0), time, 0, 18, route.get(1)));
			time += t._idleMinutes * 60L;
			if (t._idleMinutes > 0) {
				t._positions.add(position(v, route.get(0), time, 0, 1, route.get(1)));
			}
			for (int i = 1; i < route.size(); i++) {
				Waypoint from = route.get(i - 1);
				Waypoint to = route.get(i);
				double kmh = Math.max(from._posted * pace, 10);
				time += Math.max(1, Math.round(km(from._lat, from._lon, to._lat, to._lon) / kmh * 3600));
				boolean last = i == route.size() - 1;
				Position p = position(v, to, time, last ? 0 : (float) (to._posted * pace), last ? 19 : 1, null);
				p._direction = bearing(from._lat, from._lon, to._lat, to._lon);
				t._positions.add(p);
			}
			v._trips.add(t);
		}
		for (Vehicle v : c._vehicles) {
			v._trips.sort((a, b) -> Long.compare(a.start(), b.start()));
		}
	}

	private static Position position(Vehicle v, Waypoint w, long time, float speed, int event, Waypoint next) {
		Position p = new Position();
		p._vehicle = v;
		p._time = time;
		p._lat = w._lat;
		p._lon = w._lon;
		p._speed = speed;
		p._posted = w._posted;
		p._event = event;
		p._address = w._address;
		if (next != null) {
			p._direction = bearing(w._lat, w._lon, next._lat, next._lon);
		}
		return p;
	}

	private void readAlerts(Company c, List<String> rows) {
		for (String row : rows) {
			String[] f = fields(row);
			Alert a = new Alert();
			a._id = Integer.parseInt(f[0]);
			a._vehicle = c.vehicle(Integer.parseInt(f[1]));
			a._time = minutesAgo(f[2]);
			a._type = Integer.parseInt(f[3]);
			a._name = f[4];
			a._ruleId = Integer.parseInt(f[5]);
			a._poiId = Integer.parseInt(f[6]);
			a._duration = Integer.parseInt(f[7]);
			a._posted = "yes".equals(f[8]);
			a._description = f[9];
			a._confirmed = !f[10].equals("-");
			a._comment = a._confirmed ? f[10] : null;
			c._alerts.add(a);
		}
	}

	private void readPois(Company c, List<String> rows) {
		for (String row : rows) {
			String[] f = poiFields(row);
			Poi p = new Poi();
			p._id = Integer.parseInt(f[0]);
			p._type = Integer.parseInt(f[1]);
			p._name = f[2];
			p._lat = Double.parseDouble(f[3]);
			p._lon = Double.parseDouble(f[4]);
			p._address = f[5];
			p._contactName = f[6];
			p._contactNumber = f[7];
			p._note = f[8];
			p._polygon = f[9];
			p._created = minutesAgo(f[10]);
			p._changed = minutesAgo(f[11]);
			p._deleted = "yes".equals(f[12]);
			_lastPoiChange = Math.max(_lastPoiChange, p._changed);
			c._pois.add(p);
		}
	}

	private void readSummaryUsers(Company c, List<String> rows) {
		for (String row : rows) {
			String[] f = fields(row);
			SummaryUser s = new SummaryUser();
			s._id = f[0];
			s._name = f[1];
			s._type = f[2];
			if (f[3].equals("all")) {
				s._vehicles.addAll(c._vehicles);
			} else {
				for (String id : f[3].split("\\s+")) {
					s._vehicles.add(c.vehicle(Integer.parseInt(id)));
				}
			}
			c._summaryUsers.add(s);
		}
	}

	/** The time a POI changed now gets: whole seconds, later than every earlier change. */
	synchronized long nextPoiChange(long now) {
		_lastPoiChange = Math.max(now, _lastPoiChange + 1);
		return _lastPoiChange;
	}

	/** The POI ids are unique over all companies. */
	synchronized int nextPoiId() {
		int max = 0;
		for (Company c : _companies.values()) {
			for (Poi p : c._pois) {
				max = Math.max(max, p._id);
			}
		}
		return max + 1;
	}

	/** Great-circle distance in km. */
	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Compass bearing in whole degrees 0..359. */
	static int bearing(double lat1, double lon1, double lat2, double lon2) {
		double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
		double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
				- Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
		return (int) ((Math.round(Math.toDegrees(Math.atan2(y, x))) + 360) % 360);
	}

	/** N NE E SE S SW W NW for a bearing. */
	static String heading(int degrees) {
		String[] names = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
		return names[(int) Math.round(degrees / 45.0) % 8];
	}

	/** The POI nearest to the point within 1 km that is not deleted, or null. */
	static Poi nearestPoi(Company c, double lat, double lon) {
		Poi best = null;
		double bestKm = 1.0;
		for (Poi p : c._pois) {
			double d = km(lat, lon, p._lat, p._lon);
			if (!p._deleted && d <= bestKm) {
				best = p;
				bestKm = d;
			}
		}
		return best;
	}

	/** The posted speed of the route point nearest to a place, as a road speed database would. */
	int postedSpeedNear(double lat, double lon) {
		Waypoint best = null;
		double bestKm = Double.MAX_VALUE;
		for (List<Waypoint> route : _routes.values()) {
			for (Waypoint w : route) {
				double d = km(lat, lon, w._lat, w._lon);
				if (d < bestKm) {
					best = w;
					bestKm = d;
				}
			}
		}
		return best._posted;
	}
}
