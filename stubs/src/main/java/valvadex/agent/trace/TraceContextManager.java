// Stand-in for the valvadex agent (host): the transaction of each thread, and each by its txid.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
	private static final Map<Long, TraceContext> contexts = new ConcurrentHashMap<Long, TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static TraceContext getContext(long txid) {
		return contexts.get(txid);
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
		contexts.put(ctx.txid, ctx);
	}

	public static void detach() {
		local.remove();
	}
}
