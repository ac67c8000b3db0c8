package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.weaving.WeavingTransformer;
import valvadex.reactive.HookReactive;

/**
 * The agent's start, named as Premain-Class in the agent jar's manifest.
 */
public class Agent {

	/**
	 * Loads the configuration, registers the weaving engine, and hooks Reactor's operators when
	 * Reactor is on the class path.
	 */
	public static void premain(String args, Instrumentation inst) {
		Configure.getInstance();
		Logger.println("started, configuration " + Configure.file + ", weaving " + ConfWeaving.weaving_reserved, null);
		inst.addTransformer(new WeavingTransformer());
		try {
			Class.forName("reactor.core.publisher.Hooks");
		} catch (ClassNotFoundException e) {
			return;
		}
		HookReactive.hookOperator();
	}
}
