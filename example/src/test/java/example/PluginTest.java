package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.r2dbc.spi.Connection;
import io.r2dbc.spi.R2dbcException;
import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;
import io.r2dbc.spi.Statement;
import reactor.core.publisher.Flux;
import reactor.util.context.Context;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;

/** Runs the driver as woven by the stand-in agent (surefire's -javaagent) against PostgreSQL. */
class PluginTest {
	static Connection conn;
	static long txid;

	@BeforeAll
	static void connect() {
		conn = Main.connect();
	}

	static TraceContext begin() {
		TraceContext ctx = new TraceContext();
		ctx.txid = ++txid;
		TraceContextManager.attach(ctx);
		return ctx;
	}

	static void run(String line, Object key) {
		Main.run(conn, line, Context.of("WTP-TXID", key)).blockLast();
	}

	static <T> T execute(Statement statement, long txid, BiFunction<Row, RowMetadata, T> f) {
		return Flux.from(statement.execute()).flatMap(result -> result.map(f)).contextWrite(Context.of("WTP-TXID", txid)).blockLast();
	}

	/** The profile's lines of a kind, once the driver's thread has run the plug-in's doFinally after the last signal. */
	static List<String> lines(TraceContext ctx, String kind) {
		LockSupport.parkNanos(50000000L);
		return ctx.profile.stream().filter(l -> l.startsWith(kind)).collect(Collectors.toList());
	}

	/** Runs body with the switch set, as the agent does on a configuration change, then puts it back. */
	static void with(String key, String value, Runnable body) {
		System.setProperty(key, value);
		ConfObserver.run();
		try {
			body.run();
		} finally {
			System.clearProperty(key);
			ConfObserver.run();
		}
	}

	@Test
	void statementIsRecordedInTheTransactionOfWtpTxid() {
		TraceContext byTxid = begin();
		run("SELECT $1::int, '$12', '$a';5", byTxid.txid);
		assertTrue(lines(byTxid, "SQL").get(0).matches("SQL \\[.+\\] SELECT \\?::int, '\\?', '\\$a' \\[5\\] \\d+ ms"), byTxid.profile.toString());

		TraceContext itself = new TraceContext();
		run("SELECT 2", itself);
		assertTrue(lines(itself, "SQL").get(0).contains("] SELECT 2 "), itself.profile.toString());

		Main.run(conn, "SELECT 3", Context.empty()).blockLast();
		assertEquals(1, lines(byTxid, "SQL").size());
		assertEquals(1, lines(itself, "SQL").size());
	}

	@Test
	void boundValuesBecomeParamsOfTheirStatementOnly() {
		TraceContext ctx = begin();
		Statement statement = conn.createStatement("SELECT $1::int, $2::text").bind(0, 7).bindNull(1, String.class);
		execute(statement, ctx.txid, (row, meta) -> row.get(0));
		execute(statement.bind(0, 8).bind(1, "a"), ctx.txid, (row, meta) -> row.get(0));
		assertTrue(lines(ctx, "SQL").get(0).contains(" [7,null] "), ctx.profile.toString());
		assertTrue(lines(ctx, "SQL").get(1).contains(" [8,a] "), ctx.profile.toString());

		run("SELECT 1 + 3;", ctx.txid); // a line ending with ';' binds nothing
		assertTrue(lines(ctx, "SQL").get(2).matches("SQL \\[.+\\] SELECT 1 \\+ 3 \\d+ ms"), ctx.profile.toString());
	}

	@Test
	void dbcIsTheConnectionsAndKnownAgainAfterReset() {
		String dbc = "[r2dbc:postgresql://" + Main.env("PGHOST", "localhost") + ":" + Main.env("PGPORT", "5432") + "/"
				+ Main.env("PGDATABASE", "postgres") + "]";
		TraceContext ctx = begin();
		run("SELECT 1 + 1", ctx.txid);
		DataTextAgent.reset();
		run("SELECT 1 + 2", ctx.txid);
		assertTrue(lines(ctx, "SQL").stream().allMatch(l -> l.startsWith("SQL " + dbc)), ctx.profile.toString());
	}

	@Test
	void fetchCountsRowsReadWithMap() {
		TraceContext ctx = begin();
		run("SELECT * FROM generate_series(1, 3)", ctx.txid);
		assertEquals("FETCH 3 rows", lines(ctx, "FETCH").get(0).substring(0, 12));

		// map called on a thread where the transaction is not attached: found through WTP-TXID
		Flux.from(conn.createStatement("SELECT * FROM generate_series(1, 4)").execute()).flatMap(result -> {
			TraceContextManager.detach();
			return result.map((row, meta) -> row.get(0));
		}).contextWrite(Context.of("WTP-TXID", ctx.txid)).blockLast();
		assertEquals("FETCH 4 rows", lines(ctx, "FETCH").get(1).substring(0, 12));

		with("trace_r2dbc_postgresql_fetch_enabled", "false", () -> run("SELECT 1 + 1", ctx.txid));
		assertEquals(2, lines(ctx, "FETCH").size());
	}

	@Test
	void errorsAreRecordedWithTheirSql() {
		TraceContext ctx = begin();
		assertThrows(R2dbcException.class, () -> run("UPDATE no_such_table SET a = 1", ctx.txid));
		assertThrows(R2dbcException.class, () -> run("SELECT a FROM no_such_table", ctx.txid));
		List<String> errors = lines(ctx, "ERROR");
		assertEquals("ERROR relation \"no_such_table\" does not exist : UPDATE no_such_table SET a = 1", errors.get(0));
		assertEquals("ERROR relation \"no_such_table\" does not exist : SELECT a FROM no_such_table", errors.get(1));
	}

	@Test
	void internalSqlIsSkippedWhileTheSwitchIsOn() {
		TraceContext ctx = begin();
		Runnable internal = () -> {
			run("SELECT 1", ctx.txid);
			run("SHOW server_version", ctx.txid);
			run("SELECT oid FROM pg_type LIMIT 1", ctx.txid);
		};
		internal.run();
		assertEquals(0, lines(ctx, "SQL").size());
		with("trace_r2dbc_postgresql_skip_internal_sql", "false", internal);
		assertEquals(3, lines(ctx, "SQL").size());
	}

	@Test
	void switchesTakeEffectOnConfigurationChange() {
		TraceContext ctx = begin();
		with("trace_r2dbc_postgresql_enabled", "false", () -> run("SELECT 1 + 1", ctx.txid));
		assertEquals(0, lines(ctx, "").size());
		with("trace_r2dbc_postgresql_sql_raw_enabled", "true", () -> run("SELECT $1::int;1", ctx.txid));
		assertTrue(lines(ctx, "SQL").get(0).contains("] SELECT $1::int [1] "), ctx.profile.toString());
	}

	@Test
	void transactionFollowsTheThreadTheDriverRunsOn() {
		TraceContext ctx = begin();
		assertEquals(true, execute(conn.createStatement("SELECT 1 + 1"), ctx.txid,
				(row, meta) -> ctx.thread == Thread.currentThread() && ctx.threadId == Thread.currentThread().getId()));
		assertNotEquals(Thread.currentThread(), ctx.thread);

		// the caller's transaction is not left on the driver's thread for a later, untraced, statement
		TraceContext caller = begin();
		run("SELECT 1 + 1", new TraceContext());
		assertEquals(false, Flux.from(conn.createStatement("SELECT 1 + 2").execute()).map(result -> TraceContextManager.getLocalContext() == caller).blockLast());
	}

	@Test
	void debugLogsEachStatement() {
		TraceContext ctx = begin();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			with("debug_r2dbc_postgresql_enabled", "true", () -> run("SELECT 1 + 1", ctx.txid));
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().matches("(?s).*\\[r2dbc-pg\\] ctx.txid=" + ctx.txid + " dbc=-?\\d+ thread=\\S+ sql=SELECT 1 \\+ 1\\s.*"), log.toString());
	}
}
