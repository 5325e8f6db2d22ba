/*
 * Collects a rolling history of JVM memory use, and optionally live thread counts, for this
 * instance and shares it across instances through Redis. start() schedules a task; each run
 * appends a sample to the single shared model via add(), then writes that model to a Redis hash
 * via writeToRedis(). getAll() reads every instance's model back from the hash and keeps those
 * updated within the last minute. The scheduled task changes the model in place, and get() returns
 * that same object.
 */
package com.lc.ibps.cloud.monitor.meter;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.ScheduledUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.monitor.utils.JvmUtil;

import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * JVM指标监控
 */
@Component
public class JvmMeterRegistryMonitor {
    private static final Logger log = LoggerFactory.getLogger(JvmMeterRegistryMonitor.class);
    private static final String REDIS_KEY = "meter.registry.monitor.jvm";

    /**
     * enabled decides whether sampling is scheduled at all, threadLive adds the live-thread
     * series, and maximumSize caps the length of each series (300 by default).
     */
    @Value("${com.lc.jvm.meter-registry.enabled:true}")
    private boolean enabled;

    @Value("${com.lc.jvm.meter-registry.thread-live.enabled:false}")
    private boolean threadLive;

    @Value("${com.lc.jvm.meter-registry.maximum-size:300}")
    private long maximumSize;

    private MeterRegistry meterRegistry;
    private RedisTemplate<String, Serializable> redisTemplate;

    @Autowired
    public void setMeterRegistry(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Autowired
    public void setRedisTemplate(RedisTemplate<String, Serializable> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    private MeterRegistryJvmModel model = new MeterRegistryJvmModel();

    private static final String METER_KEY_JVM = "jvm";
    // 当前活跃线程数
    private static final String METER_KEY_JVM_THREADS_LIVE = "jvm.threads.live";
    private static final String METER_MEASUREMENT_KEY_VALUE = "VALUE";

    public MeterRegistryJvmModel get() {
        return model;
    }

    /**
     * Without Redis only the local model is returned. With Redis, the hash key is
     * meter.registry.monitor.jvm.<application name> and each field is one instance's ip:port.
     */
    public List<MeterRegistryJvmModel> getAll() {
        if (BeanUtils.isEmpty(redisTemplate)) {
            List<MeterRegistryJvmModel> data = new ArrayList<>();
            data.add(model);
            return data;
        }
        String key = StringUtil.build(REDIS_KEY, ".", EnvUtil.getApplicationName());
        Set<Object> keys = redisTemplate.opsForHash().keys(key);
        List<MeterRegistryJvmModel> data = new ArrayList<>();
        if (BeanUtils.isEmpty(keys)) {
            return data;
        }
        for (Object hashKey : keys) {
            MeterRegistryJvmModel value = (MeterRegistryJvmModel) redisTemplate.opsForHash().get(key, hashKey);
            if (BeanUtils.isNotEmpty(value)) {
                // Freshness check: at 10:00:30 a model stamped 09:59:50 is kept and one stamped
                // 09:59:20 is skipped. Stale entries are only filtered here, not deleted.
                Date when = DateUtil.offset(DateUtil.date(), DateField.MINUTE, -1);
                if (DateTime.of(value.getTimestamp()).after(when)) {
                    data.add(value);
                }

            }
        }
        return data;
    }

    /**
     * Does nothing when disabled; otherwise wraps one sampling round in a Function and hands it to
     * ScheduledUtil under the label jvm-meter-registry.
     */
    @PostConstruct
    public void start() {
        if (!this.enabled) {
            return;
        }
        Function<Void, Void> execution = new Function<Void, Void>() {
            @Override
            public Void apply(Void t) {
                try {
                    // The HH:mm:ss label becomes this round's x-axis entry, for example 14:05:09.
                    String timeline = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                    if (BeanUtils.isEmpty(meterRegistry)) {
                        return null;
                    }
                    add(timeline);
                    writeToRedis();
                } catch (Exception e) {
                    // Failures in a round are logged here rather than escaping the Function.
                    log.error("{}", e.getMessage(), e);
                }
                return null;
            }
        };
        ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "jvm-meter-registry", 60L, 1L, TimeUnit.SECONDS, execution);
    }

    /**
     * Overwrites this instance's field with the current model each round, which refreshes the
     * timestamp that getAll() filters on.
     */
    private void writeToRedis() {
        if (BeanUtils.isEmpty(redisTemplate)) {
            return;
        }
        String key = StringUtil.build(REDIS_KEY, ".", EnvUtil.getApplicationName());
        String dataKey = StringUtil.build(EnvUtil.getApplicationClientIp(), ":", EnvUtil.getServerPort());
        redisTemplate.opsForHash().put(key, dataKey, get());
    }

    /**
     * Order matters: addTimeline also stamps the model's timestamp. Each round adds one timeline
     * entry and one memory entry, so the series line up by index. The Long casts unbox, so a
     * missing key in the jvmBaseInfo() map throws and the round is logged as failed.
     */
    private void add(String timeline) {
        this.model.setIp(StringUtil.build(EnvUtil.getApplicationClientIp(), ":", EnvUtil.getServerPort()));
        this.model.addTimeline(timeline, maximumSize);
        this.model.setThreadLive(this.threadLive);

        Map<String, Object> jvmBaseInfo = JvmUtil.jvmBaseInfo();
        this.model.setMemoryMax(createDouble((Long) jvmBaseInfo.get(com.lc.ibps.base.core.util.JvmUtil.KEY_MAX)));
        this.model.addMemoryUsed(createDouble((Long) jvmBaseInfo.get(com.lc.ibps.base.core.util.JvmUtil.KEY_USED)), maximumSize);

        // With the thread series on, every meter whose name starts with jvm is passed to fillData,
        // which records only jvm.threads.live.
        if (this.threadLive) {
            if (Objects.isNull(meterRegistry)) {
                this.model.addThreadsLive(0D, maximumSize);
                return;
            }
            List<Meter> meters = this.meterRegistry.getMeters();
            for (Meter meter : meters) {
                Meter.Id id = meter.getId();
                String name = id.getName();
                if (name.startsWith(METER_KEY_JVM)) {
                    fillData(this.model, meter);
                }
            }
        }
    }

    /**
     * A scale of 0 leaves a whole number unchanged, so this just converts the long to a double,
     * for example 536870912 -> 536870912.0.
     */
    private double createDouble(long l) {
        BigDecimal bigDecimal = new BigDecimal(l);
        return bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Takes the first measurement whose statistic is VALUE; if there is none, null is appended to
     * the thread series. Values are rounded half up, for example 41.5 -> 42.0.
     */
    private void fillData(MeterRegistryJvmModel model, Meter meter) {
        Meter.Id id = meter.getId();
        String name = id.getName();
        Iterable<Measurement> measurements = meter.measure();
        Double value = null;
        for (Measurement measurement : measurements) {
            if (measurement.getStatistic().name().equals(METER_MEASUREMENT_KEY_VALUE)) {
                value = measurement.getValue();
                break;
            }
        }

        if (METER_KEY_JVM_THREADS_LIVE.equalsIgnoreCase(name)) {
            if (Objects.nonNull(value)) {
                BigDecimal bigDecimal = new BigDecimal(value);
                value = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            model.addThreadsLive(value, maximumSize);
        }
    }

}
