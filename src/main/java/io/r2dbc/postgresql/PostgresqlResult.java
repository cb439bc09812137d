package io.r2dbc.postgresql;

import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Signal;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.r2dbc.postgresql_0_9_2.WeaveConf;

@Weaving
final class PostgresqlResult {

    public <T> Flux<T> map(BiFunction<Row, RowMetadata, ? extends T> f) {
        Flux<T> out = OriginMethod.call();
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            SqlStepX sqlStepX = null;
            if(ctx!=null) {
                sqlStepX = ctx.rs_async_sql;
                ctx.rs_async_sql = null;
            }

            if(sqlStepX!=null) {
                WeavedResultTraceState resultState = new WeavedResultTraceState();
                resultState.ctx = ctx;
                resultState.sqlStepX = sqlStepX;
                resultState.stime = System.nanoTime();
                return out.doOnNext(item -> {
                    resultState.count++;
                }).doOnError(thr -> {
                    resultState.error = thr;
                })
                        .doFinally(signal -> {
                            try {
                                WeavedSqlTraceState.updateThread(resultState.ctx);
                                if(resultState.error!=null) {
                                    ErrorArg arg = new ErrorArg();
                                    arg.exception = resultState.error;
                                    arg.message = resultState.error.getMessage();
                                    arg.setTraceCtx(resultState.ctx);
                                    arg.appendSql(resultState.sqlStepX.hash);
                                    resultState.sqlStepX.error = StatError.getInstance().addError(arg);
                                }
                                if (WeaveConf.trace_r2dbc_postgresql_fetch_enabled) {
                                    int ftime = (int) ((System.nanoTime()-resultState.stime)/1000000);
                                    TxSql.fetch(resultState.ctx, resultState.sqlStepX.dbc, resultState.sqlStepX.hash, resultState.count, ftime);
                                }
                            } catch (Throwable e) {
                            }
                        });
            } else {
                WeavedResultTraceState resultState = new WeavedResultTraceState();
                resultState.stime = System.nanoTime();
                return out.doOnEach(new Consumer<Signal<T>>() {
                            public void accept(Signal<T> signal) {
                                try {
                                    if (resultState.ctx != null) {
                                        return;
                                    }

                                    // WTP-TXID를 읽어서 ctx를 찾는다.
                                    Object val = signal.getContextView().getOrDefault("WTP-TXID", null);
                                    TraceContext rctx = null;
                                    if (val instanceof TraceContext) {
                                        rctx = (TraceContext) val;
                                    }else if (val instanceof Long) {
                                        rctx = TraceContextManager.getContext((Long) val);
                                    }
                                    if(rctx!=null) {
                                        resultState.ctx = rctx;
                                        resultState.sqlStepX = rctx.rs_async_sql;
                                        rctx.rs_async_sql = null;
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        })
                        .doOnNext(item -> {
                            resultState.count++;
                        }).doOnError(thr -> {
                            resultState.error = thr;
                        })
                        .doFinally(signal -> {
                            try {
                                if(resultState.ctx!=null && resultState.sqlStepX!=null) {
                                    WeavedSqlTraceState.updateThread(resultState.ctx);
                                    if (resultState.error != null) {
                                        ErrorArg arg = new ErrorArg();
                                        arg.exception = resultState.error;
                                        arg.message = resultState.error.getMessage();
                                        arg.setTraceCtx(resultState.ctx);
                                        arg.appendSql(resultState.sqlStepX.hash);
                                        resultState.sqlStepX.error = StatError.getInstance().addError(arg);
                                    }
                                    if (WeaveConf.trace_r2dbc_postgresql_fetch_enabled) {
                                        int ftime = (int) ((System.nanoTime() - resultState.stime) / 1000000);
                                        TxSql.fetch(resultState.ctx,
                                                resultState.sqlStepX.dbc,
                                                resultState.sqlStepX.hash,
                                                resultState.count,
                                                ftime);
                                    }
                                }
                            } catch (Throwable e) {
                            }
                        });
            }
        }catch (Throwable t) {
            if(WeaveConf.errorCount-- >= 0) {
                Logger.println("r2dbc-pg", t);
            }
        }
        return out;
    }

    public Mono<Long> getRowsUpdated() {
        Mono<Long> out = OriginMethod.call();

        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            SqlStepX sqlStepX = null;
            if(ctx!=null) {
                sqlStepX = ctx.rs_async_sql;
                ctx.rs_async_sql = null;
            }

            if(sqlStepX!=null) {
                WeavedResultTraceState resultState = new WeavedResultTraceState();
                resultState.ctx = ctx;
                resultState.sqlStepX = sqlStepX;

                return out
                        .doOnError(thr -> {
                            resultState.error = thr;
                        })
                        .doFinally(signal -> {
                            try {
                                WeavedSqlTraceState.updateThread(resultState.ctx);
                                if(resultState.error!=null) {
                                    ErrorArg arg = new ErrorArg();
                                    arg.exception = resultState.error;
                                    arg.message = resultState.error.getMessage();
                                    arg.setTraceCtx(resultState.ctx);
                                    arg.appendSql(resultState.sqlStepX.hash);
                                    resultState.sqlStepX.error = StatError.getInstance().addError(arg);
                                }
                            } catch (Throwable e) {
                            }
                        });
            }else {
                WeavedResultTraceState resultState = new WeavedResultTraceState();
                return out.doOnEach(new Consumer<Signal<Long>>() {
                    public void accept(Signal<Long> signal) {
                        try {
                            if (resultState.ctx != null) {
                                return;
                            }

                            // WTP-TXID를 읽어서 ctx를 찾는다.
                            Object val = signal.getContextView().getOrDefault("WTP-TXID", null);
                            TraceContext rctx = null;
                            if (val instanceof TraceContext) {
                                rctx = (TraceContext) val;
                            }else if (val instanceof Long) {
                                rctx = TraceContextManager.getContext((Long) val);
                            }
                            if(rctx!=null) {
                                resultState.ctx = rctx;
                                resultState.sqlStepX = rctx.rs_async_sql;
                                rctx.rs_async_sql = null;
                            }
                        } catch (Throwable e) {
                        }
                    }
                })
                        .doOnError(thr -> {
                            resultState.error = thr;
                        }).doFinally(signal -> {
                            try {
                                if (resultState.ctx != null && resultState.sqlStepX != null) {
                                    if (resultState.error != null) {
                                        ErrorArg arg = new ErrorArg();
                                        arg.exception = resultState.error;
                                        arg.message = resultState.error.getMessage();
                                        arg.setTraceCtx(resultState.ctx);
                                        arg.appendSql(resultState.sqlStepX.hash);
                                        resultState.sqlStepX.error = StatError.getInstance().addError(arg);
                                    }
                                }
                            } catch (Throwable e) {
                            }
                        });

            }
        }catch (Throwable t) {
            if(WeaveConf.errorCount-- >= 0) {
                Logger.println("r2dbc-pg", t);
            }
        }
        return out;
    }
}
