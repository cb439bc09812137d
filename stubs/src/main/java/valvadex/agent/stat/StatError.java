// Stand-in for the valvadex agent (host): records errors in their transaction's profile.
package valvadex.agent.stat;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;

public class StatError {
	private static final StatError instance = new StatError();

	public static StatError getInstance() {
		return instance;
	}

	public int addError(ErrorArg arg) {
		String message = arg.message != null ? arg.message : String.valueOf(arg.exception);
		if (arg.ctx != null) {
			arg.ctx.profile.add("ERROR " + message + " : " + DataTextAgent.text(arg.sql));
		}
		return HashUtil.hash(message);
	}
}
