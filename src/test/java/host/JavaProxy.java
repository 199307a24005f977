package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Unity's AndroidJavaProxy: the game's own object behind a Java interface. Each call prints one line
 * "JavaProxy <interface>.<method> [args]", is kept in heard as "<method>[args]", and returns nothing
 * (or false, 0).
 * In a script: listener = host.JavaProxy.of("com.example.Api$Listener")
 */
public class JavaProxy {
    public static final List<String> heard = Collections.synchronizedList(new ArrayList<>());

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
                String call = method.getName() + (args == null ? "[]" : Arrays.toString(args));
                System.out.println("JavaProxy " + type.getSimpleName() + "." + call.replaceFirst("\\[", " ["));
                heard.add(call);
                Class<?> r = method.getReturnType();
                return r == boolean.class ? Boolean.FALSE : r.isPrimitive() && r != void.class ? 0 : null;
            }
        });
    }
}
