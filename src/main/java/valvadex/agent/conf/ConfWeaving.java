/*
 * Decides which weaving modules are enabled. apply reads the comma-separated weaving key, with the
 * weaving_reserved value as its default, and getStringWeavingSet turns it into a set of module
 * names. When a Spring Boot token appears, the matching load method sets the static Spring Boot,
 * Tomcat and MongoDB flags from their own keys, defaulting to on. The set then receives each name
 * whose flag ended up true. These flags are side effects of building the set and keep their values
 * between calls.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class ConfWeaving {

	public static StringLinkedSet weaving_reserved = null;
	
	public static boolean weaving_plugin_enabled = true;
	public static boolean weaving_field_v2_enabled = false;
	public static boolean weaving_field_debug_enabled = false;
	
	public static boolean weaving_springboot2_5_enabled = false;
	/**
	 * Static initializers run once when the class loads, while every Spring Boot flag is still
	 * false, so these derived flags start false and are recomputed only by the load methods.
	 */
	public static boolean weaving_mongodb4_0_3_enabled = weaving_springboot2_5_enabled;
	public static boolean weaving_springboot2_7_enabled = false;
	public static boolean weaving_mongodb4_4_enabled = weaving_springboot2_7_enabled;
	public static boolean weaving_tomcat9_enabled = weaving_springboot2_5_enabled || weaving_springboot2_7_enabled;
	
	public static boolean weaving_springboot3_0_enabled = false;
	public static boolean weaving_mongodb4_8_enabled = weaving_springboot3_0_enabled;	
	public static boolean weaving_tomcat10_enabled = weaving_springboot3_0_enabled;
	
	public static void apply(Configure conf) {

		String weaving_old_conf = conf.getValue("weaving_reserved", "");
		weaving_reserved = getStringWeavingSet(conf,"weaving", weaving_old_conf, ",");
		weaving_plugin_enabled = conf.getBoolean("weaving_plugin_enabled", true);
		weaving_field_v2_enabled = conf.getBoolean("weaving_field_v2_enabled", false);
		weaving_field_debug_enabled = conf.getBoolean("weaving_field_debug_enabled", false);
	}


	public static void loadSpringBoot2_5(Configure conf, boolean on) {
		weaving_springboot2_5_enabled = conf.getBoolean("weaving_springboot2_5_enabled", on);
		// tomcat9 is also set by loadSpringBoot2_7, so whichever of the two methods runs last
		// decides its value.
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_5_enabled);
		weaving_mongodb4_0_3_enabled = conf.getBoolean("weaving_mongodb4_0_3_enabled", weaving_springboot2_5_enabled);
	}
	
	public static void loadSpringBoot2_7(Configure conf, boolean on) {
		weaving_springboot2_7_enabled = conf.getBoolean("weaving_springboot2_7_enabled", on);
		weaving_tomcat9_enabled = conf.getBoolean("weaving_tomcat9_enabled", weaving_springboot2_7_enabled);
		weaving_mongodb4_4_enabled = conf.getBoolean("weaving_mongodb4_4_enabled", weaving_springboot2_7_enabled);
	}


	public static void loadSpringBoot3_0(Configure conf, boolean on) {
		weaving_springboot3_0_enabled = conf.getBoolean("weaving_springboot3_0_enabled", on);
		weaving_tomcat10_enabled = conf.getBoolean("weaving_tomcat10_enabled", weaving_springboot3_0_enabled);
		weaving_mongodb4_8_enabled = conf.getBoolean("weaving_mongodb4_8_enabled", weaving_springboot3_0_enabled);
		
	}
	
	
	
	
	
	
	/**
	 * Example with no override keys: "spring-boot-2.7.x, mybatis" gives spring-boot-2.7,
	 * mongodb-4.4, tomcat9 and mybatis, with the Spring Boot name put only through its own branch.
	 */
	public static StringLinkedSet getStringWeavingSet(Configure conf, String key, String defaultValue, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		try {
			String[] values = StringUtil.tokenizer(conf.getValue(key, defaultValue), deli);
			if (values != null) {
				for (String x : values) {
					x = StringUtil.trimToEmpty(x);
					if (x.length() > 0) {
						// Only the two spelled-out .x forms are rewritten; another token ending in
						// x, such as spring-boot-2.5.x, passes through unchanged and is added as a
						// plain name.
						if (x.endsWith("x")) {
							if(x.equals("spring-boot-2.7.x")) x = "spring-boot-2.7";
							if(x.equals("spring-boot-3.x")) x = "spring-boot-3.0";
						}
						if(x.equals("spring-boot-2.5")) {
								// With on passed as true, each flag defaults to enabled, so only
								// an explicit false in a flag's own key keeps that name out of the
								// set.
								loadSpringBoot2_5(conf, true);
									if (weaving_springboot2_5_enabled) {
										set.put(x);
									}
									if (weaving_mongodb4_0_3_enabled) {
										set.put("mongodb-4.0.3");
									}
									if (weaving_tomcat9_enabled) {
										set.put("tomcat9");
									}
						}
						if(x.equals("spring-boot-2.7")) {
							loadSpringBoot2_7(conf, true);
								if (weaving_springboot2_7_enabled) {
									set.put(x);
								}
								if (weaving_mongodb4_4_enabled) {
									set.put("mongodb-4.4");
								}
								if (weaving_tomcat9_enabled) {
									set.put("tomcat9");
								}
						}
						
						if(x.equals("spring-boot-3.0")) {
							loadSpringBoot3_0(conf, true);
							if (weaving_springboot3_0_enabled) {
								set.put(x);
							}
							if (weaving_mongodb4_8_enabled) {
								set.put("mongodb-4.8");
							}
							if (weaving_tomcat10_enabled) {
								set.put("tomcat10");
							}
						}
						
						
						// Any exception stops the loop, and the set built so far is returned.
						// A Spring Boot version is put above, only when its own flag is on.
						if (!x.equals("spring-boot-2.5") && !x.equals("spring-boot-2.7") && !x.equals("spring-boot-3.0")) {
							set.put(x);
						}
					}
				}
			}
		} catch (Throwable e) {
		}
		return set;
	}
}
