/*
 * Derives an int identifier for the database a client talks to: it builds a connection string from
 * the remote host, port and database name, hashes it, and registers the hash with its text in the
 * agent. Results are cached per connection object in a bounded map. Connections without a usable
 * address share one fallback hash. A registered reset clears both the cache and the fallback.
 */
package io.r2dbc.postgresql.client;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import reactor.netty.Connection;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;

public class WeaveClientAccess {
	/**
	 * Keys are connection identity hashes and values are database hashes, capped at 1000 entries;
	 * a get returning 0 counts as a miss.
	 */
	static IntIntLinkedMap map = new IntIntLinkedMap().setMax(1000);

	static {
		DataTextAgent.resets.put("io.r2dbc.postgresql.client", new Runnable() {
			@Override
			public void run() {
				pg_r2dbc = 0;
				map.clear();
			}
		});
	}

	static int pg_r2dbc = 0;

	public static int getDBC(Client c, String database) {
		if (c instanceof ReactorNettyClient) {
			try {
				ReactorNettyClient rnc = (ReactorNettyClient) c;
				Connection conn = rnc._conn();

				if (conn != null) {
					// cached per connection identity
					int connHash = System.identityHashCode(conn);
					int dbc_hash = map.get(connHash);
					if (dbc_hash != 0)
						return dbc_hash;

					SocketAddress remoteAddr = conn.channel().remoteAddress();
					if (remoteAddr instanceof InetSocketAddress) {
						InetSocketAddress address = (InetSocketAddress) remoteAddr;
						String host = address.getHostString();
						if (host != null) {
							int port = address.getPort();
							String str = "r2dbc:postgresql://" + host + ":" + port;

							if (database != null && database.length() > 0) {
								str = str + "/" + database;
							}

							dbc_hash = HashUtil.hash(str);

							DataTextAgent.dbc(dbc_hash, str);
							map.put(connHash, dbc_hash);
							return dbc_hash;
						}
					}

					// Addresses that are not IP-based or have no host also cache the fallback, so
					// this connection's address is not inspected again.
					dbc_hash = getFallback();
					map.put(connHash, dbc_hash);
					return dbc_hash;
				}
			} catch (Throwable throwable) {
			}
		}

		// Reached for other client types, a null connection, or any exception thrown above.
		return getFallback();
	}

	private static int getFallback() {
		if (pg_r2dbc != 0)
			return pg_r2dbc;

		String str = "r2dbc:postgresql://unknown";
		int dbc_hash = HashUtil.hash(str);

		DataTextAgent.dbc(dbc_hash, str);
		pg_r2dbc = dbc_hash;
		return pg_r2dbc;
	}
}
