/*
 * Runs as a Spring Boot command-line program. For each argument it calls ExampleService.store and
 * prints the returned map, then prints whether that argument's lock key is still in Redis once the
 * call has returned.
 */
package com.cyvonix.redis.example;

import javax.annotation.Resource;

import com.cyvonix.redis.RedisCacheTemplate;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：对每个参数在分布式锁下调用一次示例服务
 *
 */
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner
{
    @Resource
    private ExampleService exampleService;

    @Resource
    private RedisCacheTemplate redisCacheTemplate;

    public static void main(String[] args)
    {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Override
    public void run(String... args)
    {
        for (String id : args)
        {
            System.out.println(id + ": " + exampleService.store(id));
            // The key is built from the same prefix that the lock expression on store uses, so
            // this checks the lock's own key.
            System.out.println(id + ": lock key after the call: "
                    + redisCacheTemplate.hasKey(ExampleService.LOCK_PREFIX + id));
        }
    }
}
