package com.cyvonix.redis;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Around-advice for methods annotated with DistributedLock: acquires a Redis lock keyed by an
 * evaluated SpEL expression, runs the method, then releases the lock.
 */
public class LockMethodInterceptor implements MethodInterceptor {

	private static final Logger log = LoggerFactory.getLogger(LockMethodInterceptor.class);

	private ExpressionParser parser = new SpelExpressionParser();

	private LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();

	private RedisCacheTemplate redisCacheTemplate;

	public LockMethodInterceptor(RedisCacheTemplate redisCacheTemplate) {
		this.redisCacheTemplate = redisCacheTemplate;
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		Method method = invocation.getMethod();
		DistributedLock annotation = method.getAnnotation(DistributedLock.class);
		Object[] arguments = invocation.getArguments();

		String key = parseExpression(annotation.key(), method, arguments);
		long keepMills = annotation.keepMills();

		int retryTimes = annotation.retryTimes();
		long sleepMills = annotation.sleepMills();
		boolean lock = redisCacheTemplate.lock(key, keepMills, retryTimes, sleepMills);

		// When the lock cannot be obtained after the retries, the method is skipped and null is
		// returned, so primitive return types would fail on unboxing.
		if (!lock) return null;
		try {
			return invocation.proceed();
		} catch (Exception ex) {
			// Checked exceptions are wrapped in a RuntimeException; Errors and other Throwables
			// pass through unwrapped.
			throw new RuntimeException("Execute distributed lock [" + key + "] method occured an exception", ex);
		} finally {
			// Unlock runs even when the method throws; a failed release is only logged.
			boolean releaseResult = redisCacheTemplate.unlock(key);
			if (!releaseResult) log.warn("Release distributed lock failure: {}", key);
		}
	}

	// Evaluates the SpEL lock key with the method's arguments bound as variables
	private String parseExpression(String key, Method method, Object[] args) {
		String[] parameterNames = discoverer.getParameterNames(method);
		StandardEvaluationContext context = new StandardEvaluationContext();
		// Each parameter becomes a SpEL variable, so a key like "'order:' + #id" reads the
		// argument named id.
		for (int i = 0; i < parameterNames.length; i++) {
			context.setVariable(parameterNames[i], args[i]);
		}
		return parser.parseExpression(key).getValue(context, String.class);
	}
}
