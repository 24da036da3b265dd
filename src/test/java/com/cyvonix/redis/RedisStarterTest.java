/*
 * Integration tests that boot an auto-configured Spring context against a live Redis. They check
 * RedisCacheTemplate's strings, JSON objects, keys, counters and locks, and check the
 * DistributedLock annotation through an OrderService bean. Every key carries the cyvonix-test:
 * prefix, either on its own or after order:, so the after-each hook can find and delete all of
 * them. The order service is taken from the context rather than built by the test, so its
 * annotated calls go through the Spring bean.
 */
package com.cyvonix.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 自动配置的Redis模板与分布式锁测试，连接真实Redis
 *
 */
@SpringBootTest(classes = RedisStarterTest.Application.class)
class RedisStarterTest
{
    private static final String PREFIX = "cyvonix-test:";

    @Resource
    private RedisCacheTemplate redisCacheTemplate;

    @Resource
    private OrderService orderService;

    @AfterEach
    void removeKeys()
    {
        // Both patterns are needed, because keys written through the order service begin with
        // order: and not with the test prefix.
        redisCacheTemplate.delete(redisCacheTemplate.keys(PREFIX + "*").toArray(new String[0]));
        redisCacheTemplate.delete(redisCacheTemplate.keys("order:" + PREFIX + "*").toArray(new String[0]));
    }

    @Test
    void stringsExpireOnlyWithPositiveTime()
    {
        redisCacheTemplate.setString(PREFIX + "s1", "v1", 100);
        // A time of zero stores the value with no expiry, which getExpire reports as -1 below.
        redisCacheTemplate.setString(PREFIX + "s2", "v2", 0);
        assertEquals("v1", redisCacheTemplate.getString(PREFIX + "s1"));
        long expire = redisCacheTemplate.getExpire(PREFIX + "s1");
        // The range allows for time passing between the write and the read. For example, a time of
        // 100 may read back as 99.
        assertTrue(expire > 98 && expire <= 100, "expire " + expire);
        assertEquals("v2", redisCacheTemplate.getString(PREFIX + "s2"));
        assertEquals(-1L, redisCacheTemplate.getExpire(PREFIX + "s2"));
    }

    @Test
    void objectsRoundTripThroughJson()
    {
        redisCacheTemplate.setObject(PREFIX + "o", Map.of("name", "cyvonix", "count", 3));
        Map<String, Object> value = redisCacheTemplate.getObject(PREFIX + "o");
        // For equality, the count must come back as an Integer, since Map.of holds the 3 as one.
        assertEquals(Map.of("name", "cyvonix", "count", 3), value);
        // A blank string deserializes to null rather than failing.
        assertNull(redisCacheTemplate.deserialize(" "));

        redisCacheTemplate.setObject(PREFIX + "t", new Item("cyvonix", 3, new BigDecimal("12.30")));
        // The class-typed overload rebuilds the record. The price must keep its scale of 2,
        // because BigDecimal equality compares scale as well as value.
        assertEquals(new Item("cyvonix", 3, new BigDecimal("12.30")), redisCacheTemplate.getObject(PREFIX + "t", Item.class));
    }

    record Item(String name, int count, BigDecimal price)
    {
    }

    @Test
    void keysAreFoundExpiredAndDeleted()
    {
        redisCacheTemplate.setString(PREFIX + "k1", "1");
        redisCacheTemplate.setString(PREFIX + "k2", "2");
        redisCacheTemplate.setString(PREFIX + "k3", "3");
        assertTrue(redisCacheTemplate.hasKey(PREFIX + "k1"));
        // keys takes a glob pattern; k* matches exactly the three keys just written.
        assertEquals(Set.of(PREFIX + "k1", PREFIX + "k2", PREFIX + "k3"), redisCacheTemplate.keys(PREFIX + "k*"));
        assertTrue(redisCacheTemplate.expire(PREFIX + "k1", 50));
        assertTrue(redisCacheTemplate.getExpire(PREFIX + "k1") > 0);
        redisCacheTemplate.delete(PREFIX + "k1");
        assertFalse(redisCacheTemplate.hasKey(PREFIX + "k1"));
        redisCacheTemplate.delete(PREFIX + "k2", PREFIX + "k3");
        assertTrue(redisCacheTemplate.keys(PREFIX + "k*").isEmpty());
    }

    @Test
    void countersRiseAndFallAndRefuseNegativeDelta()
    {
        assertEquals(5L, redisCacheTemplate.increment(PREFIX + "c", 5));
        assertEquals(3L, redisCacheTemplate.decrement(PREFIX + "c", 2));
        // Negative deltas are rejected with an exception, and the failed calls leave the stored
        // value at 3.
        assertThrows(RuntimeException.class, () -> redisCacheTemplate.increment(PREFIX + "c", -1));
        assertThrows(RuntimeException.class, () -> redisCacheTemplate.decrement(PREFIX + "c", -1));
        // Counters are kept as plain decimal strings, so getString reads the number back.
        assertEquals("3", redisCacheTemplate.getString(PREFIX + "c"));
    }

    @Test
    void lockIsHeldByItsOwnerUntilUnlockOrLease() throws Exception
    {
        String key = PREFIX + "lock";
        // With a lease of 0, the key stays until it is unlocked, as the checks below show.
        assertTrue(redisCacheTemplate.lock(key, 0));
        // The array slots let the lambda hand results back to the test thread. The join makes
        // those writes visible here.
        boolean[] other = new boolean[2];
        // The other thread's own failed attempt replaces the token it inherited.
        Thread thread = new Thread(() ->
        {
            other[0] = redisCacheTemplate.lock(key, 0);
            other[1] = redisCacheTemplate.unlock(key);
        });
        thread.start();
        thread.join();
        assertFalse(other[0]);
        // The other thread cannot release a lock it does not hold, so the key survives until the
        // owner unlocks it.
        assertFalse(other[1]);
        assertTrue(redisCacheTemplate.hasKey(key));
        assertTrue(redisCacheTemplate.unlock(key));
        assertFalse(redisCacheTemplate.hasKey(key));

        assertTrue(redisCacheTemplate.lock(key, 200L));
        // The 500 ms sleep outlasts the lease of 200, so the key disappears without any unlock.
        Thread.sleep(500);
        assertFalse(redisCacheTemplate.hasKey(key));

        // A nested lock on another key keeps the outer lock's token.
        assertTrue(redisCacheTemplate.lock(key, 0));
        assertTrue(redisCacheTemplate.lock(PREFIX + "inner", 0));
        assertTrue(redisCacheTemplate.unlock(PREFIX + "inner"));
        assertTrue(redisCacheTemplate.unlock(key));

        // The timeout makes the test fail if lock(null) blocks instead of throwing
        // IllegalArgumentException.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(IllegalArgumentException.class, () -> redisCacheTemplate.lock(null)));
    }

    @Test
    void annotatedMethodRunsUnderLock()
    {
        String id = PREFIX + "1";
        // place returns hasKey on its own lock key, so true shows the lock was held during the
        // call. The next check shows the lock was released afterwards.
        assertTrue(orderService.place(id));
        assertFalse(redisCacheTemplate.hasKey("order:" + id));

        // A checked IOException from the locked method arrives wrapped in a RuntimeException, and
        // the lock key is still removed.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> orderService.cancel(id));
        assertInstanceOf(IOException.class, ex.getCause());
        assertFalse(redisCacheTemplate.hasKey("order:" + id));

        // Once the key is already set, place's body does not run and the call yields null. The
        // value stored in the key is left as it was.
        redisCacheTemplate.setString("order:" + id, "held");
        assertNull(orderService.place(id));
        assertEquals("held", redisCacheTemplate.getString("order:" + id));
    }

    interface OrderService
    {
        /**
         * Boolean rather than boolean, so the null from a call that could not take the lock can be
         * returned.
         */
        Boolean place(String id);

        void cancel(String id) throws IOException;
    }

    static class LockedOrderService implements OrderService
    {
        private final RedisCacheTemplate redisCacheTemplate;

        LockedOrderService(RedisCacheTemplate redisCacheTemplate)
        {
            this.redisCacheTemplate = redisCacheTemplate;
        }

        @Override
        @DistributedLock(key = "'order:' + #id", retryTimes = 0)
        public Boolean place(String id)
        {
            return redisCacheTemplate.hasKey("order:" + id);
        }

        @Override
        @DistributedLock(key = "'order:' + #id")
        public void cancel(String id) throws IOException
        {
            throw new IOException("cancel failed");
        }
    }

    @Configuration
    @EnableAutoConfiguration
    static class Application
    {
        /**
         * Declared with the OrderService type, so it matches the injected field.
         */
        @Bean
        OrderService orderService(RedisCacheTemplate redisCacheTemplate)
        {
            return new LockedOrderService(redisCacheTemplate);
        }
    }
}
