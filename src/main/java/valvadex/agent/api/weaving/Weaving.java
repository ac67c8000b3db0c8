package valvadex.agent.api.weaving;

/**
 * Marks a weaving class: it stands under the name of the class it is woven into, and the agent
 * jar holds it only under weaving/&lt;module&gt;/.
 */
public @interface Weaving {
}
