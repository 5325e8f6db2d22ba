/*
 * Tests the JVM meter monitor end to end: samples stored in a Redis hash, the JSON chart endpoint,
 * stale-entry filtering, and the application tag on every meter.
 */
package com.lc.ibps.cloud.monitor.meter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(properties = { "spring.application.name=cloud-monitor-test",
		"com.lc.jvm.meter-registry.thread-live.enabled=true", "com.lc.jvm.meter-registry.maximum-size=3" })
@AutoConfigureMockMvc
class JvmMeterRegistryMonitorTest {
	// Hash key built from a fixed prefix and the spring.application.name set above.
	private static final String KEY = "meter.registry.monitor.jvm.cloud-monitor-test";

	@Autowired
	private MockMvc mockMvc;
	@Autowired
	private JvmMeterRegistryMonitor monitor;
	@Autowired
	private RedisTemplate<String, Serializable> redisTemplate;
	@Autowired
	private MeterRegistry meterRegistry;

	@Test
	@SuppressWarnings("unchecked")
	void samplesReachRedisAndEndpoint() throws Exception {
		// Polls for up to 90 seconds until three samples exist, then moves on even if the deadline
		// passed.
		long deadline = System.currentTimeMillis() + 90_000L;
		while (monitor.get().getTimelines().size() < 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(500L);
		}
		// 再采样两次，历史仍不超过 maximum-size
		Thread.sleep(2_500L);
		// Each instance is stored under the hash field "ip:port", built the same way as in
		// EnvUtil.
		String field = StringUtil.build(EnvUtil.getApplicationClientIp(), ":", EnvUtil.getServerPort());
		assertThat(redisTemplate.opsForHash().hasKey(KEY, field)).isTrue();

		String body = mockMvc.perform(get("/jvm-ui-monitor-resources")).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8);
		// The body is read into untyped maps and lists, so the checks that follow need casts.
		List<Map<String, Object>> entries = new ObjectMapper().readValue(body, List.class);
		Map<String, Object> entry = entries.stream().filter(e -> field.equals(e.get("ip"))).findFirst().orElseThrow();
		Map<String, Object> option = (Map<String, Object>) entry.get("option");
		// Even after extra samples, the x axis holds exactly three points.
		assertThat((List<?>) ((Map<String, Object>) option.get("xAxis")).get("data")).hasSize(3);
		List<Map<String, Object>> series = (List<Map<String, Object>>) option.get("series");
		// Series must come in this order: live thread count first, used memory in MB second.
		assertThat(series).extracting(s -> s.get("name")).containsExactly("当前活跃线程数", "已用内存/MB");
		assertThat(series).allSatisfy(s -> assertThat((List<?>) s.get("data")).hasSize(3).doesNotContainNull());
	}

	@Test
	void getAllLeavesOutStaleInstances() {
		MeterRegistryJvmModel fresh = new MeterRegistryJvmModel();
		fresh.setIp("fresh");
		fresh.setTimestamp(System.currentTimeMillis());
		MeterRegistryJvmModel stale = new MeterRegistryJvmModel();
		stale.setIp("stale");
		// Two minutes old, so getAll is expected to leave it out while keeping the fresh one.
		stale.setTimestamp(System.currentTimeMillis() - 120_000L);
		redisTemplate.opsForHash().put(KEY, "fresh", fresh);
		redisTemplate.opsForHash().put(KEY, "stale", stale);
		try {
			List<String> ips = monitor.getAll().stream().map(MeterRegistryJvmModel::getIp).collect(Collectors.toList());
			assertThat(ips).contains("fresh").doesNotContain("stale");
		} finally {
			// Removes the seeded fields so they do not leak into other tests that read the same
			// key.
			redisTemplate.opsForHash().delete(KEY, "fresh", "stale");
		}
	}

	@Test
	void everyMeterCarriesApplicationTag() {
		// Every registered meter must carry the application name as its "application" tag.
		assertThat(meterRegistry.getMeters()).isNotEmpty()
				.allSatisfy(m -> assertThat(m.getId().getTag("application")).isEqualTo("cloud-monitor-test"));
	}
}
