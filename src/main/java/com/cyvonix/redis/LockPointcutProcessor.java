/*
 * Configures a bean post-processor that proxies beans whose methods carry DistributedLock and
 * routes those calls through LockMethodInterceptor, which is built once the injected
 * RedisCacheTemplate is set.
 */
package com.cyvonix.redis;

import javax.annotation.Resource;

import org.springframework.aop.Pointcut;
import org.springframework.aop.framework.autoproxy.AbstractBeanFactoryAwareAdvisingPostProcessor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Configuration;

/**
 * 锁切点处理器
 *
 */
@Configuration
@AutoConfigureAfter(RedisConfiguration.class)
public class LockPointcutProcessor extends AbstractBeanFactoryAwareAdvisingPostProcessor implements InitializingBean
{
    @Resource
    private RedisCacheTemplate redisCacheTemplate;

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // A null class annotation type means only the method-level annotation decides a match.
        Pointcut pointcut = new AnnotationMatchingPointcut(null, DistributedLock.class);
        this.advisor = new DefaultPointcutAdvisor(pointcut, new LockMethodInterceptor(redisCacheTemplate));
        // Order 2 sets where this post-processor runs among other ordered post-processors.
        this.setOrder(2);
    }
}
