/*
 * Declares the cache operations dmo relies on: string lists under a key that can be appended to,
 * read whole or by index, trimmed by index, removed or given a lifetime, plus lists of ICacheable
 * objects and single string values. Timeouts pair an amount with a TimeUnit, as in the JDK
 * concurrency API.
 */
package kd.bos.dmo.plugin.cache;

import java.util.List;
import java.util.concurrent.TimeUnit;

public interface IDmoCacheService {

    int addList(String key, String[] values);

    int addList(String key, String[] values, int timeout, TimeUnit timeUnit);

    String getListObject(String key, int index);

    List<String> getList(String key);

    void removeListObject(String key, int index);

    int getListLength(String key);

    <T extends ICacheable> int addCacheableList(String key, List<T> values);

    <T extends ICacheable> int addCacheableList(String key, List<T> values, int timeout, TimeUnit timeUnit);

    <T extends ICacheable> T getCacheableListObject(String key, int index, Class<T> clazz);

    <T extends ICacheable> List<T> getCacheableList(String key, Class<T> clazz);

    void removeList(String key);

    void expireAfter(String key, int timeout, TimeUnit timeUnit);

    void set(String key, String value, int timeout, TimeUnit timeUnit);

    String getValue(String key);
}
