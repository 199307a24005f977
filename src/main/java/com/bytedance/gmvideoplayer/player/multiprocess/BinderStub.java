/*
 * Runs the player's cross-process interfaces without generated AIDL code. The stub side looks
 * methods up by reflection, and asInterface builds a dynamic proxy for the calling side. Both
 * sides derive the same method table from the interface through methods(), so a transaction code
 * is FIRST_CALL_TRANSACTION plus the method's index in it. The proxy writes the token and the
 * arguments. onTransact checks the token, reads the arguments by their declared types, invokes the
 * method on itself, and writes either the exception or the result.
 */
package com.bytedance.gmvideoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The binder side of the player's interfaces. A call crosses as the index of its method (the
 * interface's methods in name order) and its arguments, each written with Parcel.writeValue; an
 * interface argument or result crosses as its binder. In the same process asInterface gives the
 * object itself, as AIDL does.
 */
public abstract class BinderStub extends Binder implements IInterface {
    private final Class<? extends IInterface> type;
    private final Method[] methods;

    protected BinderStub(Class<? extends IInterface> type) {
        this.type = type;
        // Built once per stub. It must match the table the proxy builds from the same interface,
        // because an index is the only identity of a method that crosses the binder.
        this.methods = methods(type);
        // Registers this object under the interface name, so queryLocalInterface in this process
        // returns it and asInterface skips the proxy.
        attachInterface(this, type.getName());
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int index = code - FIRST_CALL_TRANSACTION;
        // Any other code goes to Binder's own handling.
        if (index < 0 || index >= methods.length) {
            return super.onTransact(code, data, reply, flags);
        }
        // Throws if the caller wrote a different interface token, so a method never runs for a
        // caller of another interface.
        data.enforceInterface(type.getName());
        Method method = methods[index];
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // Arguments are read in parameter order, the order in which the proxy writes them.
        for (int i = 0; i < args.length; i++) {
            args[i] = read(data, types[i]);
        }
        Object result;
        try {
            result = method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // The method's own exception goes into the reply, not the reflection wrapper; a cause
            // that is not an Exception stays wrapped.
            reply.writeException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
            return true;
        } catch (IllegalAccessException e) {
            // A refused reflective access reaches the caller as an IllegalStateException.
            reply.writeException(new IllegalStateException(e));
            return true;
        }
        // Written before the result even for void methods, where invoke returns null and a null
        // value is written.
        reply.writeNoException();
        write(reply, result);
        return true;
    }

    /**
     * The interface of type behind binder: the object itself when it lives in this process, else a
     * proxy whose calls go through binder.transact.
     */
    public static <T extends IInterface> T asInterface(IBinder binder, Class<T> type) {
        // A null binder gives a null interface.
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(type.getName());
        // A binder registered in this process under the type's name through attachInterface yields
        // the stub itself, so calls skip parceling.
        if (type.isInstance(local)) {
            return type.cast(local);
        }
        // Built with the same methods() as the stub's table, so indexOf gives the index the stub
        // expects.
        List<Method> methods = Arrays.asList(methods(type));
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object methods and asBinder are answered locally without a transaction; two proxies
            // are equal when they wrap the same binder.
            switch (method.getName()) {
                case "asBinder": return binder;
                case "equals": return args[0] instanceof IInterface && ((IInterface) args[0]).asBinder() == binder;
                case "hashCode": return binder.hashCode();
                case "toString": return type.getSimpleName() + "@" + binder;
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(type.getName());
                // args is null for a method without parameters, hence the guard.
                for (int i = 0; args != null && i < args.length; i++) {
                    write(data, args[i]);
                }
                // Flags 0 makes the call two-way: transact blocks until the stub has written its
                // reply.
                binder.transact(FIRST_CALL_TRANSACTION + methods.indexOf(method), data, reply, 0);
                // Rethrows any exception the stub wrote, before a result is read.
                reply.readException();
                // Reads by the declared return type, so an interface result comes back as a proxy
                // or as the local object.
                return read(reply, method.getReturnType());
            } finally {
                // Both parcels return to the pool whether the call returned or threw.
                data.recycle();
                reply.recycle();
            }
        }));
    }

    private static Method[] methods(Class<?> type) {
        List<Method> list = new ArrayList<>();
        for (Method m : type.getMethods()) {
            // Leaves out IInterface's asBinder and any default or static method, since those are
            // never dispatched; every other public method, inherited ones included, gets an index.
            if (m.getDeclaringClass() != IInterface.class && !m.isDefault() && !Modifier.isStatic(m.getModifiers())) {
                list.add(m);
            }
        }
        // getMethods gives no fixed order, so the list is sorted by name plus parameter types,
        // which also orders overloads; a(int) sorts as a[int], before a(long) as a[long].
        list.sort(Comparator.comparing(m -> m.getName() + Arrays.toString(m.getParameterTypes())));
        return list.toArray(new Method[0]);
    }

    private static void write(Parcel parcel, Object value) {
        // An interface crosses as its binder; any other value needs a type that writeValue
        // supports.
        parcel.writeValue(value instanceof IInterface ? ((IInterface) value).asBinder() : value);
    }

    @SuppressWarnings("unchecked")
    private static Object read(Parcel parcel, Class<?> type) {
        // Uses this class's loader so that Parcelables of this library, such as FrameBuffer, can
        // be created.
        Object value = parcel.readValue(BinderStub.class.getClassLoader());
        // A binder read for an interface-typed slot is wrapped again; a binder for a plain IBinder
        // slot stays raw.
        if (value instanceof IBinder && IInterface.class.isAssignableFrom(type)) {
            return asInterface((IBinder) value, (Class<? extends IInterface>) type);
        }
        return value;
    }
}
