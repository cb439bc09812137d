package io.r2dbc.postgresql;

import io.r2dbc.postgresql.client.Client;
import io.r2dbc.postgresql.client.WeaveClientAccess;

import java.util.function.Consumer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Signal;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.r2dbc.postgresql_0_9_2.WeaveConf;

@Weaving
final class PostgresqlStatement {
	ConnectionResources resources;
	ParsedSql parsedSql;
	StringBuilder _params_;

	public PostgresqlStatement bind(int index, Object value) {
		// collect bound values into _params_
		try {
			if (WeaveConf.trace_r2dbc_postgresql_enabled) {
				if (_params_ == null) {
					_params_ = new StringBuilder();
				}
				if (_params_.length() > 0) {
					_params_.append(',');
				}
				_params_.append(value);
			}
		} catch (Throwable e) {
		}
		return OriginMethod.call();
	}

	public PostgresqlStatement bindNull(int index, Class type) {
		try {
			if (WeaveConf.trace_r2dbc_postgresql_enabled) {
				if (_params_ == null) {
					_params_ = new StringBuilder();
				}
				if (_params_.length() > 0) {
					_params_.append(',');
				}
				_params_.append("null");
			}
		} catch (Throwable e) {
		}
		return OriginMethod.call();
	}

	public Flux<io.r2dbc.postgresql.api.PostgresqlResult> execute() {
		final long nanoStart = System.nanoTime();
		Flux<io.r2dbc.postgresql.api.PostgresqlResult> out = OriginMethod.call();

		try {
			final WeavedSqlTraceState sqlState = new WeavedSqlTraceState();
			sqlState.nanoStart = nanoStart;
			sqlState.resources = this.resources;
			if (!WeaveConf.trace_r2dbc_postgresql_enabled) {
				return out;
			}
			String rawSql = parsedSql.getSql();

			if (WeaveConf.trace_r2dbc_postgresql_skip_internal_sql) {

				if (checkInternalSql(rawSql)) {
					// skip Internal Sql;
					_params_ = null;
					return out;
				}
			}
			final String normalizedSql = WeaveConf.trace_r2dbc_postgresql_sql_raw_enabled ? rawSql
					: normalizeParams(rawSql);
			final String param = _params_ != null ? _params_.toString() : null;
			_params_ = null;

			return out
				.doOnEach(new Consumer<Signal<io.r2dbc.postgresql.api.PostgresqlResult>>() {
					public void accept(Signal<io.r2dbc.postgresql.api.PostgresqlResult> signal) {
						try {
							if (sqlState.ctx != null) {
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
							if (rctx != null) {
								sqlState.ctx = rctx;
								if(sqlState.resources!=null) {
									// dbc
									Client client = sqlState.resources.getClient();
									String db = null;
									try {
										db = sqlState.resources.getConfiguration().getDatabase();
									}catch(Throwable t) {}
									sqlState.dbc = WeaveClientAccess.getDBC(client, db);
								}

								sqlState.previous = TraceContextManager.getLocalContext();
								TraceContextManager.attach(rctx);
								WeavedSqlTraceState.updateThread(rctx);
								if (WeaveConf.debug_r2dbc_postgresql_enabled) {
									Logger.println("r2dbc-pg", new StringBuilder()
									.append("ctx.txid=").append(rctx.txid)
									.append(" dbc=").append(sqlState.dbc)
									.append(" thread=").append(Thread.currentThread().getName())
									.append(" sql=").append(rawSql).toString());
								}
							}else{
								if (WeaveConf.debug_r2dbc_postgresql_enabled) {
									Logger.println("r2dbc-pg", new StringBuilder()
									.append("ctx=null thread=").append(Thread.currentThread().getName())
									.append(" sql=").append(rawSql).toString());
								}
							}
						} catch (Throwable e) {
						}
					}
				})
				.doOnNext(result -> {
					try {

						if (sqlState.ctx != null) {
							WeavedSqlTraceState.updateThread(sqlState.ctx);
							sqlState.emitted = true;
							int elapsed = (int) ((System.nanoTime() - sqlState.nanoStart) / 1000000L);
							SqlStepX step = TxSql.sql(sqlState.ctx, sqlState.dbc, normalizedSql, param, elapsed, null);
							sqlState.ctx.rs_async_sql = step;
							
						}
					} catch (Throwable e1) {
						// ignore
					}
				}).doOnError(thr -> {
					sqlState.error = thr;
				}).doFinally((signalType) -> {
					try {
						if (sqlState.ctx != null) {
							if (!sqlState.emitted) {

								WeavedSqlTraceState.updateThread(sqlState.ctx);
								int elapsed = (int) ((System.nanoTime() - sqlState.nanoStart) / 1000000L);
								TxSql.sql(sqlState.ctx, sqlState.dbc, normalizedSql, param,
										elapsed, sqlState.error);

								sqlState.ctx.rs_async_sql = null;
							}
						}

						if (sqlState.ctx != null) {
							if (sqlState.previous != null) {
								TraceContextManager.attach(sqlState.previous);
								WeavedSqlTraceState.updateThread(sqlState.previous);
							} else {
								TraceContextManager.detach();
							}
						}
					} catch (Throwable e2) {
					}
				});
		} catch (Throwable t) {
			if (WeaveConf.errorCount-- >= 0) {
				Logger.println("r2dbc-pg", t);
			}
		}

		return out;
	}

	private static boolean checkInternalSql(String sql) {
		if(sql==null){
			return true;
		}
		if("SELECT 1".equals(sql)) {
			return true;
		}

		if (sql.startsWith("SHOW ")) {
			return true;
		}

		if (sql.startsWith("SELECT oid")) {
			return true;
		}
		return false;
	}

	private static String normalizeParams(String sql) {
		if (sql == null)
			return null;

		int idx = sql.indexOf('$');

		if (idx < 0) {
			return sql;
		}
		StringBuilder sb = new StringBuilder(sql.length());

		for (int i = 0, len = sql.length(); i < len; i++) {
			char ch = sql.charAt(i);
			if (ch == '$' && i + 1 < len && sql.charAt(i + 1) >= '1' && sql.charAt(i + 1) <= '9') {
				sb.append('?');
				i++;
				while (i + 1 < len && sql.charAt(i + 1) >= '0' && sql.charAt(i + 1) <= '9')
					i++;
			}else{
				sb.append(ch);
			}
		}
		return sb.toString(); 
	}
}
