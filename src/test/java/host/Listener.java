package host;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The game's listener of an interface: prints each call it gets and keeps it in heard.
 */
public class Listener {
    public static final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    public static Object of(String interfaceName) throws ClassNotFoundException {
        Class<?> type = Class.forName(interfaceName);
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName() + " listener";
            }
            String call = method.getName() + (args == null ? "()" : Arrays.toString(args));
            System.out.println("listener " + call);
            heard.add(call);
            return null;
        });
    }
}
