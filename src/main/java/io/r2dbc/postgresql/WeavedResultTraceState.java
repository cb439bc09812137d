package io.r2dbc.postgresql;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

public class WeavedResultTraceState {
    public TraceContext ctx;
    public SqlStepX sqlStepX;
    public Throwable error;
    public int count;
    public long stime;
}
