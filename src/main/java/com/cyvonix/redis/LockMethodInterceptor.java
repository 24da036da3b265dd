/*
 * Around advice for methods carrying DistributedLock. It evaluates the annotation's key as a SpEL
 * expression over the call's named arguments, takes the lock through RedisCacheTemplate with the
 * annotation's timing, runs the method, and releases the key in finally. When the lock cannot be
 * taken, the method is skipped and null is returned.
 */
package com.cyvonix.redis;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.ClassUtils;

/**
 * 锁切面实现
 *
 */
public class LockMethodInterceptor implements MethodInterceptor
{
    private static final Logger log = LoggerFactory.getLogger(LockMethodInterceptor.class);

    private ExpressionParser parser = new SpelExpressionParser();

    private LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();

    private RedisCacheTemplate redisCacheTemplate;

    public LockMethodInterceptor(RedisCacheTemplate redisCacheTemplate)
    {
        this.redisCacheTemplate = redisCacheTemplate;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable
    {
        // 获取被注解的方法
        Class<?> targetClass = AopUtils.getTargetClass(invocation.getThis());
        // Resolves the implementation method on the target class, so an annotation placed there is
        // found even when the invocation reports an interface method.
        Method targetMethod = ClassUtils.getMostSpecificMethod(invocation.getMethod(), targetClass);
        DistributedLock annotation = targetMethod.getAnnotation(DistributedLock.class);

        // 解析被注解的方法内容
        Object[] arguments = invocation.getArguments();
        String key = parseExpression(annotation.key(), targetMethod, arguments);
        long keepMills = annotation.keepMills();
        int retryTimes = annotation.retryTimes();
        long sleepMills = annotation.sleepMills();

        // 获取锁
        boolean lockResult = redisCacheTemplate.lock(key, keepMills, retryTimes, sleepMills);
        if(!lockResult)
        {
            return null;
        }

        // 执行方法
        try
        {
            return invocation.proceed();
        }
        catch (Exception ex)
        {
            // Checked and unchecked exceptions are wrapped with the key in the message, while
            // Errors pass through unwrapped; the finally block releases the lock either way.
            throw new RuntimeException("Execute distributed lock [" + key + "] method occured an exception", ex);
        }
        // 释放锁
        finally
        {
            // The template deletes the key only if it still holds this thread's token, so a lock
            // that expired and was taken by another holder is left in place.
            boolean unlockResult = redisCacheTemplate.unlock(key);
            if(!unlockResult)
            {
                log.warn("Release distributed lock failure: {}", key);
            }
        }
    }

    private String parseExpression(String key, Method method, Object[] args)
    {
        // Names come from the class's debug information; without it this is null, no variables are
        // set, and any #name in the key evaluates to null.
        String[] parameterNames = discoverer.getParameterNames(method);
        StandardEvaluationContext context = new StandardEvaluationContext();
        if (null != parameterNames && parameterNames.length > 0)
        {
            for (int i = 0; i < parameterNames.length; i++)
            {
                // Example: the key "'order:' + #id" with argument id = 42 yields "order:42".
                context.setVariable(parameterNames[i], args[i]);
            }
        }
        return parser.parseExpression(key).getValue(context, String.class);
    }
}
