/*
 * Runs the JVM, Sigar and stopwatch advice together against DemoProvider and reads what they log.
 * Some tests call SigarUtil and JvmUtil directly instead of through the advice.
 */
package com.lc.ibps.cloud.monitor.aop;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lc.ibps.cloud.monitor.utils.JvmUtil;
import com.lc.ibps.cloud.monitor.utils.SigarUtil;
import com.lc.ibps.demo.provider.DemoProvider;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest(properties = { "aop.jvm.enabled=true", "aop.sigar.enabled=true", "aop.stopwatch.enabled=true",
		"logging.level.com.lc.ibps=debug", "com.lc.jvm.meter-registry.enabled=false" })
@ExtendWith(OutputCaptureExtension.class)
class MonitorInterceptorTest {

	@Autowired
	private DemoProvider provider;

	@Test
	void providerCallWritesAllReports(CapturedOutput output) {
		// Captured output builds up across the test, so each check reads only the text after this
		// offset.
		int start = output.getOut().length();
		assertThat(provider.hello()).isEqualTo("hello");
		assertReports(output.getOut().substring(start), "hello");
	}

	@Test
	void throwingProviderCallIsReportedAndRethrown(CapturedOutput output) {
		int start = output.getOut().length();
		assertThatThrownBy(provider::fail).isInstanceOf(IllegalStateException.class).hasMessage("demo failure");
		assertReports(output.getOut().substring(start), "fail");
	}

	private void assertReports(String log, String method) {
		// 调用前一次，调用后或抛出异常时再一次
		assertThat(log.split("JVM pid: ", -1)).hasSize(3);
		// The CPU line must appear at least twice; more are allowed.
		assertThat(log.split("CPU Used Of All:", -1).length).isGreaterThan(2);
		assertThat(log.split("File System : 0", -1)).hasSize(3);
		assertThat(log.split("Total Of Swap :", -1)).hasSize(3);
		// The stopwatch line names the fully qualified method, and no monitor error may be logged.
		assertThat(log).contains("== com.lc.ibps.demo.provider.DemoProvider." + method + " used ")
				.doesNotContain("monitor error");
	}

	@Test
	void sigarReportAndCpuLimitOnDemand(CapturedOutput output) throws Exception {
		int start = output.getOut().length();
		SigarUtil.monitor();
		// A limit of 1 must not produce a Limit line.
		SigarUtil.cpuUsed(1D);
		assertThat(output.getOut().substring(start))
				.contains("Operating System Name:", "File System : 0", "CPU Used Of All:", "Total Of Memory :", "Inter Name :")
				.doesNotContain("Limit:");
		// 两次采样间隔过短时 Sigar 的 CPU 使用率为 NaN
		Thread.sleep(500L);
		SigarUtil.cpuUsed(-1D);
		// A limit of -1 must log a WARN line that prints the limit as -100.0%.
		assertThat(output.getOut().substring(start)).contains("WARN").contains("> Limit:    -100.0%");
	}

	@Test
	void unreadableFileSystemIsSkipped(@TempDir Path dir, CapturedOutput output) throws Exception {
		// 被上层挂载遮住的挂载点仍在挂载列表中，但读不到用量
		Path hidden = dir.resolve("hidden");
		hidden.toFile().mkdir();
		// assumeTrue skips the test instead of failing it when mount is not permitted.
		assumeTrue(run("mount", "-t", "tmpfs", "none", hidden.toString()));
		try {
			// Mounting over the parent hides the first mount, which still shows in the mount list.
			assumeTrue(run("mount", "-t", "tmpfs", "none", dir.toString()));
			int start = output.getOut().length();
			SigarUtil.monitor();
			assertThat(output.getOut().substring(start)).contains("Dir Name :    " + hidden, "Dir Name :    " + dir,
					"CPU Used Of All:", "Total Of Memory :", "Inter Name :");
		} finally {
			// Unmounted in reverse order, so the parent comes off before the child it was hiding.
			run("umount", dir.toString());
			run("umount", hidden.toString());
		}
	}

	private static boolean run(String... command) throws Exception {
		// inheritIO sends the command's output to the test console; success means exit code 0.
		return new ProcessBuilder(command).inheritIO().start().waitFor() == 0;
	}

	@Test
	void jvmReportOnDemand(CapturedOutput output) {
		int start = output.getOut().length();
		JvmUtil.jvmInfo();
		Map<String, Object> info = JvmUtil.jvmBaseInfo();
		// Used memory must be positive and no larger than the maximum.
		assertThat((Long) info.get(com.lc.ibps.base.core.util.JvmUtil.KEY_USED)).isPositive()
				.isLessThanOrEqualTo((Long) info.get(com.lc.ibps.base.core.util.JvmUtil.KEY_MAX));
		assertThat(output.getOut().substring(start)).contains("INFO").contains("JVM pid: " + JvmUtil.getPid() + ",");
		assertThat(JvmUtil.getPid()).isEqualTo(String.valueOf(ProcessHandle.current().pid()));
	}
}
