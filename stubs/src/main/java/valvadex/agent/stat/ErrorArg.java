// Stand-in for the valvadex agent (host): an error to record, with its transaction and SQL.
package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

public class ErrorArg {
	public Throwable exception;
	public String message;
	TraceContext ctx;
	int sql;

	public void setTraceCtx(TraceContext ctx) {
		this.ctx = ctx;
	}

	public void appendSql(int hash) {
		this.sql = hash;
	}
}
