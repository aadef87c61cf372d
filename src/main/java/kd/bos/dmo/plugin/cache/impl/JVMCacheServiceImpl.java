/*
 * Keeps dmo cache lists and single string values in two static in-process concurrent maps shared
 * by every instance, with no per-key expiry. A list is changed only inside its map entry's atomic
 * compute, so concurrent appends and the periodic clear lose nothing and revive no cleared list.
 * Once start is called, a single scheduler thread empties both maps on a fixed period, and stop
 * shuts that thread down.
 */
package kd.bos.dmo.plugin.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.dmo.plugin.cache.AbstractDmoCacheService;

/**
 * 基于JVM内存的缓存服务，启动后定时整体清空
 */
public class JVMCacheServiceImpl extends AbstractDmoCacheService {

    /**
     * One minute, used both as the delay before the first clear and as the period between clears,
     * so with start at time zero the map is emptied at 60 s, 120 s and so on.
     */
    private static long ttlIntervalMillis = TimeUnit.MINUTES.toMillis(1);

    static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private static Runnable task;

    private static Map<String, List<String>> map = new ConcurrentHashMap<>();

    private static Map<String, String> valueMap = new ConcurrentHashMap<>();

    public static void stop() {
        scheduler.shutdown();
    }

    private static class CleanTask implements Runnable {
        @Override
        public void run() {
            map.clear();
            valueMap.clear();
        }
    }

    public static void start() {
        task = new CleanTask();
        // Each call schedules one more CleanTask; after stop, the executor rejects new tasks.
        scheduler.scheduleAtFixedRate(task, ttlIntervalMillis, ttlIntervalMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public int addList(String key, String[] values, int timeout, TimeUnit timeUnit) {
        List<String> list = map.compute(key, (k, old) -> {
            List<String> merged = old != null ? old : Collections.synchronizedList(new ArrayList<>(16));
            for (String value : values) {
                merged.add(value);
            }
            return merged;
        });
        return list.size();
    }

    @Override
    public String getListObject(String key, int index) {
        List<String> list = map.get(key);
        // Returns null for a missing or empty list; an out-of-range index on a non-empty list
        // throws from List.get.
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list.get(index);
    }

    @Override
    public List<String> getList(String key) {
        return map.get(key);
    }

    @Override
    public void removeListObject(String key, int index) {
        map.computeIfPresent(key, (k, list) -> {
            list.remove(index);
            return list;
        });
    }

    @Override
    public int getListLength(String key) {
        List<String> list = map.get(key);
        return list != null ? list.size() : 0;
    }

    @Override
    public void removeList(String key) {
        map.remove(key);
    }

    @Override
    public void expireAfter(String key, int timeout, TimeUnit timeUnit) {

    }

    @Override
    public void set(String key, String value, int timeout, TimeUnit timeUnit) {
        // A null value deletes the key instead of storing null.
        if (value == null) {
            valueMap.remove(key);
        } else {
            valueMap.put(key, value);
        }
    }

    @Override
    public String getValue(String key) {
        return valueMap.get(key);
    }
}
