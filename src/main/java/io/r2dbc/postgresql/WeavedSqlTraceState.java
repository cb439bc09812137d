package io.r2dbc.postgresql;

import valvadex.agent.trace.TraceContext;

public class WeavedSqlTraceState {
	public TraceContext ctx;
	public TraceContext previous;
	public ConnectionResources resources;
	public int dbc;
	public Throwable error;
	public boolean emitted;
	public long nanoStart;

	public static void updateThread(TraceContext ctx) {
		Thread current = Thread.currentThread();
		if (ctx.threadId != current.getId()) {
			ctx.thread = current;
			ctx.threadId = current.getId();
		}
	}
}
