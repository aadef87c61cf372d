/*
 * Shared part of the dmo cache services. The add without a timeout stores the list with no expiry
 * (NO_EXPIRY). Lists of ICacheable objects are kept as lists of JSON strings through the string
 * list operations of the subclass, one JSON object per element, so every implementation that
 * stores strings can store them too.
 */
package kd.bos.dmo.plugin.cache;

import com.kingdee.bos.qing.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * dmo缓存服务基类，可缓存对象以JSON字符串形式存放
 */
public abstract class AbstractDmoCacheService implements IDmoCacheService {

    /**
     * A timeout of this value (or any value of 0 or less) stores without expiry.
     */
    protected static final int NO_EXPIRY = -1;

    @Override
    public int addList(String key, String[] values) {
        return addList(key, values, NO_EXPIRY, TimeUnit.SECONDS);
    }

    @Override
    public <T extends ICacheable> int addCacheableList(String key, List<T> values) {
        return addCacheableList(key, values, NO_EXPIRY, TimeUnit.SECONDS);
    }

    @Override
    public <T extends ICacheable> int addCacheableList(String key, List<T> values, int timeout, TimeUnit timeUnit) {
        String[] jsonValues = new String[values.size()];
        for (int i = 0; i < jsonValues.length; i++) {
            jsonValues[i] = JsonUtil.encodeToString(values.get(i));
        }
        return addList(key, jsonValues, timeout, timeUnit);
    }

    @Override
    public <T extends ICacheable> T getCacheableListObject(String key, int index, Class<T> clazz) {
        String jsonValue = getListObject(key, index);
        return jsonValue == null ? null : JsonUtil.decodeFromString(jsonValue, clazz);
    }

    /**
     * Returns null when the underlying getList does, as the JVM service does for a missing key.
     */
    @Override
    public <T extends ICacheable> List<T> getCacheableList(String key, Class<T> clazz) {
        List<String> jsonValues = getList(key);
        if (jsonValues == null) {
            return null;
        }
        List<T> values = new ArrayList<>(jsonValues.size());
        for (String jsonValue : jsonValues) {
            values.add(JsonUtil.decodeFromString(jsonValue, clazz));
        }
        return values;
    }
}
