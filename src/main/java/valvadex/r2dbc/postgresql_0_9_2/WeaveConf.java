/*
 * Holds the plugin's settings as static flags, loaded from the agent configuration during class
 * initialization and reloaded whenever the configuration observer fires under the plugin title.
 * The static block runs after the field initializers, so the loaded values replace those initial
 * values.
 */
package valvadex.r2dbc.postgresql_0_9_2;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static String weaving_plugin_title = "weaving@r2dbc-postgresql-0.9.2";

	/**
	 * Not read by config(), so it keeps this value.
	 */
	public static int errorCount = 30;
	public static boolean trace_r2dbc_postgresql_enabled = true;
	public static boolean trace_r2dbc_postgresql_sql_raw_enabled = false;
	public static boolean trace_r2dbc_postgresql_skip_internal_sql = true;
	public static boolean trace_r2dbc_postgresql_fetch_enabled = true;
	public static boolean debug_r2dbc_postgresql_enabled = false;

	static {
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			@Override
			public void run() {
				config();
			}
		});
	}

	/**
	 * Each key's default equals its field's initial value, so a missing key leaves behavior
	 * unchanged.
	 */
	protected static void config() {
		Configure conf = Configure.getInstance();
		trace_r2dbc_postgresql_enabled = conf.getBoolean("trace_r2dbc_postgresql_enabled", true);
		trace_r2dbc_postgresql_sql_raw_enabled = conf.getBoolean("trace_r2dbc_postgresql_sql_raw_enabled", false);
		trace_r2dbc_postgresql_skip_internal_sql = conf.getBoolean("trace_r2dbc_postgresql_skip_internal_sql", true);
		trace_r2dbc_postgresql_fetch_enabled = conf.getBoolean("trace_r2dbc_postgresql_fetch_enabled", true);
		debug_r2dbc_postgresql_enabled = conf.getBoolean("debug_r2dbc_postgresql_enabled", false);
	}
}
