/*
 * Registers the monitoring wiring: a customizer that tags the registry's meters with the
 * application name, and three advisors. Each advisor pairs an interceptor's pointcut with that
 * interceptor, so Spring's auto-proxying can apply them. Bean methods receive their interceptors
 * as parameters, which fits proxyBeanMethods=false because no bean method calls another.
 */
package com.lc.ibps.cloud.monitor.config;

import com.lc.ibps.cloud.monitor.aop.JvmMethodInterceptor;
import com.lc.ibps.cloud.monitor.aop.SigarMethodInterceptor;
import com.lc.ibps.cloud.monitor.aop.StopWatchMethodIntercepotor;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.aop.Advisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class MonitorConfigure {

    /**
     * No default is given, so startup fails when spring.application.name is not set.
     */
    @Value("${spring.application.name}")
    private String application;

    @Bean
    public MeterRegistryCustomizer<MeterRegistry> meterRegistryCustomizer() {
        // For example, with the name order-service the meters get the tag
        // application=order-service.
        return registry -> registry.config().commonTags("application", application);
    }

    @Bean
    public Advisor jvmDefaultAdvisor(JvmMethodInterceptor jvmMethodInterceptor) {
        return new DefaultPointcutAdvisor(jvmMethodInterceptor.createPointcut(), jvmMethodInterceptor);
    }

    @Bean
    public Advisor sigarDefaultAdvisor(SigarMethodInterceptor sigarMethodInterceptor) {
        return new DefaultPointcutAdvisor(sigarMethodInterceptor.createPointcut(), sigarMethodInterceptor);
    }

    @Bean
    public Advisor stopWatchDefaultAdvisor(StopWatchMethodIntercepotor stopWatchMethodIntercepotor) {
        return new DefaultPointcutAdvisor(stopWatchMethodIntercepotor.createPointcut(), stopWatchMethodIntercepotor);
    }
}
