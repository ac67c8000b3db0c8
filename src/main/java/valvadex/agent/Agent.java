package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.weaving.WeavingTransformer;

/**
 * The agent's start, named as Premain-Class in the agent jar's manifest.
 */
public class Agent {

	public static void premain(String args, Instrumentation inst) {
		Configure.getInstance();
		Logger.println("started, configuration " + Configure.file + ", weaving " + ConfWeaving.weaving_reserved, null);
		inst.addTransformer(new WeavingTransformer());
	}
}
