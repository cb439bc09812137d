// Stand-in for the valvadex agent (host): one traced transaction and its profile.
package valvadex.agent.trace;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.SqlStepX;

public class TraceContext {
	public long txid;
	public Thread thread;
	public long threadId;
	public SqlStepX rs_async_sql;
	public final List<String> profile = Collections.synchronizedList(new ArrayList<String>());
}
