// Stand-in for the valvadex agent (host): observers run when the configuration changes.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
	private static final Map<String, Runnable> observers = new ConcurrentHashMap<String, Runnable>();

	public static void add(String name, Runnable observer) {
		observers.put(name, observer);
	}

	/** What the agent does when its configuration changes. */
	public static void run() {
		for (Runnable observer : observers.values()) {
			observer.run();
		}
	}
}
