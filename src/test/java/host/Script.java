/*
 * Runs a text script of Java calls against a Robolectric-built activity, the way Unity's Java
 * bridge would call plug-in code, and prints each line with its result. The constructor registers
 * H.264 and AAC decoders with Robolectric's codec shadows, builds a plain Activity and sets it as
 * UnityPlayer.currentActivity. run sends each line to call, or to onGameThread for a "thread "
 * line, prints any non-void result, then calls idle. call finds the receiver, parses the
 * arguments, picks a matching constructor or method by reflection, and can keep the result in
 * names for later lines. idle and waitFor drain the main looper and give a laid-out TextureView
 * its SurfaceTexture.
 */
package host;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unity's part, and no more: builds the game's activity, sets UnityPlayer.currentActivity, then runs
 * calls one a line as Unity's Java bridge makes them, printing each result (and, through the
 * UnityPlayer stand-in, each UnitySendMessage). The main looper runs between calls.
 *
 * <pre>
 * # a comment
 * com.example.Static.method("text", 1, 2L, 1.5f, 2.5, true, null, @activity, @context)
 * com.example.Static.method(["a", "b"])   a String[]
 * com.example.Kotlin.INSTANCE.method()     an object's singleton
 * com.example.Single.getInstance().method() a singleton reached through getInstance()
 * name = new com.example.Thing(1, "a")      new, kept under a name
 * name.method()                             a call on a kept object (or on @activity, @context)
 * wait 500                                  lets 500 ms of background and main-looper work run
 * thread p.getTime()                        the call from a thread of the game's own, as Unity's player
 *                                           thread makes it, while the main looper runs
 * </pre>
 */
public class Script {
    public final Activity activity;
    /**
     * Objects kept by "name = ..." lines. receiver and value look a token up here first, so a kept
     * name is found before any class name or number parse.
     */
    private final Map<String, Object> names = new HashMap<>();
    private final PrintStream out;

    public Script(PrintStream out) {
        this.out = out;
        addDecoders();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * The device's decoders, as a phone has them: H.264 video and AAC audio, at every profile. Video
     * samples pass through (the frame goes to the surface; the output format is the one the player
     * configures, with the file's size); an AAC frame gives 1024 samples of silence a channel.
     */
    private static void addDecoders() {
        // Video samples are copied unchanged, so an input of N bytes gives N bytes of output.
        addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, "OMX.host.avc.decoder", (in, out) -> out.put(in),
                new int[] {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
                        CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh}, CodecProfileLevel.AVCLevel52);
        // process only sees buffers, so the channel count is kept from the format the player
        // configures.
        addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, "OMX.host.aac.decoder", new ShadowMediaCodec.CodecConfig.Codec() {
            private int channels;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // An empty input buffer gives no output.
                if (in.hasRemaining()) {
                    // Marks the whole input as consumed.
                    in.position(in.limit());
                    // 1024 samples a channel at 2 bytes each: a stereo frame gives 1024 * 2 * 2 =
                    // 4096 zero bytes.
                    out.put(new byte[1024 * channels * 2]);
                }
            }
        }, new int[] {CodecProfileLevel.AACObjectLC, CodecProfileLevel.AACObjectHE}, 0);
    }

    /**
     * Builds one codec description with one CodecProfileLevel per profile, all at the same level.
     * It registers that description in the codec list, so a lookup by MIME type finds it, and also
     * registers a decoder under the same name that runs the given codec's behaviour.
     */
    private static void addDecoder(String mime, String name, ShadowMediaCodec.CodecConfig.Codec codec, int[] profiles, int level) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = level;
        }
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setMediaFormat(format).setProfileLevels(levels);
        // Only a video decoder gets a color format, flexible YUV 4:2:0.
        if (mime.startsWith("video/")) {
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(capabilities.build()).build());
        // Input and output buffers of 100 000 bytes each, room for a stereo AAC frame's 4096
        // bytes.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, codec));
    }

    public void run(List<String> lines) throws Exception {
        for (String line : lines) {
            line = line.trim();
            // Blank lines and "#" lines are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            // "thread " is 7 characters, so only the call after it goes to onGameThread.
            Object result = line.startsWith("thread ") ? onGameThread(line.substring(7).trim()) : call(line);
            // A void method or a wait returns VOID and prints nothing. A call that returned null
            // prints "= null".
            if (result != VOID) {
                // Only int[] is spelled out; other arrays print through their default toString.
                out.println("= " + (result instanceof int[] ? Arrays.toString((int[]) result) : result));
            }
            // Work the call posted to the main thread runs before the next line.
            idle();
        }
    }

    /**
     * A private marker compared by identity, so no value a call returns can equal it.
     */
    private static final Object VOID = new Object();

    /** Runs one line; returns what the call returned. */
    public Object call(String line) throws Exception {
        if (line.startsWith("wait ")) {
            // "wait 500" parses to waitFor(500).
            waitFor(Long.parseLong(line.substring(5).trim()));
            return VOID;
        }
        String keep = null;
        int eq = line.indexOf(" = ");
        // The text before the first " = " must be one word: "p = new X()" keeps the result as "p",
        // while a line like "a.b = c" keeps nothing.
        if (eq > 0 && line.substring(0, eq).matches("\\w+")) {
            keep = line.substring(0, eq);
            line = line.substring(eq + 3).trim();
        }
        Object result;
        if (line.startsWith("new ")) {
            String body = line.substring(4);
            int paren = body.indexOf('(');
            Class<?> type = Class.forName(body.substring(0, paren).trim());
            // The arguments lie between the first '(' and the last ')'.
            List<Object> args = arguments(body.substring(paren + 1, body.lastIndexOf(')')));
            result = invoke(type.getConstructors(), null, args);
        } else {
            // the call's own '(' comes after any getInstance(). of the receiver, before any string argument
            int quote = line.indexOf('"');
            // Example: in com.example.Single.getInstance().method("a().b"), the search stops at
            // the first quote, so the last "()." found is the one after getInstance. The '(' found
            // after it belongs to method. With no chain, the search starts at 0 and takes the
            // first '('.
            int chain = (quote < 0 ? line : line.substring(0, quote)).lastIndexOf("().");
            int paren = line.indexOf('(', chain < 0 ? 0 : chain + 3);
            String target = line.substring(0, paren);
            int dot = target.lastIndexOf('.');
            String method = target.substring(dot + 1);
            Object receiver = receiver(target.substring(0, dot));
            // A Class receiver means a static call on that class; otherwise the object's runtime
            // class is searched.
            Class<?> type = receiver instanceof Class ? (Class<?>) receiver : receiver.getClass();
            List<Object> args = arguments(line.substring(paren + 1, line.lastIndexOf(')')));
            List<Method> candidates = new ArrayList<>();
            // Collects every same-named method declared on the type and then on each superclass,
            // private and static ones included. A subclass's declaration comes before its
            // superclass's.
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(method)) {
                        m.setAccessible(true);
                        candidates.add(m);
                    }
                }
            }
            // Goes through pick, which takes the first candidate that fits, so the order the lists
            // above give decides between overloads.
            Method found = (Method) pick(candidates.toArray(new Executable[0]), args);
            // A static method is invoked with no receiver, even when it was reached through an
            // object.
            Object self = Modifier.isStatic(found.getModifiers()) ? null : receiver;
            result = found.invoke(self, convert(found.getParameterTypes(), args));
            if (found.getReturnType() == void.class) {
                result = VOID;
            }
        }
        if (keep != null) {
            names.put(keep, result);
        }
        return result;
    }

    /**
     * Parses the text before the method name into an object, or into a Class for a static call.
     */
    private Object receiver(String expr) throws Exception {
        if (names.containsKey(expr) || expr.startsWith("@")) {
            return value(expr);
        }
        // A Kotlin object: the class name before ".INSTANCE" (9 characters), read from its public
        // static field.
        if (expr.endsWith(".INSTANCE")) {
            Class<?> type = Class.forName(expr.substring(0, expr.length() - 9));
            Field field = type.getField("INSTANCE");
            return field.get(null);
        }
        // "Cls.getInstance()" calls that public no-argument static method once; only one step of
        // chaining is handled.
        if (expr.endsWith("()")) {
            int dot = expr.lastIndexOf('.');
            Class<?> type = Class.forName(expr.substring(0, dot));
            return type.getMethod(expr.substring(dot + 1, expr.length() - 2)).invoke(null);
        }
        return Class.forName(expr);
    }

    private Object invoke(Constructor<?>[] constructors, Object unused, List<Object> args) throws Exception {
        Constructor<?> found = (Constructor<?>) pick(constructors, args);
        found.setAccessible(true); // Unity's bridge (JNI) reaches classes that are not public
        return found.newInstance(convert(found.getParameterTypes(), args));
    }

    /**
     * Takes the first candidate with the right count whose types fit. With both f(int) and
     * f(long), a literal 1 fits both, so the reflection array's order decides.
     */
    private static Executable pick(Executable[] candidates, List<Object> args) {
        for (Executable e : candidates) {
            if (e.getParameterCount() == args.size() && fits(e.getParameterTypes(), args)) {
                return e;
            }
        }
        throw new IllegalArgumentException("no method takes " + args);
    }

    /**
     * A loose match that convert later makes exact. null fits any reference type. Any Number fits
     * a numeric primitive, a Number type or Object. A Boolean fits boolean, Boolean or Object. Any
     * other value must be an instance of the boxed type. For example, 2.5 fits an int parameter
     * and becomes 2.
     */
    private static boolean fits(Class<?>[] types, List<Object> args) {
        for (int i = 0; i < types.length; i++) {
            Object a = args.get(i);
            Class<?> t = types[i];
            if (a == null) {
                if (t.isPrimitive()) return false;
            } else if (a instanceof Number) {
                if (!(t.isPrimitive() && t != boolean.class && t != char.class) && !Number.class.isAssignableFrom(t) && t != Object.class) return false;
            } else if (a instanceof Boolean) {
                if (t != boolean.class && t != Boolean.class && t != Object.class) return false;
            } else if (!box(t).isInstance(a)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps numeric primitives to Number, so an argument that is not a Number, such as a String,
     * fails against them.
     */
    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == boolean.class) return Boolean.class;
        if (t == char.class) return Character.class;
        return Number.class;
    }

    /**
     * Narrows each Number to the parameter's exact type, since reflection will not widen an
     * Integer to a long. Literal 1 for a long parameter becomes 1L, and 2.5 for a float becomes
     * 2.5f. Number and Object parameters keep the parsed type.
     */
    private static Object[] convert(Class<?>[] types, List<Object> args) {
        Object[] result = new Object[args.size()];
        for (int i = 0; i < result.length; i++) {
            Object a = args.get(i);
            Class<?> t = types[i];
            if (a instanceof Number) {
                Number n = (Number) a;
                if (t == int.class || t == Integer.class) a = n.intValue();
                else if (t == long.class || t == Long.class) a = n.longValue();
                else if (t == float.class || t == Float.class) a = n.floatValue();
                else if (t == double.class || t == Double.class) a = n.doubleValue();
                else if (t == short.class || t == Short.class) a = n.shortValue();
                else if (t == byte.class || t == Byte.class) a = n.byteValue();
            }
            result[i] = a;
        }
        return result;
    }

    /**
     * Splits the text on spaces and commas. A quoted string allows "\n" for a newline and a
     * backslash before any other character to take it as written. A bracketed list is parsed again
     * and becomes a String[]. Any other token up to the next comma goes to value.
     */
    private List<Object> arguments(String text) {
        List<Object> args = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == ' ' || c == ',') {
                i++;
            } else if (c == '"') {
                StringBuilder s = new StringBuilder();
                i++;
                while (text.charAt(i) != '"') {
                    char d = text.charAt(i++);
                    if (d == '\\') {
                        d = text.charAt(i++);
                        d = d == 'n' ? '\n' : d;
                    }
                    s.append(d);
                }
                args.add(s.toString());
                i++;
            } else if (c == '[') {
                int end = i + 1;
                // Finds the ']' that is outside quotes by flipping quoted at each '"', so ["a]b"]
                // stays one element.
                for (boolean quoted = false; quoted || text.charAt(end) != ']'; end++) {
                    quoted ^= text.charAt(end) == '"';
                }
                args.add(arguments(text.substring(i + 1, end)).toArray(new String[0]));
                i = end + 1;
            } else {
                int end = text.indexOf(',', i);
                end = end < 0 ? text.length() : end;
                args.add(value(text.substring(i, end).trim()));
                i = end;
            }
        }
        return args;
    }

    /**
     * Turns a token into a value. "2L" gives Long 2, "1.5f" gives Float 1.5, "2.5" gives Double
     * 2.5 and "1" gives Integer 1. A token that is none of these, nor a keyword or kept name,
     * fails in parseInt.
     */
    private Object value(String token) {
        switch (token) {
            case "null": return null;
            case "true": return true;
            case "false": return false;
            case "@activity": return activity;
            case "@context": return activity.getApplicationContext();
        }
        if (names.containsKey(token)) return names.get(token);
        if (token.endsWith("L")) return Long.parseLong(token.substring(0, token.length() - 1));
        if (token.endsWith("f")) return Float.parseFloat(token.substring(0, token.length() - 1));
        if (token.contains(".")) return Double.parseDouble(token);
        return Integer.parseInt(token);
    }

    /** Runs one line on a thread of the game's own while the main looper runs; returns what it returned. */
    private Object onGameThread(String line) throws Exception {
        java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<>(() -> call(line));
        // The call runs off the main thread, on a new thread named UnityMain.
        new Thread(task, "UnityMain").start();
        // This thread keeps draining the main looper every millisecond, so a call that waits for
        // work posted to the main thread can finish.
        while (!task.isDone()) {
            idle();
            Thread.sleep(1);
        }
        try {
            return task.get();
        } catch (java.util.concurrent.ExecutionException e) {
            // Rethrows the call's own exception as if the call had been direct; a cause that is
            // not an Exception leaves the ExecutionException as it is.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** Runs what the main looper holds now; then the device's display draws the windows. */
    public static void idle() {
        // Runs only the tasks that are due now; the looper's clock does not move.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Each root view the window manager holds is walked for TextureViews.
        for (String name : windows.getViewRootNames()) {
            draw(windows.getRootView(name));
        }
    }

    /** At its first draw a laid-out TextureView gets its SurfaceTexture from the renderer, and tells its listener. */
    private static void draw(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                draw(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextureView && !((TextureView) view).isAvailable() && view.getWidth() > 0) {
            TextureView texture = (TextureView) view;
            SurfaceTexture surface = new SurfaceTexture(false);
            surface.setDefaultBufferSize(texture.getWidth(), texture.getHeight());
            ReflectionHelpers.setField(texture, "mSurface", surface);
            if (texture.getSurfaceTextureListener() != null) {
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
            }
        }
    }

    /** Lets background threads and the main looper run for the given time; the device's clock goes with it. */
    public static void waitFor(long ms) throws InterruptedException {
        // Each step drains the looper, sleeps 10 ms of real time for background threads, then
        // moves the looper's clock 10 ms. Steps last at least 10 ms of real time, so "wait 500"
        // moves the device clock by up to about 500 ms. Even "wait 0" runs one step and moves it
        // 10 ms.
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
        // A last pass runs what the final clock step made due and draws the windows again.
        idle();
    }
}
