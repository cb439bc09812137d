// Stand-in for the valvadex agent (host): an int map that drops its oldest entry past max.
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class IntIntLinkedMap {
	private int max = Integer.MAX_VALUE;
	private final Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, Integer> eldest) {
			return size() > max;
		}
	};

	public IntIntLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized int get(int key) {
		Integer value = map.get(key);
		return value != null ? value : 0;
	}

	public synchronized void put(int key, int value) {
		map.put(key, value);
	}

	public synchronized void clear() {
		map.clear();
	}
}
