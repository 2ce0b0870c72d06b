/*
 * Wraps a target object in a java.lang.reflect dynamic proxy so that calls made through its
 * interfaces either pass through an Interceptor2 or are handed to an Executor. newProxy sends
 * every call to the given interceptor, along with a logger and the object the proxy acts for. The
 * LoggingInterceptor looks up module names for caller and target through ModuleRegistry, traces
 * the call, invokes the target by reflection and rethrows the target's own exception unchecked.
 * newAsyncProxy answers equals and hashCode by proxy identity, runs a few named methods inline and
 * posts the rest to the executor as logging tasks.
 */
package net.obralix.infra;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

public abstract class ProxyFactory
{
    /**
     * Public and mutable, so any code may replace the shared interceptor for later readers of this
     * field.
     */
    public static Interceptor2 interceptor = new LoggingInterceptor();
    
    /** Methods that are always invoked directly instead of being posted to the executor. */
    private static boolean isSyncMethod(Method method)
    {
        // Matching is by name only, so every overload with one of these names, on any interface,
        // runs inline.
        String name = method.getName();
        switch (name)
        {
            case "registerClient":
            case "unregisterClient":
            case "toString":
                return true;
            default: 
                return false;
        }
    }
    
    private static class LoggingInterceptor extends Interceptor2
    {
        /**
         * Module lookup, logging and the toString branch happen only with a non-null logger; with
         * a null logger src and dest stay null and the call goes straight to the target.
         */
        @Override
        Object intercept(Logger logger, Object caller, Method method, Object client, Object[] args)
        {
            String name = method.getName();
            String src = null;
            String dest = null;
            if (logger != null)
            {
                dest = ModuleRegistry.getModuleName(client);
                src = ModuleRegistry.getModuleName(caller);
                // Names containing registerClient also cover unregisterClient, so both are neither
                // traced here nor logged on return.
                if (!name.contains("registerClient"))
                    logger.trace("dcalling: {}->{}: {} {}", src, dest, name, CommonUtils.asList(args));
                
                // When this matches, the call returns a string built from the caller's module name
                // and the caller instead of invoking the target.
                if (method.getName()== "toString")
                    return "proxy[" + src + "] " + caller;
            }
            try
            {
                // Anything the target throws arrives wrapped in InvocationTargetException; the
                // catch below unwraps it.
                Object ret = method.invoke(client, args);
                if (logger != null && !name.contains("registerClient"))
                    logger.debug("dcalled: {}->{}: {} ret={}", src, dest, name, ret);
                return ret;
            } catch (Throwable ex)
            {
                // Unwrapping lets callers of the proxy see the target's own exception, while
                // errors raised by invoke itself are rethrown unchanged.
                if (ex instanceof InvocationTargetException)
                {
                    ex = ex.getCause();
                }
                if (logger != null)
                    logger.debug("dcalled: {}->{} {} - ex", src, dest, name, ex);
                // sneakyThrow always throws, so the return below is never reached and exists only
                // because the method must end in a return.
                sneakyThrow(ex);
                return null;
            }
        }
        
        /**
         * The unchecked cast to T lets a checked exception leave a method that declares none,
         * because generic casts are not checked at run time.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
        {
            throw (T) t;
        }
    }
    
    public static abstract class Interceptor2
    {
        abstract Object intercept(Logger logger, Object caller, Method method, Object client, Object[] args);
    }
    
    public static <T> T newProxy(final Interceptor2 interceptor, final Logger logger, final Object object, final T target, Class<?>... interfaces)
    {
        // With no interfaces given, the proxy implements only the interfaces the target's own
        // class declares, not those of its superclasses.
        if (interfaces == null || interfaces.length == 0)
        {
            interfaces = target.getClass().getInterfaces();
        }
        return (T) Proxy.newProxyInstance(
                target.getClass().getClassLoader(),
                interfaces,
                new InvocationHandler()
                {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        return interceptor.intercept(logger, object, method, target, args);
                    }
                }
        );
    }
    
    public static <T> T newAsyncProxy(final Executor executor, final Logger logger, final Object object, final T target, Class<?>... interfaces)
    {
        if (interfaces == null || interfaces.length == 0)
        {
            interfaces = target.getClass().getInterfaces();
        }
        return (T) Proxy.newProxyInstance(
                target.getClass().getClassLoader(),
                interfaces,
                new InvocationHandler()
                {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException
                    {
                        // Answering equals and hashCode here keeps them off the executor, where
                        // they would return null, which cannot unbox to boolean or int.
                        if (method.getName().equals("equals") && args != null && args.length == 1)
                            return proxy == args[0];
                        if (method.getName().equals("hashCode") && (args == null || args.length == 0))
                            return System.identityHashCode(proxy);

                        final Runnable task = TaskExecutors.createLoggingRunnable(logger, "", ModuleRegistry.getModuleName(object), target, method, args);
                        // Sync methods run on the calling thread and return the target's real
                        // result.
                        if (ProxyFactory.isSyncMethod(method))
                            return method.invoke(target, args);
                        // Every other call returns null at once, so methods reached this way must
                        // return void or a reference type; a primitive return would fail on
                        // unboxing null.
                        executor.execute(task);
                        return null;
                    }
                }
        );
    }
}
