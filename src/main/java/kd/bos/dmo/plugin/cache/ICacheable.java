/*
 * Marks the objects that IDmoCacheService may keep in its cacheable lists. Such objects are cached
 * as JSON, so they need to be plain beans that JsonUtil can encode and decode.
 */
package kd.bos.dmo.plugin.cache;

/**
 * 可缓存对象标记接口
 */
public interface ICacheable {
}
