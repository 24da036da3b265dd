/*
 * Marks a method to run under a Redis lock; the constants are the attribute defaults and are also
 * used by the template's shorter lock overloads.
 */
package com.cyvonix.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 分布式锁注解
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DistributedLock
{
    long KEEP_MILLIS = 30000L;

    /**
     * Integer.MAX_VALUE retries makes callers wait for the lock with no practical limit.
     */
    int RETRY_TIMES = Integer.MAX_VALUE;

    long SLEEP_MILLIS = 200L;

    /**
     * 分布式锁Key，支持EL表达式
     */
    String key();

    /**
     * 锁保持时间(毫秒)
     */
    long keepMills() default KEEP_MILLIS;

    /**
     * 获取锁失败后的重试次数
     */
    int retryTimes() default RETRY_TIMES;

    /**
     * 重试间隔(毫秒)
     */
    long sleepMills() default SLEEP_MILLIS;
}
