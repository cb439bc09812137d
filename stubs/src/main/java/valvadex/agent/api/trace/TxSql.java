// Stand-in for the valvadex agent (host): records SQL steps and fetches in a transaction's profile.
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;
import valvadex.util.HashUtil;

public class TxSql {
	public static SqlStepX sql(TraceContext ctx, int dbc, String sql, String param, int elapsed, Throwable error) {
		SqlStepX step = new SqlStepX();
		step.hash = HashUtil.hash(sql);
		step.dbc = dbc;
		DataTextAgent.sql(step.hash, sql);
		ctx.profile.add("SQL [" + DataTextAgent.text(dbc) + "] " + sql + (param != null ? " [" + param + "] " : " ") + elapsed + " ms");
		if (error != null) {
			ErrorArg arg = new ErrorArg();
			arg.exception = error;
			arg.message = error.getMessage();
			arg.setTraceCtx(ctx);
			arg.appendSql(step.hash);
			step.error = StatError.getInstance().addError(arg);
		}
		return step;
	}

	public static void fetch(TraceContext ctx, int dbc, int hash, int count, int ftime) {
		ctx.profile.add("FETCH " + count + " rows " + ftime + " ms : " + DataTextAgent.text(hash));
	}
}
