/*
 * Registers a RedisCacheTemplate bean built from the context's StringRedisTemplate and Jackson
 * ObjectMapper, so that other beans can inject it.
 */
package com.cyvonix.redis;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Redis自动配置
 *
 */
@Configuration
public class RedisConfiguration
{
    @Bean
    public RedisCacheTemplate redisCacheTemplate(StringRedisTemplate stringRedisTemplate, ObjectMapper objectMapper)
    {
        return new RedisCacheTemplate(stringRedisTemplate, objectMapper);
    }
}
