/*
 * Exposes the client's private Netty connection through a public accessor for agent code.
 */
package io.r2dbc.postgresql.client;

import reactor.netty.Connection;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public abstract class ReactorNettyClient implements Client {

	private Connection connection;

	public Connection _conn() {
		return this.connection;
	}
}
