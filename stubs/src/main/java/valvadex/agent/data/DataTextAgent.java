// Stand-in for the valvadex agent (host): the texts behind hashes (DBCs and SQL), and the resets run when the agent reconnects.
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent {
	public static final Map<String, Runnable> resets = new ConcurrentHashMap<String, Runnable>();
	private static final Map<Integer, String> texts = new ConcurrentHashMap<Integer, String>();

	public static void dbc(int hash, String text) {
		texts.put(hash, text);
	}

	public static void sql(int hash, String text) {
		texts.put(hash, text);
	}

	public static String text(int hash) {
		String text = texts.get(hash);
		return text != null ? text : "#" + hash;
	}

	/** What the agent does when it reconnects: the texts are sent again. */
	public static void reset() {
		texts.clear();
		for (Runnable reset : resets.values()) {
			reset.run();
		}
	}
}
