// Stand-in for the valvadex agent (host): the weaver replaces each call() with a call of the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static <T> T call() {
		throw new IllegalStateException("not woven");
	}
}
