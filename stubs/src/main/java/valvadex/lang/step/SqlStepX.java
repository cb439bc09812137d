// Stand-in for the valvadex agent (host): one SQL step of a profile.
package valvadex.lang.step;

public class SqlStepX {
	public int hash;
	public int dbc;
	public int error;
}
