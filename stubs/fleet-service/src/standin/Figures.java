/*
 * Stand-in for the company's fleet web service: the figures of its dashboards, scorecards and
 * reports, summed from the stand-in's trips. Test code only; it is not part of the app.
 */
package standin;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import standin.FleetData.Company;
import standin.FleetData.Position;
import standin.FleetData.Trip;
import standin.FleetData.Vehicle;

/** What one vehicle did within a window. */
final class Figures {

	private static final double MPH = 1.609344;

	final Vehicle _vehicle;
	double _km;
	long _driveSec;
	long _idleSec;
	long _engineSec;
	long _standSec;
	int _stops;
	float _maxSpeed;
	/** Positions above the three high-speed bands. */
	final int[] _high = new int[3];
	/** Positions above the posted speed by the three severity bands. */
	final int[] _over = new int[3];

	private Figures(Vehicle vehicle) {
		_vehicle = vehicle;
	}

	int highTotal() {
		return _high[0] + _high[1] + _high[2];
	}

	int violations() {
		return _over[0] + _over[1] + _over[2];
	}

	double averageSpeed() {
		return _driveSec > 0 ? _km / (_driveSec / 3600.0) : 0;
	}

	/**
	 * Sums the positions of the vehicle seen at now that lie in [from, to]; with weekends false,
	 * positions on a Saturday or Sunday of the company's zone are left out. A leg between two
	 * such positions counts as idling when the vehicle did not move, otherwise as driving.
	 */
	static Figures of(Company c, Vehicle v, long from, long to, boolean weekends, long now) {
		Figures f = new Figures(v);
		double[] high = c.usesMiles()
				? ("1".equals(c._props.get("spdTH")) ? new double[] { 70 * MPH, 80 * MPH, 90 * MPH } : new double[] { 50 * MPH, 60 * MPH, 70 * MPH })
				: ("1".equals(c._props.get("spdTH")) ? new double[] { 110, 130, 145 } : new double[] { 80, 95, 110 });
		double[] over = c.usesMiles() ? new double[] { 5 * MPH, 15 * MPH } : new double[] { 10, 25 };
		Position lastStop = null;
		for (Trip t : v._trips) {
			Position previous = null;
			for (Position p : t.seen(now)) {
				if (!counts(c._zone, p._time, from, to, weekends)) {
					previous = null;
					continue;
				}
				if (previous == null && p._event == 18 && lastStop != null) {
					f._standSec += p._time - lastStop._time;
				}
				if (previous != null) {
					f.leg(previous, p);
				}
				if (p._event == 19) {
					f._stops++;
					lastStop = p;
				}
				f._maxSpeed = Math.max(f._maxSpeed, p._speed);
				for (int i = 2; i >= 0; i--) {
					if (p._speed > high[i]) {
						f._high[i]++;
						break;
					}
				}
				double by = p._speed - p._posted;
				if (p._event == 1 && by > 0) {
					f._over[by <= over[0] ? 0 : by <= over[1] ? 1 : 2]++;
				}
				previous = p;
			}
			if (previous == null || previous._event != 19) {
				lastStop = null;
			}
		}
		return f;
	}

	static boolean counts(ZoneId zone, long time, long from, long to, boolean weekends) {
		if (time < from || time > to) {
			return false;
		}
		DayOfWeek day = Instant.ofEpochSecond(time).atZone(zone).getDayOfWeek();
		return weekends || (day != DayOfWeek.SATURDAY && day != DayOfWeek.SUNDAY);
	}

	static List<Figures> fleet(Company c, long from, long to, boolean weekends, long now) {
		List<Figures> all = new ArrayList<Figures>();
		for (Vehicle v : c._vehicles) {
			all.add(of(c, v, from, to, weekends, now));
		}
		return all;
	}

	/** The journey figures of one trip as seen at now: the whole trip, no window. */
	static Figures ofTrip(Trip t, long now) {
		Figures f = new Figures(t._vehicle);
		Position previous = null;
		for (Position p : t.seen(now)) {
			if (previous != null) {
				f.leg(previous, p);
			}
			previous = p;
		}
		return f;
	}

	/** A leg between two positions of a trip: idling when the vehicle did not move, else driving. */
	private void leg(Position from, Position to) {
		double km = FleetData.km(from._lat, from._lon, to._lat, to._lon);
		_engineSec += to._time - from._time;
		if (km < 0.001) {
			_idleSec += to._time - from._time;
		} else {
			_driveSec += to._time - from._time;
			_km += km;
		}
	}
}
