/*
 * Samples host CPU, disk and memory through SigarUtil around the same provider methods the JVM
 * interceptor matches, with settings bound under aop.sigar. Before the call, after it and on an
 * exception, monitor() runs the three readings in turn, each time only if isEnabled() is true.
 */
package com.lc.ibps.cloud.monitor.aop;

import com.lc.ibps.base.core.spring.annotation.AbsMethodInterceptor;
import com.lc.ibps.cloud.monitor.utils.SigarUtil;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 监控切面。
 * 
 */
@Configuration
@ConfigurationProperties(prefix = "aop.sigar")
public class SigarMethodInterceptor extends AbsMethodInterceptor {
	private static Logger logger = LoggerFactory.getLogger(SigarMethodInterceptor.class);

	@Override
	protected String[] defExpression() {
		return new String[] { "execution(public * com.lc.ibps..*.provider..*.*(..))" };
	}

	@Override
	protected String[] defExcludes() {
		return null;
	}

	@Override
	protected boolean hasRtn() {
		return false;
	}

	@Override
	protected Object before(MethodInvocation invocation) {
		if (isEnabled()) {
			monitor();
		}
		return null;
	}

	@Override
	protected void after(MethodInvocation invocation) {
		if (isEnabled()) {
			monitor();
		}
	}

	@Override
	protected void thr(MethodInvocation invocation, Exception e) {
		if (isEnabled()) {
			monitor();
		}
	}

	/**
	 * An exception from any reading is logged and swallowed, so monitoring does not break the
	 * intercepted call; a failure in one reading skips the readings after it for that call.
	 */
	private void monitor() {
		try {
			SigarUtil.cpu();
			SigarUtil.disk();
			SigarUtil.memory();
		} catch (Exception e) {
			logger.error("monitor error:", e);
		}
	}

}
