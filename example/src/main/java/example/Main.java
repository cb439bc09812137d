package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import io.r2dbc.postgresql.PostgresqlConnectionConfiguration;
import io.r2dbc.postgresql.PostgresqlConnectionFactory;
import io.r2dbc.spi.Connection;
import io.r2dbc.spi.Row;
import io.r2dbc.spi.RowMetadata;
import io.r2dbc.spi.Statement;
import reactor.core.publisher.Flux;
import reactor.util.context.Context;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Does the host's part: begins a traced transaction and runs the statements read from standard input,
 * one a line, with the values after the first ';' bound to $1, $2, ...; then prints the transaction's profile.
 */
public class Main {
	public static void main(String[] args) throws Exception {
		TraceContext ctx = new TraceContext();
		ctx.txid = System.currentTimeMillis();
		TraceContextManager.attach(ctx);
		Connection conn = connect();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty()) {
				continue;
			}
			try {
				run(conn, line, Context.of("WTP-TXID", ctx.txid)).doOnNext(System.out::println).blockLast();
			} catch (Exception e) {
				System.out.println("error: " + e.getMessage());
			}
		}
		Flux.from(conn.close()).blockLast();
		System.out.println("profile of txid " + ctx.txid + ":");
		for (String line : ctx.profile) {
			System.out.println("  " + line);
		}
	}

	public static Connection connect() {
		return new PostgresqlConnectionFactory(PostgresqlConnectionConfiguration.builder()
				.host(env("PGHOST", "localhost")).port(Integer.parseInt(env("PGPORT", "5432")))
				.username(env("PGUSER", "postgres")).password(env("PGPASSWORD", "postgres"))
				.database(env("PGDATABASE", "postgres")).build()).create().block();
	}

	public static String env(String name, String def) {
		return System.getenv().getOrDefault(name, def);
	}

	/** Runs one line: a SELECT gives its rows, any other statement its count. */
	public static Flux<Object> run(Connection conn, String line, Context context) {
		int semi = line.indexOf(';');
		String sql = semi < 0 ? line : line.substring(0, semi);
		Statement statement = conn.createStatement(sql);
		if (semi >= 0 && !line.substring(semi + 1).trim().isEmpty()) {
			String[] values = line.substring(semi + 1).split(",");
			for (int i = 0; i < values.length; i++) {
				String value = values[i].trim();
				if (value.equals("null")) {
					statement.bindNull(i, String.class);
				} else if (value.matches("-?\\d+")) {
					long number = Long.parseLong(value);
					statement.bind(i, number == (int) number ? (Object) (int) number : number);
				} else {
					statement.bind(i, value);
				}
			}
		}
		boolean select = sql.trim().toUpperCase().startsWith("SELECT");
		return Flux.from(statement.execute())
				.flatMap(result -> select ? result.map(Main::text) : result.getRowsUpdated())
				.contextWrite(context);
	}

	static Object text(Row row, RowMetadata metadata) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < metadata.getColumnMetadatas().size(); i++) {
			sb.append(i > 0 ? " | " : "").append(row.get(i));
		}
		return sb.toString();
	}
}
