/*
 * Hooks a JVM sampling call onto provider methods. The AspectJ expression selects public methods
 * of types in any package below com.lc.ibps that has a provider segment. JvmUtil.jvm() runs before
 * the call, after it and when it throws, each time only if isEnabled() from the base class is
 * true. Settings bind under the aop.jvm prefix.
 */
package com.lc.ibps.cloud.monitor.aop;

import com.lc.ibps.base.core.spring.annotation.AbsMethodInterceptor;
import com.lc.ibps.cloud.monitor.utils.JvmUtil;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 监控切面。
 * 
 */
@Configuration
@ConfigurationProperties(prefix = "aop.jvm")
public class JvmMethodInterceptor extends AbsMethodInterceptor {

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
			JvmUtil.jvm();
		}
		return null;
	}

	@Override
	protected void after(MethodInvocation invocation) {
		if (isEnabled()) {
			JvmUtil.jvm();
		}
	}

	@Override
	protected void thr(MethodInvocation invocation, Exception e) {
		if (isEnabled()) {
			JvmUtil.jvm();
		}
	}
}
