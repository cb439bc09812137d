// Stand-in for the valvadex agent (host): its configuration, read from Java system properties.
package valvadex.agent;

public class Configure {
	private static final Configure instance = new Configure();

	public static Configure getInstance() {
		return instance;
	}

	public boolean getBoolean(String key, boolean def) {
		String value = System.getProperty(key);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}
}
