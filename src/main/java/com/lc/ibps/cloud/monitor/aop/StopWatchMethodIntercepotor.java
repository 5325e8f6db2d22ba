/*
 * Times provider method calls and logs each duration at debug level, with settings under
 * aop.stopwatch. before() starts a StopWatch named after the method and stores it in a
 * thread-local. after() and thr() both go through removeLocal(), which stops the watch, logs it
 * and clears the thread-local. For that reason the stop must happen on the thread that ran
 * before().
 */
package com.lc.ibps.cloud.monitor.aop;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.lc.ibps.base.core.spring.annotation.AbsMethodInterceptor;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StopWatch;

/**
 * 监控切面。
 * 
 */
@Configuration
@ConfigurationProperties(prefix = "aop.stopwatch")
public class StopWatchMethodIntercepotor extends AbsMethodInterceptor {
	private static Logger logger = LoggerFactory.getLogger(StopWatchMethodIntercepotor.class);

	/**
	 * Holds one watch per thread at a time; TransmittableThreadLocal is an InheritableThreadLocal,
	 * so child threads can also see the value.
	 */
	private ThreadLocal<StopWatch> localWatch = new TransmittableThreadLocal<StopWatch>();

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
			String method = getMethod(invocation);
			StopWatch watch = new StopWatch();
			watch.start(method);
			localWatch.set(watch);
		}
		return null;
	}

	@Override
	protected void after(MethodInvocation invocation) {
		removeLocal();
	}

	@Override
	protected void thr(MethodInvocation invocation, Exception e) {
		removeLocal();
	}

	/**
	 * Logs for example "== com.x.provider.FooProvider.save used 12 ms."; remove() runs even when
	 * no running watch was found, so nothing is left on pooled threads.
	 */
	private void removeLocal() {
		if (isEnabled()) {
			StopWatch watch = localWatch.get();
			if (null != watch && watch.isRunning()) {
				watch.stop();
				if (logger.isDebugEnabled()) {
					logger.debug("== {} used {} ms.", watch.getLastTaskName(), watch.getLastTaskTimeMillis());
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("watch is null.");
				}
			}
			localWatch.remove();
		}
	}

	/**
	 * Uses the declaring class, so an inherited method is named after the class that declares it,
	 * not the bean's own class.
	 */
	private String getMethod(MethodInvocation invocation) {
		Method method = invocation.getMethod();
		String className = method.getDeclaringClass().getName();
		StringBuilder builder = new StringBuilder();
		builder.append(className).append(".").append(method.getName());
		return builder.toString();
	}
}
