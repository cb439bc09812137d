// Stand-in for the valvadex agent (host): its log, on standard output.
package valvadex.agent;

public class Logger {
	public static void println(String id, String msg) {
		System.out.println("[" + id + "] " + msg);
	}

	public static void println(String id, Throwable t) {
		println(id, t.toString());
		t.printStackTrace(System.out);
	}
}
