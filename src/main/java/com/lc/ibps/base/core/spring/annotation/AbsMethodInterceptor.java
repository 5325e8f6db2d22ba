/*
 * Base class for AOP advice that intercepts methods matching a set of AspectJ expressions. A
 * subclass supplies the include and exclude expressions, and createPointcut joins them into one
 * pointcut to pair with this interceptor. On each call, invoke runs the subclass hooks in a fixed
 * order: before, then the target method, then after or thr.
 */
package com.lc.ibps.base.core.spring.annotation;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.Pointcut;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;

/**
 * 切面拦截器基类：匹配任一 defExpression 且不匹配任何 defExcludes 的方法。
 */
public abstract class AbsMethodInterceptor implements MethodInterceptor {
	private boolean enabled = false;

	protected abstract String[] defExpression();

	protected abstract String[] defExcludes();

	/**
	 * 为 true 且 before 有返回值时，直接返回该值，不调用原方法。
	 */
	protected abstract boolean hasRtn();

	protected abstract Object before(MethodInvocation invocation);

	protected abstract void after(MethodInvocation invocation);

	protected abstract void thr(MethodInvocation invocation, Exception e);

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Pointcut createPointcut() {
		// Include expressions are OR-ed inside one pair of parentheses, so excludes apply to the
		// whole group. For example {"a","b"} with excludes {"c"} gives "(a || b) && !(c)". A null
		// include array fails in String.join.
		StringBuilder expression = new StringBuilder("(").append(String.join(" || ", defExpression())).append(")");
		String[] excludes = defExcludes();
		// A null exclude array is allowed and leaves the include group unrestricted.
		if (null != excludes) {
			for (String exclude : excludes) {
				expression.append(" && !(").append(exclude).append(")");
			}
		}
		AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
		pointcut.setExpression(expression.toString());
		return pointcut;
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		Object rtn = before(invocation);
		// A short-circuited call skips the target method and also skips after; a null result from
		// before always falls through.
		if (hasRtn() && null != rtn) {
			return rtn;
		}
		Object result;
		try {
			result = invocation.proceed();
		} catch (Exception e) {
			thr(invocation, e);
			// The exception is rethrown unchanged after thr runs, so callers see the original
			// failure.
			throw e;
		}
		after(invocation);
		return result;
	}
}
