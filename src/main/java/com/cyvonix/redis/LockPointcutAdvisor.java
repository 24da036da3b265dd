/*
 * Spring AOP advisor that wraps methods annotated with DistributedLock in a LockMethodInterceptor
 * built from the injected RedisCacheTemplate; ordered after RedisConfiguration.
 */
package com.cyvonix.redis;

import org.aopalliance.aop.Advice;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;

@AutoConfigureAfter(RedisConfiguration.class)
public class LockPointcutAdvisor extends AbstractPointcutAdvisor {

	/**
	 * Matches on method-level annotations only; a class-level DistributedLock selects nothing.
	 */
	private Pointcut pointcut = AnnotationMatchingPointcut.forMethodAnnotation(DistributedLock.class);

	private Advice advice;

	public LockPointcutAdvisor(RedisCacheTemplate redisCacheTemplate) {
		// One interceptor instance is shared by every matched method.
		advice = new LockMethodInterceptor(redisCacheTemplate);
	}

	@Override
	public Pointcut getPointcut() {
		return this.pointcut;
	}

	@Override
	public Advice getAdvice() {
		return this.advice;
	}
}
