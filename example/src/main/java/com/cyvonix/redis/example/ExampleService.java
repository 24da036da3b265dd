/*
 * Saves each id in Redis under a lock whose key is LOCK_PREFIX plus the id. It returns the value
 * read back, a shared counter raised by one, and whether the lock key exists during the call.
 */
package com.cyvonix.redis.example;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import com.cyvonix.redis.DistributedLock;
import com.cyvonix.redis.RedisCacheTemplate;

import org.springframework.stereotype.Service;

/**
 * 示例服务：在分布式锁下保存参数并计数
 *
 */
@Service
public class ExampleService
{
    /**
     * Must match the literal in the lock expression on store, because ExampleApplication and the
     * locked check rebuild the lock key from this constant.
     */
    static final String LOCK_PREFIX = "example:lock:";

    @Resource
    private RedisCacheTemplate redisCacheTemplate;

    @DistributedLock(key = "'example:lock:' + #id")
    public Map<String, Object> store(String id)
    {
        redisCacheTemplate.setObject("example:value:" + id, id, 60);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("value", redisCacheTemplate.getObject("example:value:" + id));
        // The counter key carries no id, so every id and every run raise the same count.
        result.put("counter", redisCacheTemplate.increment("example:counter", 1));
        result.put("locked", redisCacheTemplate.hasKey(LOCK_PREFIX + id));
        return result;
    }
}
