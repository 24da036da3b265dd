package com.cyvonix.redis;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Redis操作模板
 *
 */
public class RedisCacheTemplate
{
    private static final Logger log = LoggerFactory.getLogger(RedisCacheTemplate.class);

    private StringRedisTemplate stringRedisTemplate;

    private ObjectMapper objectMapper;

    /**
     * Holds this thread's lock tokens by key between lock and unlock. Because it is inheritable,
     * child threads start with a copy of the parent's tokens. A nested lock on another key keeps
     * the outer token.
     */
    private static final ThreadLocal<Map<String, String>> THREAD_LOCK = new InheritableThreadLocal<>()
    {
        @Override
        protected Map<String, String> initialValue()
        {
            return new HashMap<>();
        }

        @Override
        protected Map<String, String> childValue(Map<String, String> parentValue)
        {
            return new HashMap<>(parentValue);
        }
    };

    private static final String UNLOCK_LUA;

    static
    {
        StringBuilder sb = new StringBuilder();
        // Compare-and-delete runs atomically in Redis, so a key that expired and was taken by
        // another holder is not removed by the old owner.
        sb.append("if redis.call(\"get\",KEYS[1]) == ARGV[1] ");
        sb.append("then ");
        sb.append("    return redis.call(\"del\",KEYS[1]) ");
        sb.append("else ");
        sb.append("    return 0 ");
        sb.append("end ");
        UNLOCK_LUA = sb.toString();
    }

    protected RedisCacheTemplate(StringRedisTemplate stringRedisTemplate, ObjectMapper objectMapper)
    {
        this.stringRedisTemplate = stringRedisTemplate;
        this.objectMapper = objectMapper;
    }

    private boolean setRedisLock(String key, long keepMills)
    {
        try
        {
            RedisCallback<Boolean> callback = connection -> {
                // A fresh random token is created for each attempt and stored before SET runs. On
                // success the thread-local therefore holds the token that was actually written.
                String uuid = UUID.randomUUID().toString();
                THREAD_LOCK.get().put(key, uuid);
                // SET with NX and PX acquires the lock and sets its expiry in one command, so the
                // key is never left without a TTL.
                return connection.set(key.getBytes(StandardCharsets.UTF_8),
                        uuid.getBytes(StandardCharsets.UTF_8),
                        Expiration.milliseconds(keepMills),
                        RedisStringCommands.SetOption.SET_IF_ABSENT);
            };
            Boolean result = stringRedisTemplate.execute(callback);
            // A null reply, for example inside a pipeline or transaction, is treated as not
            // acquired.
            return Optional.ofNullable(result).orElse(false);
        }
        catch (Exception ex)
        {
            log.error("Set redis occured an exception", ex);
            // Connection errors count as a failed attempt, so lock() keeps retrying instead of
            // throwing.
            return false;
        }
    }

    /**
     * 序列化对象为字符串
     */
    public String serialize(Object value)
    {
        try
        {
            if (null == value)
            {
                // A null value serializes to null, and storing it then depends on how the template
                // handles a null value.
                return null;
            }
            return objectMapper.writeValueAsString(value);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 反序列化字符串为对象
     */
    public <T> T deserialize(String value)
    {
        // Reading into Object.class yields Maps, Lists or plain values, not the caller's
        // original type; the cast is unchecked. getObject with a type reads into that type.
        return (T) deserialize(value, Object.class);
    }

    private <T> T deserialize(String value, Class<T> type)
    {
        try
        {
            // Null, empty or whitespace-only input gives null instead of a parse error.
            if (!StringUtils.hasText(value))
            {
                return null;
            }
            return objectMapper.readValue(value, type);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 获取锁
     *
     * @param key Key
     * @return true-成功，false-失败
     */
    public boolean lock(String key)
    {
        return lock(key, DistributedLock.KEEP_MILLIS, DistributedLock.RETRY_TIMES,
                DistributedLock.SLEEP_MILLIS);
    }

    /**
     * 获取锁
     *
     * @param key        Key
     * @param retryTimes retryTimes
     * @return true-成功，false-失败
     */
    public boolean lock(String key, int retryTimes)
    {
        return lock(key, DistributedLock.KEEP_MILLIS, retryTimes, DistributedLock.SLEEP_MILLIS);
    }

    /**
     * 获取锁
     *
     * @param key         Key
     * @param retryTimes  retryTimes
     * @param sleepMillis sleepMillis
     * @return true-成功，false-失败
     */
    public boolean lock(String key, int retryTimes, long sleepMillis)
    {
        return lock(key, DistributedLock.KEEP_MILLIS, retryTimes, sleepMillis);
    }

    /**
     * 获取锁
     *
     * @param key       Key
     * @param keepMills keepMills
     * @return true-成功，false-失败
     */
    public boolean lock(String key, long keepMills)
    {
        return lock(key, keepMills, DistributedLock.RETRY_TIMES, DistributedLock.SLEEP_MILLIS);
    }

    /**
     * 获取锁
     *
     * @param key        Key
     * @param keepMills  keepMills
     * @param retryTimes retryTimes
     * @return true-成功，false-失败
     */
    public boolean lock(String key, long keepMills, int retryTimes)
    {
        return lock(key, keepMills, retryTimes, DistributedLock.SLEEP_MILLIS);
    }

    /**
     * 获取锁
     *
     * @param key         Key
     * @param keepMills   keepMills
     * @param retryTimes  retryTimes
     * @param sleepMillis sleepMillis
     * @return true-成功，false-失败
     */
    public boolean lock(String key, long keepMills, int retryTimes, long sleepMillis)
    {
        Assert.notNull(key, "Lock key must not be null");
        boolean result = setRedisLock(key, keepMills);
        // 如果获取锁失败，按照传入的重试次数进行重试
        while ((!result) && retryTimes-- > 0)
        {
            try
            {
                Thread.sleep(sleepMillis);
            }
            catch (InterruptedException ex)
            {
                // Interruption gives up immediately and restores the thread's interrupt flag.
                Thread.currentThread().interrupt();
                return false;
            }
            result = setRedisLock(key, keepMills);
        }

        if (!result)
        {
            // A failed attempt's token is dropped, so keys that were never locked do not pile up.
            THREAD_LOCK.get().remove(key);
        }
        return result;
    }

    /**
     * 释放锁
     *
     * @param key Key
     * @return true-成功，false-失败
     */
    public boolean unlock(String key)
    {
        try
        {
            RedisCallback<Boolean> callback = (connection) -> {
                String uuid = THREAD_LOCK.get().get(key);
                // The key and the stored token go to the script as KEYS[1] and ARGV[1]; the script
                // returns 1 only when this thread still owns the key.
                return connection.eval(UNLOCK_LUA.getBytes(), ReturnType.BOOLEAN, 1,
                        key.getBytes(StandardCharsets.UTF_8), uuid.getBytes(StandardCharsets.UTF_8));
            };
            Boolean result = stringRedisTemplate.execute(callback);
            return Optional.ofNullable(result).orElse(false);
        }
        catch (Exception ex)
        {
            log.error("Release distributed lock occured an exception", ex);
            return false;
        }
        finally
        {
            // The key's token is always cleared, even on failure, so it cannot leak into a later
            // lock on a pooled thread.
            THREAD_LOCK.get().remove(key);
        }
    }

    /**
     * 指定缓存失效时间
     *
     * @param key  键
     * @param time 时间(秒)
     * @return true-成功，false-失败
     */
    public boolean expire(String key, long time)
    {
        Boolean result = stringRedisTemplate.expire(key, time, TimeUnit.SECONDS);
        return Optional.ofNullable(result).orElse(false);
    }

    /**
     * 根据key获取过期时间
     *
     * @param key 键
     * @return 时间(秒)
     */
    public Long getExpire(String key)
    {
        return stringRedisTemplate.getExpire(key, TimeUnit.SECONDS);
    }

    /**
     * 判断key是否存在
     *
     * @param key 键
     * @return true-存在，false-不存在
     */
    public boolean hasKey(String key)
    {
        Boolean result = stringRedisTemplate.hasKey(key);
        return Optional.ofNullable(result).orElse(false);
    }

    /**
     * 查找匹配key
     *
     * @param pattern key
     * @return 匹配的key集合
     */
    public Set<String> keys(String pattern)
    {
        return stringRedisTemplate.keys(pattern);
    }

    /**
     * 删除缓存
     *
     * @param keys 可以传一个值 或多个
     */
    public void delete(String... keys)
    {
        if (!ObjectUtils.isEmpty(keys))
        {
            // One key uses the single-key delete; several keys are sent as one collection delete.
            if (keys.length == 1)
            {
                stringRedisTemplate.delete(keys[0]);
            }
            else
            {
                stringRedisTemplate.delete(Arrays.asList(keys));
            }
        }
    }

    /**
     * 普通缓存获取
     *
     * @param key 键
     * @return String
     */
    public String getString(String key)
    {
        return stringRedisTemplate.opsForValue().get(key);
    }

    /**
     * 普通缓存获取
     *
     * @param key 键
     * @return Object
     */
    public <T> T getObject(String key)
    {
        return deserialize(getString(key));
    }

    /**
     * 普通缓存获取
     *
     * @param key  键
     * @param type 类型
     * @return T
     */
    public <T> T getObject(String key, Class<T> type)
    {
        return deserialize(getString(key), type);
    }

    /**
     * 普通缓存放入
     *
     * @param key   键
     * @param value 值
     */
    public void setString(String key, String value)
    {
        setString(key, value, 0);
    }

    /**
     * 普通缓存放入并设置时间
     *
     * @param key   键
     * @param value 值
     * @param time  时间(秒) time要大于0 如果time小于等于0 将设置无限期
     */
    public void setString(String key, String value, long time)
    {
        // A time of 0 or less stores the value with no expiry.
        if (time > 0)
        {
            stringRedisTemplate.opsForValue().set(key, value, time, TimeUnit.SECONDS);
        }
        else
        {
            stringRedisTemplate.opsForValue().set(key, value);
        }
    }

    /**
     * 普通缓存放入
     *
     * @param key   键
     * @param value 值
     */
    public void setObject(String key, Object value)
    {
        setObject(key, value, 0);
    }

    /**
     * 普通缓存放入并设置时间
     *
     * @param key   键
     * @param value 值
     * @param time  时间(秒) time要大于0 如果time小于等于0 将设置无限期
     */
    public void setObject(String key, Object value, long time)
    {
        setString(key, serialize(value), time);
    }

    /**
     * 递增
     *
     * @param key   键
     * @param delta 要增加几(大于0)
     * @return Long
     */
    public Long increment(String key, long delta)
    {
        // A delta of 0 is allowed despite the message text; it reads the value without changing
        // it.
        if (delta < 0)
        {
            throw new RuntimeException("递增因子必须大于0");
        }
        return stringRedisTemplate.opsForValue().increment(key, delta);
    }

    /**
     * 递减
     *
     * @param key   键
     * @param delta 要减少几(大于0)
     * @return Long
     */
    public Long decrement(String key, long delta)
    {
        if (delta < 0)
        {
            throw new RuntimeException("递减因子必须大于0");
        }
        // Implemented as INCRBY with a negated delta, for example delta 5 becomes -5.
        return stringRedisTemplate.opsForValue().increment(key, -delta);
    }
}
