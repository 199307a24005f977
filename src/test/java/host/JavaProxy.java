package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Unity's AndroidJavaProxy: the game's own object behind a Java interface. Each call prints one line
 * "JavaProxy <interface>.<method> [args]" and returns nothing (or false, 0).
 * In a script: listener = host.JavaProxy.of("com.example.Api$Listener")
 */
public class JavaProxy {
    public static Object of(String interfaceName) throws ClassNotFoundException {
        Class<?> type = Class.forName(interfaceName);
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    case "toString": return "JavaProxy " + type.getSimpleName();
                }
                System.out.println("JavaProxy " + type.getSimpleName() + "." + method.getName() + " "
                        + (args == null ? "[]" : Arrays.toString(args)));
                Class<?> r = method.getReturnType();
                return r == boolean.class ? Boolean.FALSE : r.isPrimitive() && r != void.class ? 0 : null;
            }
        });
    }
}
