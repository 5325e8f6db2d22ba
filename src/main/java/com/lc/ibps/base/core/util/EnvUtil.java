/*
 * Lets static code read the application name, server port and local IP without injecting Spring's
 * Environment.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.net.NetUtil;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 读取运行中应用的 Spring Environment。
 */
@Component
public class EnvUtil implements EnvironmentAware {
	/**
	 * Static and filled in only when Spring creates this component. Any getter called before then
	 * fails with a NullPointerException.
	 */
	private static Environment environment;

	@Override
	public void setEnvironment(Environment environment) {
		EnvUtil.environment = environment;
	}

	public static String getApplicationName() {
		return environment.getProperty("spring.application.name");
	}

	public static String getServerPort() {
		// Falls back to "8080" when server.port is not set.
		return environment.getProperty("server.port", "8080");
	}

	public static String getApplicationClientIp() {
		return NetUtil.getLocalhostStr();
	}
}
