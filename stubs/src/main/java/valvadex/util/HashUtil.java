// Stand-in for the valvadex agent (host): hash of a text.
package valvadex.util;

public class HashUtil {
	public static int hash(String text) {
		return text.hashCode();
	}
}
