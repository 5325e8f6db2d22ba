/*
 * Holds one instance's JVM monitoring history and turns it into a line-chart option. The add
 * methods append to bounded FIFO queues, and addTimeline also stamps the timestamp used for
 * freshness checks. getOption() then puts those same queues into the chart map as the x-axis
 * labels and series data. Jackson skips the queue properties themselves, so in JSON they appear
 * only inside option.
 */
package com.lc.ibps.cloud.monitor.meter;

import cn.hutool.core.date.DateUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Jvm监控数据
 */
public class MeterRegistryJvmModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds milliseconds from DateUtil.current(); it stays 0 until the first addTimeline call.
     */
    private long timestamp = 0;

    private String ip;

    /**
     * 是否有线程监控
     */
    private boolean threadLive = false;

    /**
     * java运行时环境制造商
     */
    private String vendor = System.getProperty("java.vendor");

    /**
     * java版本，以“java.version”属性
     */
    private String version = System.getProperty("java.version");

    /**
     * jvm
     */
    private String vm = System.getProperty("java.vm.name");

    /**
     * 最大内存
     */
    private Double memoryMax;

    /**
     * 已用内存
     */
    @JsonIgnore
    private Queue<Double> memoryUseds = new LinkedList<>();

    /**
     * 线程数
     */
    @JsonIgnore
    private Queue<Double> threadsLives = new LinkedList<>();

    /**
     * 时间线
     */
    @JsonIgnore
    private Queue<String> timelines = new LinkedList<>();

    /**
     * The vendor, version and vm fields start from the system properties of the JVM that
     * constructs the model.
     */
    public MeterRegistryJvmModel() {

    }

    /**
     * Lets a caller decide up front whether getOption() includes the thread series.
     */
    public MeterRegistryJvmModel(boolean threadLive) {
        this.threadLive = threadLive;
    }

    /**
     * Builds a new map on each call: an axis-triggered tooltip, a legend, grid margins, a category
     * x-axis of timelines, a value y-axis and one line series per metric. The thread legend entry
     * and thread series come first and appear only when threadLive is set, so the legend and
     * series stay in the same order.
     */
    public Map<String, Object> getOption() {
        Map<String, Object> option = Maps.newHashMap();
        // 提示框组件
        Map<String, Object> tooltip = Maps.newHashMap();
        tooltip.put("trigger", "axis");
        option.put("tooltip", tooltip);
        // 图与图之间的区别的图例组件
        Map<String, Object> legend = Maps.newHashMap();
        List<String> legendDatas = new ArrayList<>();
        if (isThreadLive()) {
            legendDatas.add("当前活跃线程数");
        }
        legendDatas.add("已用内存/MB");
        legend.put("data", legendDatas);
        option.put("legend", legend);
        // 布局网格
        Map<String, Object> grid = Maps.newHashMap();
        grid.put("left", "3%");
        grid.put("right", "4%");
        grid.put("bottom", "3%");
        grid.put("containLabel", true);
        option.put("grid", grid);
        // 直角坐标系X轴
        Map<String, Object> xAxis = Maps.newHashMap();
        xAxis.put("type", "category");
        xAxis.put("boundaryGap", false);
        // The queue itself is put in, not a copy, so values added later also appear in an option
        // that was already built.
        xAxis.put("data", timelines);
        option.put("xAxis", xAxis);
        // 直角坐标系Y轴
        Map<String, Object> yAxis = Maps.newHashMap();
        yAxis.put("type", "value");
        yAxis.put("minInterval", 1);

        Map<String, Object> axisLine = Maps.newHashMap();
        axisLine.put("show", true);
        yAxis.put("axisLine", axisLine);

        option.put("yAxis", yAxis);
        // 系列列表
        List<Map<String, Object>> series = new ArrayList<>();
        if (isThreadLive()) {
            series.add(createSeries("当前活跃线程数", getThreadsLives()));
        }
        series.add(createSeries("已用内存/MB", getMemoryUseds()));
        option.put("series", series);
        return option;
    }

    private Map<String, Object> createSeries(String name, Queue<Double> datas) {
        Map<String, Object> series = Maps.newHashMap();
        series.put("name", name);
        series.put("type", "line");
        series.put("data", datas);
        return series;
    }

    public String getVendor() {
        return vendor;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isThreadLive() {
        return threadLive;
    }

    public void setThreadLive(boolean threadLive) {
        this.threadLive = threadLive;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVm() {
        return vm;
    }

    public void setVm(String vm) {
        this.vm = vm;
    }

    public Double getMemoryMax() {
        return memoryMax;
    }

    public void setMemoryMax(Double memoryMax) {
        this.memoryMax = memoryMax;
    }

    public Queue<Double> getThreadsLives() {
        return threadsLives;
    }

    public void setThreadsLives(Queue<Double> threadsLives) {
        this.threadsLives = threadsLives;
    }

    /**
     * Drops the oldest value only when the size equals maximumSize exactly. For example, with a
     * cap of 3, [1,2,3] plus 4 gives [2,3,4]; a queue already longer than the cap is not
     * shortened.
     */
    public void addThreadsLive(Double threadsLive, long maximumSize) {
        if (this.threadsLives.size() == maximumSize) {
            this.threadsLives.poll();
        }
        this.threadsLives.add(threadsLive);
    }

    public Queue<Double> getMemoryUseds() {
        return memoryUseds;
    }

    public void setMemoryUseds(Queue<Double> memoryUseds) {
        this.memoryUseds = memoryUseds;
    }

    /**
     * Applies the same bounded append as addThreadsLive to the memory series.
     */
    public void addMemoryUsed(Double memoryUsed, long maximumSize) {
        if (this.memoryUseds.size() == maximumSize) {
            this.memoryUseds.poll();
        }
        this.memoryUseds.add(memoryUsed);
    }

    public Queue<String> getTimelines() {
        return timelines;
    }

    public void setTimelines(Queue<String> timelines) {
        this.timelines = timelines;
    }

    /**
     * Besides the bounded append, records the current time as the model's timestamp, which
     * getAll() in JvmMeterRegistryMonitor checks.
     */
    public void addTimeline(String timeline, long maximumSize) {
        if (this.timelines.size() == maximumSize) {
            this.timelines.poll();
        }
        this.timelines.add(timeline);
        setTimestamp(DateUtil.current());
    }
}
