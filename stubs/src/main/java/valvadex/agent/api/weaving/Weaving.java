// Stand-in for the valvadex agent (host): marks a class as a weaving template.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
