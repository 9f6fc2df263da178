/*
 * Stand-ins for the outside services of the app: the company's fleet web service
 * (http://127.0.0.1:8085/uk and /us) and Amazon S3 (https://s3.amazonaws.com on 127.0.0.1:443).
 * Test code only; it is not part of the app.
 */
package standin;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.FleetData.Company;

/**
 * Starts both stand-ins in this JVM; files are read from stubs/fleet-service under the working
 * directory (the repository root, as under Maven). The JVM that runs the app reaches the S3
 * stand-in only through its settings:
 * <pre>
 * -Djdk.net.hosts.file=stubs/fleet-service/hosts
 * -Djavax.net.ssl.trustStore=stubs/fleet-service/s3-truststore.p12 -Djavax.net.ssl.trustStorePassword=standin
 * </pre>
 * Binding port 443 needs root.
 * <p>
 * Robolectric loads test classes once per sandbox class loader, so this class may exist several
 * times in one JVM. The running stand-ins are therefore registered with the platform MBean
 * server, which every copy of the class reaches, and the hooks go through it.
 */
public final class StandIns {

	/** What the hooks reach; JDK types only, so every copy of this class can use it. */
	public interface Control {
		List<String> pushIds();

		Map<String, byte[]> uploads();

		void minClientVersion(String version);

		void endSessions();

		void clockAhead(String minutes);
		String raiseAlert(String vehicle, String type, String name);

		void halt();
	}

	public static final int SERVICE_PORT = 8085;
	public static final int S3_PORT = 443;
	static final Path HOME = Paths.get("stubs", "fleet-service");
	static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
	private static final String NAME = "standin:type=StandIns";

	private StandIns() {
	}

	/** Starts the fleet service and the S3 stand-in, unless they run already. */
	public static void start() {
		MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
		synchronized (beans) {
			try {
				if (beans.isRegistered(new ObjectName(NAME))) {
					return;
				}
				long now = Instant.now().getEpochSecond();
				FleetData data = new FleetData(HOME.resolve("data").resolve("fleet.txt"), now);
				Map<String, Object> sessions = new ConcurrentHashMap<String, Object>();
				List<String> pushIds = new CopyOnWriteArrayList<String>();
				AtomicReference<String> minClientVersion = new AtomicReference<String>(data._service.get("min_client_version"));
				AtomicLong clockAhead = new AtomicLong();
				Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
				Map<String, byte[]> uploads = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

				// One POI database per company, holding the POIs changed before it was built.
				long built = data.minutesAgo(data._service.get("poi_db_built"));
				Map<String, String> poiDbKeys = new ConcurrentHashMap<String, String>();
				for (Company c : data._companies.values()) {
					String key = "poi_" + c._id + "_" + FleetService.ts14(built) + ".db";
					objects.put(data._service.get("poi_db_bucket") + "/" + key, S3StandIn.poiDatabase(c, built));
					poiDbKeys.put(c._id, key);
				}

				ExecutorService threads = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "standin");
					t.setDaemon(true);
					return t;
				});
				HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", SERVICE_PORT), 0);
				service.createContext("/", new FleetService(data, sessions, pushIds, minClientVersion, poiDbKeys, clockAhead));
				service.setExecutor(threads);
				HttpsServer s3 = HttpsServer.create(new InetSocketAddress("127.0.0.1", S3_PORT), 0);
				s3.setHttpsConfigurator(new HttpsConfigurator(S3StandIn.sslContext(HOME.resolve("s3-keystore.p12"), KEY_STORE_PASSWORD)));
				s3.createContext("/", new S3StandIn(data, objects, uploads, new File("target", "standin-s3")));
				s3.setExecutor(threads);
				service.start();
				s3.start();

				Control control = new Control() {
					public List<String> pushIds() {
						return new ArrayList<String>(pushIds);
					}

					public Map<String, byte[]> uploads() {
						synchronized (uploads) {
							return new LinkedHashMap<String, byte[]>(uploads);
						}
					}

					public void minClientVersion(String version) {
						minClientVersion.set(version);
					}

					public void endSessions() {
						sessions.clear();
					}

					public void clockAhead(String minutes) {
						clockAhead.set(Long.parseLong(minutes) * 60);
					}

					public String raiseAlert(String vehicle, String type, String name) {
						for (Company c : data._companies.values()) {
							FleetData.Vehicle v = c.vehicle(Integer.parseInt(vehicle));
							if (v != null) {
								FleetData.Alert a = new FleetData.Alert();
								for (FleetData.Alert other : c._alerts) {
									a._id = Math.max(a._id, other._id);
								}
								a._id++;
								a._vehicle = v;
								a._time = Instant.now().getEpochSecond();
								a._type = Integer.parseInt(type);
								a._name = name;
								a._description = name;
								c._alerts.add(a);
								return String.valueOf(a._id);
							}
						}
						throw new IllegalArgumentException("no vehicle " + vehicle);
					}

					public void halt() {
						service.stop(0);
						s3.stop(0);
						threads.shutdownNow();
					}
				};
				beans.registerMBean(new StandardMBean(control, Control.class), new ObjectName(NAME));
			} catch (Exception e) {
				throw new IllegalStateException("stand-ins did not start", e);
			}
		}
	}

	/** Stops both stand-ins; a later start() begins again from the data file. */
	public static void stop() {
		MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
		synchronized (beans) {
			try {
				if (beans.isRegistered(new ObjectName(NAME))) {
					call("halt");
					beans.unregisterMBean(new ObjectName(NAME));
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The C2DM registration ids the app registered through /pushregand, oldest first. */
	@SuppressWarnings("unchecked")
	public static List<String> registeredPushIds() {
		return (List<String>) call("pushIds");
	}

	/** The objects the app put to S3, by "bucket/key", oldest first. */
	@SuppressWarnings("unchecked")
	public static Map<String, byte[]> uploadedObjects() {
		return (Map<String, byte[]>) call("uploads");
	}

	/**
	 * Logins with an older clver get UPGRADE, secured calls with an older vn FM-AUTH: UPGRADE.
	 * The data file sets 3.0.0.
	 */
	public static void setMinClientVersion(String version) {
		call("minClientVersion", version);
	}

	/** Ends every session, so the next secured call gets FM-AUTH: FAIL. */
	public static void endAllSessions() {
		call("endSessions");
	}

	/**
	 * The secured calls answer as if it were that many minutes later: vehicles have driven on,
	 * reports and alerts cover the later time. The next start begins at 0 again.
	 */
	public static void setClockAhead(int minutes) {
		call("clockAhead", String.valueOf(minutes));
	}

	/** Raises an unconfirmed alert of the vehicle now, as the service does when a rule fires; returns its id. */
	public static int raiseAlert(int vehicle, int type, String name) {
		return Integer.parseInt((String) call("raiseAlert", String.valueOf(vehicle), String.valueOf(type), name));
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("fleet service on http://127.0.0.1:" + SERVICE_PORT + "/uk and /us, S3 on https://s3.amazonaws.com:" + S3_PORT);
		Thread.currentThread().join();
	}

	private static Object call(String operation, String... args) {
		String[] signature = new String[args.length];
		java.util.Arrays.fill(signature, String.class.getName());
		try {
			return ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(NAME), operation, args, signature);
		} catch (Exception e) {
			throw new IllegalStateException("stand-ins are not started", e);
		}
	}
}
