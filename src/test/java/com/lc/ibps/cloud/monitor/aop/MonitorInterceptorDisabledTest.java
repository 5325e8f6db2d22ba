/*
 * Checks that the monitoring advice stays silent when no aop.* switches are set.
 */
package com.lc.ibps.cloud.monitor.aop;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lc.ibps.demo.provider.DemoProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Debug logging is on, so missing reports come from the advice being off, not from the log level.
 */
@SpringBootTest(properties = { "logging.level.com.lc.ibps=debug", "com.lc.jvm.meter-registry.enabled=false" })
@ExtendWith(OutputCaptureExtension.class)
class MonitorInterceptorDisabledTest {

	@Autowired
	private DemoProvider provider;

	@Test
	void unsetSettingsWriteNoReport(CapturedOutput output) {
		assertThat(provider.hello()).isEqualTo("hello");
		assertThatThrownBy(provider::fail).isInstanceOf(IllegalStateException.class).hasMessage("demo failure");
		// Both the normal call and the throwing call must leave no JVM, CPU, memory or timing
		// report in the output.
		assertThat(output.getOut()).doesNotContain("JVM pid:", "CPU Used Of All:", "Total Of Memory :", "DemoProvider.hello used");
	}
}
