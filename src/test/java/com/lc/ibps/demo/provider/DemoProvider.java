/*
 * REST endpoints used as the advised target in tests: /demo/hello returns a value, and /demo/fail
 * always throws.
 */
package com.lc.ibps.demo.provider;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试用的服务方 provider。
 */
@RestController
@RequestMapping("/demo")
public class DemoProvider {

	@GetMapping("/hello")
	public String hello() {
		return "hello";
	}

	@GetMapping("/fail")
	public String fail() {
		// Gives the tests a known exception type and message to check for rethrowing.
		throw new IllegalStateException("demo failure");
	}
}
