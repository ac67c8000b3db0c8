package valvadex.agent.jakarta;

import valvadex.agent.conf.ConfWeaving;

public class WeaveConf {
	/**
	 * Copied when a woven class first reads it; premain has loaded the configuration by then.
	 */
	public static boolean springboot_tomcat10_enabled = ConfWeaving.weaving_tomcat10_enabled;
}
