/*
 * Serves the monitor's per-instance models as JSON at /jvm-ui-monitor-resources. The mapping names
 * no HTTP method, so it accepts any method. @ApiIgnore keeps the endpoint out of the springfox API
 * docs.
 */
package com.lc.ibps.cloud.monitor.meter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

/**
 * JVM指标监控
 *
 */
@RestController
@ApiIgnore
@RequestMapping("/jvm-ui-monitor-resources")
public class JvmMonitorProvider {
  private JvmMeterRegistryMonitor jvmMeterRegistryMonitor;

  @Autowired
  public JvmMonitorProvider(JvmMeterRegistryMonitor jvmMeterRegistryMonitor) {
    this.jvmMeterRegistryMonitor = jvmMeterRegistryMonitor;
  }

  @RequestMapping
  @ResponseBody
  public ResponseEntity<List<MeterRegistryJvmModel>> index() {
    // Always answers 200, with an empty list when Redis holds no fresh entries.
    return new ResponseEntity<List<MeterRegistryJvmModel>>(this.jvmMeterRegistryMonitor.getAll(), HttpStatus.OK);
  }
}
