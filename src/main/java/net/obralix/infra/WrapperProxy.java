/*
 * Wraps an object in a java.lang.reflect.Proxy so that calls through the returned interface pass
 * through a handler rather than going straight to the object. createProxy hands each call to a
 * ProxyStrategy; the shared DirectStrategy logs the source and target module names and invokes the
 * method on the calling thread. createExecutorProxy answers equals and hashCode by proxy identity
 * and runs registerClient, unregisterClient and toString at once. It submits every other call to
 * an Executor and returns null without waiting.
 */
package net.obralix.infra;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

/**
 * Wraps module objects in dynamic proxies that either call them directly or run the calls through an Executor.
 */
public abstract class WrapperProxy
{
	/**
	 * One instance serves every proxy, since DirectStrategy keeps no state between calls.
	 */
	public static ProxyStrategy cDirectStrategy = new DirectStrategy();   // call method directly

	// A ProxyStrategy tells us how to handle requests to proxy.
	public static abstract class ProxyStrategy
	{
		/**
		 * Package-private, so only classes in this package can override it. It is given both the
		 * calling module object and the real target so that it can log and invoke.
		 */
		abstract Object call(Logger logger, Object caller, Method method, Object implementor, Object[] args) throws Throwable;
	}

	/**
	 * Execute all interface methods directly.
	 */
	private static class DirectStrategy extends ProxyStrategy
	{
		@Override
		Object call(Logger logger, Object caller, Method method, Object implementor, Object[] args) throws Throwable
		{
			String mname = method.getName();
			String srcModule = null;
			String tgtModule = null;

			if(logger != null)
			{
				tgtModule = Module.getModuleName(implementor);
				srcModule = Module.getModuleName(caller);
				// The contains check also matches unregisterClient, so neither client-registration
				// call is traced.
				if(!mname.contains("registerClient"))
					logger.trace("dcalling: {}->{}: {} {}", srcModule, tgtModule, mname, PSUtils.asList(args));

				// Lets proxies of different callers be told apart by their string form.
				if(method.getName() == "toString")
					return "proxy[" + srcModule + "] " + caller;
			}

			try
			{
				Object ret = method.invoke(implementor, args);
				if(logger != null && !mname.contains("registerClient"))
					logger.debug("dcalled: {}->{}: {} ret={}", srcModule, tgtModule, mname, ret);
				return ret;
			}
			catch(Throwable e)
			{
				// Method.invoke wraps the target's own exception in InvocationTargetException.
				// Unwrapping it lets callers of the proxy see the exception the implementation
				// threw.
				if(e instanceof InvocationTargetException)
					e = e.getCause();

				if(logger != null)
					logger.debug("dcalled: {}->{} {} - ex", srcModule, tgtModule, mname, e);
				throw e;
			}
		}
	}

	private WrapperProxy() { }   //never instantiated

	public static <T> T createProxy(final ProxyStrategy strategy, final Logger logger, final Object caller,
				final T object, Class<?> ... interfaces)
	{
		// getInterfaces lists only interfaces declared directly on the object's class. An object
		// that gets its interface only through a superclass therefore yields a proxy with none,
		// and the cast to T fails for the caller.
		final Class<?>[] proxy_ifs = (interfaces == null || interfaces.length == 0) ?
							object.getClass().getInterfaces() :
							interfaces;

		return (T)Proxy.newProxyInstance(object.getClass().getClassLoader(),
					proxy_ifs, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				return strategy.call(logger, caller, method, object, args);
			}
		});
	}

	public static <T> T createExecutorProxy(final Executor exec, final Logger logger, final Object caller,
				final T object, Class<?> ... interfaces)
	{
		final Class<?>[] proxy_ifs = (interfaces == null || interfaces.length == 0) ?
							object.getClass().getInterfaces() :
							interfaces;

		return (T)Proxy.newProxyInstance(object.getClass().getClassLoader(),
					proxy_ifs, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				if(method.getName().equals("equals") && args != null && args.length == 1)
					return proxy == args[0];
				if(method.getName().equals("hashCode") && (args == null || args.length == 0))
					return System.identityHashCode(proxy);

				final Runnable r = PSExecutors.methodRunnable(logger, "", Module.getModuleName(caller), object, method, args);

				boolean direct = callDirect(method);
				if(direct)
					return method.invoke(object, args);

				// The call runs later on the executor. The caller gets null at once and never sees
				// the method's return value or exception.
				exec.execute(r);

				return null;
			}
		});
	}

	private static boolean callDirect(final Method method)
	{
		boolean direct = false;
		switch(method.getName())
		{
		case "registerClient":
		case "unregisterClient":
		case "toString":
			direct = true;
			break;
		}

		return direct;
	}
}
