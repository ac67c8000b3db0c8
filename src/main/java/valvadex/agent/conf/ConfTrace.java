/*
 * Holds tracing and profiling settings as public static fields that start with built-in defaults
 * and are overwritten each time apply reads a Configure. Most settings go through private helpers
 * that build a second key by replacing "profile" with "trace". The value of the profile-named key
 * is passed as the default when the trace-named key is looked up, so a trace-named key overrides
 * the profile-named one. apply also derives values from other values: it clamps the step counts,
 * picks a collecting mode and an SQL-parameter dump mode from flag combinations, and turns
 * comma-separated strings into sets and key pairs.
 */
package valvadex.agent.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import valvadex.agent.Configure;
import valvadex.util.IntSet;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

public class ConfTrace {

	public static boolean trace_zip_enabled = true;
	public static int trace_zip_queue_size = 1000;
	public static int trace_zip_max_wait_time = 1000;
	public static int trace_zip_max_buffer_size = 1 * 1024 * 1024;
	public static int trace_zip_min_size = 100;
	public static boolean debug_trace_zip_enabled = false;
	public static int debug_trace_zip_interval = 5000;

	public static int trace_txsplit_queue_size = 1000;

	public static boolean trace_http_header_enabled;
	/**
	 * Split on commas into trace_http_header_ignore_keys by apply whenever neither the trace-named
	 * nor the profile-named ignore-keys key is set.
	 */
	private static final String DEFAULT_IGNORE_HEADER = "Cookie,cookie,accept,user-agent,referer";
	public static StringSet trace_http_header_ignore_keys = new StringSet();
	public static String trace_http_header_url_prefix = "/";
	public static boolean trace_http_parameter_enabled;
	/**
	 * Stays null until apply runs; apply passes no default for its key, so an unset key hands the
	 * tokenizer whatever conf.getValue returns for a missing key.
	 */
	public static String[] trace_http_parameter_keys = null;
	public static String trace_http_parameter_url_prefix = "/";
	public static boolean trace_connection_open_enabled = true;

	/**
	 * After apply these three are kept ordered so that normal is at most heavy and heavy is at
	 * most max.
	 */
	public static int trace_step_normal_count = 1000;
	public static int trace_step_heavy_count = 1020;
	public static int trace_step_max_count = 1024;
	public static int trace_step_heavy_time = 100;
	public static int trace_batch_main_step_max_count = 2000;

	public static final int DEFAULT_PROFILE_BASETIME = 500;
	/**
	 * apply replaces this only when profile_basetime holds something other than auto; with auto
	 * the value already here is kept.
	 */
	public static int trace_basetime = DEFAULT_PROFILE_BASETIME;
	// false : 사용자설정(trace_basetime) , true : 자동설정
	// true : trace_basetime 이 설정되지 않아서 default 인 경우 or auto 옵션 설정된 경우
	// false : trace_basetime 살정이 되어서, 자동설정을 차단한다.
	public static boolean auto_trace_basetime = true;

	public static boolean trace_sql_param_enabled = false;
	public static boolean trace_sql_resource_enabled = false;
	public static boolean trace_method_resource_enabled = false;
	public static boolean trace_httpc_resource_enabled = false;
	public static boolean _trace_prepare_sql = false;
	public static boolean trace_dbc_close = false;

	// 1: not used, 2: dump, 3: encoding, 4: encoding and dump
	public static int _sql_param_dump_mode = 0;

	public static boolean trace_method_error_stack = false;
	public static int trace_method_error_depth = 50;

	public static boolean circular_trace_enabled = false;
	public static boolean large_trace_enabled = false;
	public static boolean split_trace_enabled = false;

	// 1: normal, 2: circular, 3: large, 4: split
	public static int _trace_collecting_mode = 1;

	public static int trace_error_jdbc_fetch_max = 10000;
	public static int trace_error_sql_time_max = 30000;
	public static int trace_error_httpc_time_max = 10000;
	public static int trace_error_tx_time_max = 0;
	public static boolean trace_error_step_enabled = false;

	public static int trace_sql_param_length = 40;
	public static String trace_sql_param_encoding = "";

	public static boolean trace_exception_stack = false;
	public static boolean trace_origin_url_enabled = true;
	public static boolean trace_origin_httpc_enabled = true;
	public static boolean trace_concern_error_enabled = false;
	public static boolean trace_custom_leak_enabled = true;

	public static boolean trace_filebody_enabled = false;
	public static String trace_filebody_postfix = ".json";
	public static int trace_filebody_length = 100;
	public static boolean trace_from_stack_enabled = false;

	public static boolean custid_v1_enabled = false;
	public static boolean trace_sql_rs_enabled = true;

	public static String httpc_driver_name = null;

	public static boolean trace_sampling_enabled = false;
	public static int trace_sampling_tps = 10000;
	public static boolean trace_send_enabled = true;
	public static boolean debug_trace_sampling = false;
	
	
	/**
	 * Caches whether ignore_sql_hash_set has any entry, so a boolean can be tested instead of the
	 * set size; apply recomputes it right after rebuilding the set.
	 */
	public static boolean _has_ignore_sql = false;
	public static IntSet ignore_sql_hash_set = new IntSet();
	
	public static boolean trace_remote_ip6_enabled = false; 
	
	
	/**
	 * Each element is a two-string array that getTraceExtraByParam builds from one name:name
	 * entry.
	 */
	public static List<String[]> trace_http_param_to_field = new ArrayList<String[]>(1);
	
	public static boolean trace_javax_servlet_enabled = true;
	
	/**
	 * Reads every setting in sequence; synchronized, so two concurrent apply calls cannot
	 * interleave their writes, though code reading the public fields takes no lock.
	 */
	public synchronized static void apply(Configure conf) {
		trace_zip_enabled = getBoolean(conf,"profile_zip_enabled", true);
		trace_zip_queue_size = getInt(conf,"profile_zip_queue_size", 1000);
		trace_zip_max_wait_time = getInt(conf,"profile_zip_max_wait_time", 1000);
		trace_zip_max_buffer_size = getInt(conf,"profile_zip_max_buffer_size", 1 * 1024 * 1024);
		trace_zip_min_size = getInt(conf,"profile_zip_min_size", 100);
		debug_trace_zip_enabled = getBoolean(conf,"debug_profile_zip_enabled", false);
		debug_trace_zip_interval = getInt(conf,"debug_profile_zip_interval", 5000);

		trace_txsplit_queue_size = getInt(conf,"trace_txsplit_queue_size", 1000);

		trace_http_header_enabled = getBoolean(conf,"profile_http_header_enabled", false);
		// The default header list is used only when neither key is set, and the set is built from
		// its comma-split tokens.
		trace_http_header_ignore_keys = new StringSet(
				StringUtil.tokenizer(getValue(conf,"profile_http_header_ignore_keys", DEFAULT_IGNORE_HEADER), ","));
		trace_http_parameter_enabled = getBoolean(conf,"profile_http_parameter_enabled", false);
		trace_http_parameter_keys = StringUtil.tokenizer(getValue(conf,"profile_http_parameter_keys"), ",");
		trace_http_parameter_url_prefix = getValue(conf,"profile_http_parameter_url_prefix", "/");
		trace_http_header_url_prefix = getValue(conf,"profile_http_header_url_prefix", "/");

		trace_connection_open_enabled = getBoolean(conf,"profile_connection_open_enabled", true);

		trace_sql_param_enabled = getBoolean(conf,"profile_sql_param_enabled", false);
		trace_sql_resource_enabled = getBoolean(conf,"profile_sql_resource_enabled", false);
		trace_method_resource_enabled = getBoolean(conf,"profile_method_resource_enabled", false);
		trace_httpc_resource_enabled = getBoolean(conf,"profile_httpc_resource_enabled", false);

		trace_step_normal_count = getInt(conf, "profile_step_normal_count", 1000);
		trace_step_heavy_count = getInt(conf, "profile_step_heavy_count", 1020);
		trace_step_max_count = getInt(conf, "profile_step_max_count", 1024);
		trace_step_heavy_time = getInt(conf, "profile_step_heavy_time", 100);

		trace_batch_main_step_max_count = getInt(conf,"trace_batch_main_step_max_count", 2000);

		// Heavy is clamped first so that normal is then compared with the clamped heavy; for
		// example normal 1500, heavy 2000 and max 1024 give heavy 1024 and then normal 1024.
		if (trace_step_heavy_count > trace_step_max_count) {
			trace_step_heavy_count = trace_step_max_count;
		}
		if (trace_step_normal_count > trace_step_heavy_count) {
			trace_step_normal_count = trace_step_heavy_count;
		}
		
		// auto, compared ignoring case, is also what an unset key yields here; it turns automatic
		// mode on and leaves trace_basetime untouched.
		String basetime = getValue(conf, "profile_basetime", "auto");
		if("auto".equalsIgnoreCase(basetime)) {
			auto_trace_basetime = true;
		}else {
			//profile_basetime 키 설정이 없으면서 auto_profile_basetime 키 설정이 없는 경우 auto_profile_basetime = true
			//profile_basetime 키 설정이 있으면서 auto_profile_basetime 키 설정이 없는 경우 auto_profile_basetime = false
			// 1. auto_profile_basetime 이 설정된 경우 설정값을 따른다
			// 2. auto_profile_basetime 이 설정되지 않은 경우 , profile_basetime 설정여부에 따른다. 
			auto_trace_basetime = getBoolean(conf,"auto_profile_basetime", hasNotKey(conf, "profile_basetime"));
			// Parsed with 500 as the fallback; for example profile_basetime=300 with no
			// auto_profile_basetime key gives auto_trace_basetime false and trace_basetime 300,
			// because hasNotKey is false once the key exists.
			trace_basetime = getInt(conf,"profile_basetime", DEFAULT_PROFILE_BASETIME);
		}
		
		// These three go through getIntMustUpZero for both keys, while trace_error_tx_time_max
		// below uses plain getInt with its default of 0.
		trace_error_jdbc_fetch_max = getIntMustUpZero(conf,"profile_error_jdbc_fetch_max", 10000);
		trace_error_sql_time_max = getIntMustUpZero(conf,"profile_error_sql_time_max", 30000);
		trace_error_httpc_time_max = getIntMustUpZero(conf,"profile_error_httpc_time_max", 10000);
		trace_error_tx_time_max = getInt(conf,"profile_error_tx_time_max", 0);
		trace_error_step_enabled = getBoolean(conf,"profile_error_step_enabled", false);
		_trace_prepare_sql = getBoolean(conf,"_profile_prepare_sql", false);
		trace_dbc_close = getBoolean(conf,"profile_dbc_close", false);

		circular_trace_enabled = getBoolean(conf,"circular_profile_enabled", false);
		large_trace_enabled = getBoolean(conf,"large_profile_enabled", false);
		split_trace_enabled = getBoolean(conf,"split_profile_enabled", false);
		// Checked from split down to circular, so the first enabled flag wins; for example large
		// and circular both on give mode 3.
		if (split_trace_enabled) {
			_trace_collecting_mode = 4;
		} else if (large_trace_enabled) {
			_trace_collecting_mode = 3;
		} else if (circular_trace_enabled) {
			_trace_collecting_mode = 2;
		} else {//normal
			_trace_collecting_mode = 1;
		}

		trace_sql_param_length = getInt(conf,"profile_sql_param_length", 40);
		trace_sql_param_encoding = getValue(conf,"profile_sql_param_encoding", "");
		// An empty encoding string counts as no encoding; for example an encoding set with dump
		// off gives mode 3, and both set give mode 4.
		boolean hasEncoding = StringUtil.isNotEmpty(trace_sql_param_encoding);
		boolean dumpEnabled = getBoolean(conf,"profile_sql_param_dump_enabled", false);
		if (hasEncoding && dumpEnabled) {
			_sql_param_dump_mode = 4;
		} else if (hasEncoding) {
			_sql_param_dump_mode = 3;
		} else if (dumpEnabled) {
			_sql_param_dump_mode = 2;
		} else {
			_sql_param_dump_mode = 1;
		}
		trace_exception_stack = getBoolean(conf,"profile_exception_stack", false);
		// Defaults to the exception-stack flag read on the line before, so trace_exception_stack
		// must be assigned first.
		trace_method_error_stack = getBoolean(conf,"profile_method_error_stack", trace_exception_stack);
		trace_method_error_depth = getInt(conf,"profile_method_error_depth", 50);

		trace_custom_leak_enabled = getBoolean(conf,"profile_custom_leak_enabled", true);
		trace_from_stack_enabled = getBoolean(conf,"profile_from_stack_enabled", false);
		trace_origin_url_enabled = getBoolean(conf,"profile_origin_url_enabled", true);
		trace_concern_error_enabled = getBoolean(conf,"profile_concern_error_enabled", false);

		trace_filebody_enabled = getBoolean(conf,"profile_filebody_enabled", false);
		trace_filebody_postfix = getValue(conf,"profile_filebody_postfix", ".json");
		trace_filebody_length = getInt(conf,"profile_filebody_length", 100);

		trace_origin_httpc_enabled = getBoolean(conf,"profile_origin_httpc_enabled", true);
		// From here on keys are read straight from conf, with no lookup under a profile-named key.
		custid_v1_enabled = conf.getBoolean("custid_v1_enabled", false);
		trace_sql_rs_enabled = conf.getBoolean("trace_sql_rs_enabled", true);
		
		httpc_driver_name = conf.getValue("httpc_driver_name");
		trace_sampling_enabled = conf.getBoolean("trace_sampling_enabled", false);
		trace_sampling_tps = conf.getInt("trace_sampling_tps", 10*1000);
		trace_send_enabled = conf.getBoolean("trace_send_enabled", true);
		debug_trace_sampling = conf.getBoolean("debug_trace_sampling", false);
		
		ignore_sql_hash_set = conf.getIntSet("ignore_sql_hash_set", "", ",");
		_has_ignore_sql = (ignore_sql_hash_set.size()>0);
		
		trace_remote_ip6_enabled = conf.getBoolean("trace_remote_ip6_enabled", false);		

		// The current list is passed in so that, when the key is unset and the list is already
		// empty, the same list instance is kept.
		trace_http_param_to_field = getTraceExtraByParam(conf,"trace_http_param_to_field", trace_http_param_to_field);
		
		// Both the Configure-wide transaction_enabled flag and this key must be true, so
		// transaction_enabled has to be set on conf before apply runs.
		trace_javax_servlet_enabled = conf.transaction_enabled && conf.getBoolean("trace_javax_servlet_enabled", true);
		
	}
	
	/**
	 * Splits the value on commas, trims each entry and keeps only the entries that split on a
	 * colon into exactly two parts; for example "a:b, c:d,e" yields [a,b] and [c,d], and e is
	 * dropped.
	 */
	protected static List<String[]> getTraceExtraByParam(Configure conf, String key, List<String[]> org) {
		String value = conf.getValue(key);
		if (value == null || value.length() == 0) {
			// key not set: keep an already empty list, otherwise reset to a new empty one
			if (org != null && org.size() <= 0) {
				return org;
			}
			return new ArrayList<String[]>(1);
		}

		StringTokenizer tokenizer = new StringTokenizer(value, ",");
		ArrayList<String[]> arr = new ArrayList<String[]>();
		while (tokenizer.hasMoreTokens()) {
			String s = StringUtil.trimToEmpty(tokenizer.nextToken());
			String[] pair = StringUtil.tokenizer(s, ":");
			if (pair != null && pair.length == 2) {
				arr.add(pair);
			}
		}
		return arr;
	}
	
	
	/**
	 * replace changes every occurrence, so debug_profile_zip_enabled is looked up as
	 * debug_trace_zip_enabled, while a key without "profile", such as trace_txsplit_queue_size, is
	 * looked up twice under the same name.
	 */
	private static String getValue(Configure conf, String profileKey) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getValue(traceKey, conf.getValue(profileKey));
	}
	
	private static StringLinkedSet getStringSet(Configure conf, String profileKey, String defaultValue, String deli) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getStringSet(traceKey, conf.getValue(profileKey, defaultValue), deli);
	}
	
	private static int getIntMustUpZero(Configure conf, String profileKey, int def) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getIntMustUpZero(traceKey, conf.getIntMustUpZero(profileKey, def));
	}
	/**
	 * True only when both the trace-named and the profile-named key are missing; apply uses this
	 * as the default for auto_profile_basetime.
	 */
	private static boolean hasNotKey(Configure conf, String profileKey) {
		String traceKey = profileKey.replace("profile", "trace");
		return (conf.hasNotKey(traceKey) && conf.hasNotKey(profileKey));
	}
	private static String getValue(Configure conf, String profileKey, String def) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getValue(traceKey, conf.getValue(profileKey, def));
	}
	private static int getInt(Configure conf, String profileKey, int def) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getInt(traceKey, conf.getInt(profileKey, def));
	}
	private static boolean getBoolean(Configure conf, String profileKey, boolean def) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getBoolean(traceKey, conf.getBoolean(profileKey, def));
	}
}
