/*
 * Runs the same GET, POST, error and cut-body scripts against three request classes, each built by
 * formatting one of the constants with a URL variable name. results starts a host.WebServer,
 * defines the get, post, slow, refused and cut URLs, runs the caller's lines, shuts the server
 * down and collects the line printed after each cb.result(...) echo. getAndPost, errors and
 * cutBody compare those lines with exact text or patterns.
 */
package com.privotix.common.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Script;

/** The three request classes, run from the start against a web server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WebRequestTest {
    private static final String COMMON = "new com.privotix.common.network.http.HttpWebRequest(%s)";
    /**
     * This class takes a literal "[url]" string first, and only the second argument is the URL
     * variable.
     */
    private static final String URLCONNECTION = "new com.privotix.common.network.http.MyHttpURLConnectionWebRequest(\"[url]\", %s)";
    private static final String UNITYPLUGIN = "new com.privotix.unityplugin.network.http.MyOkHttpWebRequest(%s)";

    /** Runs the lines after starting the server; gives what each cb.result(...) returned. */
    private static List<String> results(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> script = new ArrayList<>(Arrays.asList("web = new host.WebServer()",
                "get = web.url(\"/hello\")", "post = web.url(\"/login\")", "slow = web.url(\"/slow\")",
                "refused = host.WebServer.refusedUrl()", "cut = web.url(\"/cut\")"));
        script.addAll(Arrays.asList(lines));
        script.add("web.shutdown()");
        new Script(new PrintStream(out, true)).run(script);
        List<String> results = new ArrayList<>();
        // Script prints "> line" for each line and "= value" for its result, so a cb.result value
        // is the line right after its echo; i starts at 1 so that i - 1 exists.
        String[] printed = out.toString().split("\n");
        for (int i = 1; i < printed.length; i++) {
            if (printed[i - 1].startsWith("> cb.result(")) {
                results.add(printed[i]);
            }
        }
        return results;
    }

    private static void getAndPost(String request) throws Exception {
        List<String> results = results(
                "req = " + String.format(request, "get"), "cb = new host.WebCallback(null)", "req.begin(cb)", "cb.result(3000)",
                "req = " + String.format(request, "post"), "req.setMethod(\"POST\")", "req.setContentType(\"application/json\")",
                "req.addHeader(\"X-Token\", \"abc\")", "cb = new host.WebCallback(\"{\\\"user\\\":\\\"hero\\\"}\")",
                "req.begin(cb)", "cb.result(3000)");
        // Each line reads status, the headers the server echoes, method, path, then the body after
        // the colon; the GET has an empty body.
        assertEquals(Arrays.asList("= 200 OK {X-Method=GET} GET /hello: ",
                "= 200 OK {X-Method=POST, X-Token=abc} POST /login: {\"user\":\"hero\"}"), results);
    }

    /**
     * A read timeout, a refused connection and a cancelled slow request (and the same request
     * begun again and cancelled) each give an error.
     */
    private static void errors(String request, int readTimeoutMS) throws Exception {
        // The last request is begun a second time after its cancel, which checks that a cancelled
        // request can be reused and cancelled again.
        List<String> results = results(
                "req = " + String.format(request, "slow"), "req.setReadTimeoutMS(" + readTimeoutMS + ")",
                "cb = new host.WebCallback(null)", "req.begin(cb)", "cb.result(3000)",
                "req = " + String.format(request, "refused"), "cb = new host.WebCallback(null)", "req.begin(cb)", "cb.result(3000)",
                "req = " + String.format(request, "slow"), "cb = new host.WebCallback(null)", "req.begin(cb)", "wait 200",
                "req.cancel()", "cb.result(1000)", "wait 100",
                "cb = new host.WebCallback(null)", "req.begin(cb)", "wait 200", "req.cancel()", "cb.result(1000)");
        // Four cb.result lines, in script order: timeout, refused, first cancel, second cancel.
        assertEquals(4, results.size());
        // A negative single-digit code, then text where (?i) lets "timeout", "timed out" or "time
        // out" match in any case.
        assertTrue(results.get(0), results.get(0).matches("= -\\d .*(?i)timed? ?out.*"));
        assertTrue(results.get(1), results.get(1).matches("= -\\d .*ConnectException.*"));
        // Either wording of a cancelled call is accepted.
        assertTrue(results.get(2), results.get(2).matches("= -\\d .*(Canceled|Socket closed).*"));
        assertTrue(results.get(3), results.get(3).matches("= -\\d .*(Canceled|Socket closed).*"));
    }

    /** A body cut short gives an error, not the status with part of the body. */
    private static void cutBody(String request) throws Exception {
        String result = results("req = " + String.format(request, "cut"), "cb = new host.WebCallback(null)",
                "req.begin(cb)", "cb.result(3000)").get(0);
        assertTrue(result, result.matches("= -\\d .*Exception.*"));
    }

    @Test
    public void httpWebRequestGetsAndPosts() throws Exception {
        getAndPost(COMMON);
    }

    @Test
    public void httpWebRequestErrors() throws Exception {
        // 60 ms times 5 gives the same 300 ms the other two classes are given directly.
        errors(COMMON, 60); // HttpWebRequest's OkHttp request takes 5 times the read timeout
        cutBody(COMMON);
    }

    @Test
    public void urlConnectionRequestGetsAndPosts() throws Exception {
        getAndPost(URLCONNECTION);
    }

    @Test
    public void urlConnectionRequestErrors() throws Exception {
        errors(URLCONNECTION, 300);
    }

    @Test
    public void unityPluginRequestGetsAndPosts() throws Exception {
        getAndPost(UNITYPLUGIN);
    }

    @Test
    public void unityPluginRequestErrors() throws Exception {
        errors(UNITYPLUGIN, 300);
        cutBody(UNITYPLUGIN);
    }
}
