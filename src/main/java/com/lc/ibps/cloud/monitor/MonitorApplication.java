/*
 * Boot entry point for the monitor service, plus a Redis template for Serializable values.
 */
package com.lc.ibps.cloud.monitor;

import java.io.Serializable;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Scanning all of com.lc.ibps picks up components in other packages, such as EnvUtil.
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class MonitorApplication {

	public static void main(String[] args) {
		SpringApplication.run(MonitorApplication.class, args);
	}

	@Bean
	public RedisTemplate<String, Serializable> serializableRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
		RedisTemplate<String, Serializable> template = new RedisTemplate<>();
		template.setConnectionFactory(redisConnectionFactory);
		template.setKeySerializer(RedisSerializer.string());
		template.setHashKeySerializer(RedisSerializer.string());
		template.setValueSerializer(RedisSerializer.java());
		template.setHashValueSerializer(RedisSerializer.java());
		return template;
	}
}
