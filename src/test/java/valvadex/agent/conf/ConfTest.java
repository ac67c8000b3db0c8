/*
 * Tests ConfTrace.apply and ConfWeaving.apply on Configure objects built straight from key-value
 * pairs, so no file is read. Each test asserts the static fields that the apply calls leave
 * behind. These fields are shared across tests, so each case applies the keys it needs just before
 * reading them.
 */
package valvadex.agent.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;

class ConfTest {

	/**
	 * Takes arguments as key, value, key, value, so the count must be even.
	 */
	static Configure conf(String... keyValues) {
		Properties prop = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			prop.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return new Configure(prop);
	}

	static void trace(String... keyValues) {
		ConfTrace.apply(conf(keyValues));
	}

	@Test
	void traceKeyWinsOverProfileKeyAndBadNumbersGiveDefaults() {
		// The asserts expect three things. The trace_ key's 7 beats the profile_ key's 5. A
		// profile_ key alone (9) still sets its trace_ field. The non-number "abc" gives 40 and
		// the negative -1 gives 10000, which the test takes as the defaults.
		trace("profile_zip_queue_size", "5", "trace_zip_queue_size", "7", "profile_error_sql_time_max", "9",
				"profile_sql_param_length", "abc", "profile_error_jdbc_fetch_max", "-1");
		assertEquals(7, ConfTrace.trace_zip_queue_size);
		assertEquals(9, ConfTrace.trace_error_sql_time_max);
		assertEquals(40, ConfTrace.trace_sql_param_length);
		assertEquals(10000, ConfTrace.trace_error_jdbc_fetch_max);
	}

	@Test
	void stepCountsClampToNormalHeavyMax() {
		// Heavy 2000 is expected to be cut to 1024, and normal 1500, also above 1024, to come out
		// as 1024 too.
		trace("profile_step_normal_count", "1500", "profile_step_heavy_count", "2000");
		assertEquals(1024, ConfTrace.trace_step_heavy_count);
		assertEquals(1024, ConfTrace.trace_step_normal_count);
	}

	@Test
	void basetimeAutoOrNumber() {
		// A number alone turns auto off. With auto_profile_basetime true, both the flag and the
		// number are kept. With no keys at all, the asserts expect auto on and 200 again.
		trace("profile_basetime", "300");
		assertFalse(ConfTrace.auto_trace_basetime);
		assertEquals(300, ConfTrace.trace_basetime);
		trace("profile_basetime", "200", "auto_profile_basetime", "true");
		assertTrue(ConfTrace.auto_trace_basetime);
		assertEquals(200, ConfTrace.trace_basetime);
		trace();
		assertTrue(ConfTrace.auto_trace_basetime);
		assertEquals(200, ConfTrace.trace_basetime);
	}

	@Test
	void collectingAndDumpModes() {
		// All three profile flags give mode 4, large and circular give 3, circular alone gives 2,
		// and none gives 1. In each of these four cases the asserts expect _sql_param_dump_mode to
		// equal the collecting mode.
		trace("split_profile_enabled", "true", "large_profile_enabled", "true", "circular_profile_enabled", "true",
				"profile_sql_param_encoding", "UTF-8", "profile_sql_param_dump_enabled", "true");
		assertEquals(4, ConfTrace._trace_collecting_mode);
		assertEquals(4, ConfTrace._sql_param_dump_mode);
		trace("large_profile_enabled", "true", "circular_profile_enabled", "true", "profile_sql_param_encoding", "UTF-8");
		assertEquals(3, ConfTrace._trace_collecting_mode);
		assertEquals(3, ConfTrace._sql_param_dump_mode);
		trace("circular_profile_enabled", "true", "profile_sql_param_dump_enabled", "true");
		assertEquals(2, ConfTrace._trace_collecting_mode);
		assertEquals(2, ConfTrace._sql_param_dump_mode);
		trace();
		assertEquals(1, ConfTrace._trace_collecting_mode);
		assertEquals(1, ConfTrace._sql_param_dump_mode);
	}

	@Test
	void httpParamToFieldKeepsPairsOnly() {
		// Of the comma list, only "id:user", with exactly one colon, stays, as the pair {id,
		// user}. The token "x" has no colon and "a:b:c" has two.
		trace("trace_http_param_to_field", "id:user, x, a:b:c");
		assertEquals(1, ConfTrace.trace_http_param_to_field.size());
		assertEquals("id", ConfTrace.trace_http_param_to_field.get(0)[0]);
		assertEquals("user", ConfTrace.trace_http_param_to_field.get(0)[1]);
		trace();
		assertTrue(ConfTrace.trace_http_param_to_field.isEmpty());
	}

	@Test
	void javaxServletFollowsTransactionEnabled() {
		// Expects trace_javax_servlet_enabled false when transaction_enabled is false, even though
		// its own key says true, and true with no keys.
		trace("transaction_enabled", "false", "trace_javax_servlet_enabled", "true");
		assertFalse(ConfTrace.trace_javax_servlet_enabled);
		trace();
		assertTrue(ConfTrace.trace_javax_servlet_enabled);
	}

	@Test
	void weavingExpandsSpringBoot3AndDropsDisabledLibraries() {
		// Blank entries vanish and spring-boot-3.x becomes three modules, in order. Turning
		// tomcat10 off drops only tomcat10. Turning springboot3_0 off drops both spring-boot-3.0
		// and mongodb-4.8, and a listed tomcat10 appears once.
		ConfWeaving.apply(conf("weaving", " ,spring-boot-3.x,, "));
		assertEquals("[spring-boot-3.0, mongodb-4.8, tomcat10]", ConfWeaving.weaving_reserved.toString());
		ConfWeaving.apply(conf("weaving", "spring-boot-3.x", "weaving_tomcat10_enabled", "false"));
		assertEquals("[spring-boot-3.0, mongodb-4.8]", ConfWeaving.weaving_reserved.toString());
		ConfWeaving.apply(conf("weaving", "spring-boot-3.x,tomcat10", "weaving_springboot3_0_enabled", "false"));
		assertEquals("[tomcat10]", ConfWeaving.weaving_reserved.toString());
	}
}
