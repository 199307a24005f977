/*
 * Drives the SDK manager through host.Script lines against one MockWebServer that answers both the
 * config endpoint and the data and heartbeat endpoints, then checks the requests it records and
 * the values AppConfigManager keeps. setUp starts the server and stores a config pointing at it
 * with interval 30 and version "7", then gets the manager instance, so each test starts from that
 * state; tearDown sets the heartbeat to 0 and stops the server. Tests steer the server through
 * configAnswer and dataFailures, and read results by taking recorded requests or by flushing until
 * an event text arrives.
 */
package com.cynorix.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.heartbeat.HeartbeatManager;
import com.cynorix.msdk.core.util.BaseUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import host.Script;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MSDKManagerTest {
    /**
     * Key of the stored config; its version is stored under this key plus "_version".
     */
    private static final String CONFIG = "MSDKApp-Config.json";
    /**
     * Every endpoint shares this server, and the dispatcher picks the answer by path prefix.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Collects what Script prints; run returns the whole buffer so far, so later output includes
     * earlier lines.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Script script;
    private String domain;
    // what the config server answers (null: HTTP 500); how many data posts fail with HTTP 500
    private volatile String configAnswer;
    /**
     * Each data post takes one from this counter and gets 500 only while it was above zero: set to
     * 1, the next post fails and later ones get 200 as the counter goes negative.
     */
    private final AtomicInteger dataFailures = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Any path outside /config/, data reports and heartbeats alike, takes the second branch.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/config/")) {
                    return configAnswer == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(configAnswer);
                }
                return new MockResponse().setResponseCode(dataFailures.getAndDecrement() > 0 ? 500 : 200).setBody("{\"code\":0,\"message\":\"ok\"}");
            }
        });
        server.start();
        // The root URL, with its trailing slash, becomes the config domain, so the SDK posts to
        // this server.
        domain = server.url("/").toString();
        script = new Script(new PrintStream(out, true));
        BaseUtil.setDefaultActivity(script.activity);
        // Interval 30 and version "7" are the values the failure test later expects to find
        // unchanged.
        storeConfig("{\"domain\":\"" + domain + "\",\"heartbeat_interval\":30}", "7");
        run("msdk = com.cynorix.msdk.MSDKManager.getInstance()");
    }

    @After
    public void tearDown() throws Exception {
        // Sets the heartbeat interval to 0 before the server goes down, so one test's interval is
        // not carried into the next.
        HeartbeatManager.getInstance().startHeartbeat(0);
        server.shutdown();
    }

    private void storeConfig(String config, String version) {
        AppConfigManager.setAppStringValue(CONFIG, config);
        AppConfigManager.setAppStringValue(CONFIG + "_version", version);
        // Applies the stored strings right away instead of leaving them for a later load.
        AppConfigManager.configActionImmediately();
    }

    private String run(String... lines) throws Exception {
        script.run(Arrays.asList(lines));
        return out.toString();
    }

    /**
     * Takes recorded requests in arrival order and drops those to other paths, which are then gone
     * for later calls; each wait is up to 10 s, and null fails the test.
     */
    private RecordedRequest take(String path) throws InterruptedException {
        RecordedRequest request;
        while ((request = server.takeRequest(10, TimeUnit.SECONDS)) != null) {
            if (request.getPath().equals(path)) {
                return request;
            }
        }
        fail("no request to " + path);
        // Not reached, since fail throws.
        return null;
    }

    /**
     * Polls up to 100 times with 50 ms waits, about 5 s, then asserts once more, so a condition
     * still false fails the test.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Script.waitFor(50);
        }
        assertTrue(done.getAsBoolean());
    }

    // flushes until the data server gets an event holding the given text
    private String awaitFlushed(String expected) throws Exception {
        // Up to 50 rounds of flush, then one request taken within 100 ms; since any request is
        // taken, a heartbeat or config request arriving instead only uses up that round.
        for (int i = 0; i < 50; i++) {
            run("msdk.flushRecords()");
            RecordedRequest request = server.takeRequest(100, TimeUnit.MILLISECONDS);
            // A null after 100 ms counts as an empty body, so the loop goes on.
            String body = request == null ? "" : request.getUtf8Body();
            if (body.contains(expected)) {
                return body;
            }
        }
        fail("no event " + expected);
        return null;
    }

    private void awaitConfigResult(String expected) throws Exception {
        // The prefix ends at the result code, so callers add the code and, if they want, the start
        // of the message; as a contains check, "1" also matches a code such as 1001.
        awaitFlushed("{\"event\":\"__get_configuration_event__\",\"params\":{\"config_result_code\":" + expected);
    }

    @Test
    public void initReadsTheShippedConfigAndEventsReachTheDataServer() throws Exception {
        // The event with an empty name must be dropped: lv 4 never appears in the posted body.
        run("msdk.init(@activity)",
                "msdk.trackEvent(\"level_up\", \"{\\\"lv\\\":3}\")",
                "msdk.trackEvent(\"\", \"{\\\"lv\\\":4}\")",
                "msdk.flushRecords()");
        RecordedRequest data = take("/data/v1/report");
        // This header value comes from the config that init reads.
        assertEquals("unity_game", data.getHeader("X-MSDK-App"));
        String body = data.getUtf8Body();
        assertTrue(body, body.contains("{\"event\":\"level_up\",\"params\":{\"lv\":3}"));
        assertFalse(body, body.contains("\"lv\":4"));
    }

    @Test
    public void aFailedFlushKeepsTheEventsForTheNextOne() throws Exception {
        // The first flush's post gets 500 yet its body still shows the event, so the second
        // awaitFlushed proves the failed batch was kept and sent again.
        dataFailures.set(1);
        run("msdk.trackEvent(\"kept\", \"{}\")");
        awaitFlushed("{\"event\":\"kept\"");
        awaitFlushed("{\"event\":\"kept\"");
    }

    @Test
    public void presetEventsCanBeTurnedOff() throws Exception {
        try {
            run("msdk.setPreEventEnable(false)",
                    "msdk.trackEvent(\"__preset__\", \"{}\")",
                    "msdk.trackEvent(\"game\", \"{}\")");
            assertFalse(awaitFlushed("{\"event\":\"game\"").contains("__preset__"));
        } finally {
            // Restores preset events so later tests in the same process see them on.
            run("msdk.setPreEventEnable(true)");
        }
    }

    @Test
    public void configUpdateStoresTheAnswerAndItsVersion() throws Exception {
        // The answer carries version "8" and interval 45, while the request must report the stored
        // "7".
        configAnswer = "{\"code\":0,\"message\":\"ok\",\"data\":{\"domain\":\"" + domain + "\",\"version\":\"8\",\"heartbeat_interval\":45}}";
        run("msdk.UpdateLocalAppConfig(\"MSDKApp-Config.json\")");
        assertTrue(take("/config/v1/download").getUtf8Body().contains("\"config_version\":\"7\""));
        // The answer is applied off the test thread, so this waits for the interval to read 45.
        waitUntil(() -> Integer.valueOf(45).equals(AppConfigManager.getAppConfig("heartbeat_interval")));
        assertEquals(45, AppConfigManager.config_heartbeat_interval);
        assertEquals("8", AppConfigManager.getAppStringValue(CONFIG + "_version"));
        awaitConfigResult("1,\"config_result_message\":\"\"");
    }

    @Test
    public void anAnswerWithoutVersionIsStoredAndKeepsTheVersion() throws Exception {
        // Without a version the config is still applied (interval 45), but the stored version
        // stays "7" and the result code is 0.
        configAnswer = "{\"code\":0,\"data\":{\"domain\":\"" + domain + "\",\"heartbeat_interval\":45}}";
        run("msdk.UpdateLocalAppConfig(\"MSDKApp-Config.json\")");
        awaitConfigResult("0");
        waitUntil(() -> Integer.valueOf(45).equals(AppConfigManager.getAppConfig("heartbeat_interval")));
        assertEquals("7", AppConfigManager.getAppStringValue(CONFIG + "_version"));
    }

    @Test
    public void aFailureAnswerKeepsTheStoredConfig() throws Exception {
        String stored = AppConfigManager.getAppStringValue(CONFIG);
        // Neither this code-1001 answer with version "9" nor the HTTP 500 below may change the
        // stored string, version "7" or interval 30.
        configAnswer = "{\"code\":1001,\"message\":\"bad store\",\"data\":{\"version\":\"9\",\"heartbeat_interval\":45}}";
        run("msdk.UpdateLocalAppConfig(\"MSDKApp-Config.json\")");
        awaitConfigResult("1");
        // With null the dispatcher answers 500, and the reported message starts with that status
        // line and a reqID.
        configAnswer = null;
        run("msdk.UpdateLocalAppConfig(\"MSDKApp-Config.json\")");
        awaitConfigResult("0,\"config_result_message\":\"500 Server Error reqID=");
        assertEquals(stored, AppConfigManager.getAppStringValue(CONFIG));
        assertEquals("7", AppConfigManager.getAppStringValue(CONFIG + "_version"));
        assertEquals(30, AppConfigManager.getAppConfig("heartbeat_interval"));
    }

    @Test
    public void userInfoAndClientVersionGoWithTheEvents() throws Exception {
        // Only account and zone are set, so the pattern below expects every other user field as an
        // empty string, in that order, with client_version last.
        run("info = new java.util.HashMap()",
                "info.put(\"accountId\", \"a1\")",
                "info.put(\"zoneId\", \"z9\")",
                "msdk.setUserInfo(info)",
                "msdk.updateClientVersion(\"1.2.3\")",
                "msdk.trackEvent(\"login\", \"{}\")");
        String body = awaitFlushed("{\"event\":\"login\",\"params\":{},");
        // The time field must be all digits.
        assertTrue(body, body.matches(".*\\{\"event\":\"login\",\"params\":\\{},\"time\":\\d+,\"user\":\\{\"account_id\":\"a1\",\"role_id\":\"\",\"zone_id\":\"z9\","
                + "\"level\":\"\",\"user_create_time\":\"\",\"current_diamond\":\"\",\"game_language\":\"\",\"client_version\":\"1.2.3\"}}.*"));
    }

    @Test
    public void aModuleResultGoesToUnityAsJson() throws Exception {
        PrintStream stdout = System.out;
        // The Unity message is printed to System.out, so stdout is swapped to the same buffer
        // during the call and restored in finally.
        System.setOut(new PrintStream(out, true));
        try {
            run("msdk.postModuleInitResult(\"MSDK_MOUDLE_DATA_GPM\", true)");
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("UnitySendMessage MSDKManager OnCallbackModuleInit {\"name\":\"MSDK_MOUDLE_DATA_GPM\",\"isSuccess\":true}"));
    }

    @Test
    public void theDidIsEmptyWithoutTheNativeSide() throws Exception {
        // Script echoes "> line" and then "= value", so an empty DID prints "= " and a newline.
        assertTrue(run("msdk.getDid()").endsWith("> msdk.getDid()\n= \n"));
    }

    @Test
    public void aPushClickWithoutCustomParamsIsReportedWithAnEmptyObject() throws Exception {
        // The Bundle holds only a task id, and the reported event must carry msdk_diy_params as an
        // empty object.
        run("click = new android.os.Bundle()",
                "click.putString(\"msdk_task_id\", \"t1\")",
                "msdk.PerformIntent(click)",
                "msdk.initPart2()");
        awaitFlushed("{\"event\":\"__push_click__\",\"params\":{\"msdk_task_id\":\"t1\",\"msdk_diy_params\":{}},");
        // the config update that initPart2 starts 5 s later, taken here so that it reaches no other test
        take("/config/v1/download");
        awaitConfigResult("0");
    }

    @Test
    public void theHeartbeatPostsAtTheConfiguredInterval() throws Exception {
        // At interval 1 s, two beats must take at least 1900 ms from start, which fails if the
        // first beat is sent right away rather than after one interval.
        storeConfig("{\"domain\":\"" + domain + "\",\"heartbeat_interval\":1}", "7");
        long start = System.currentTimeMillis();
        run("msdk.initPart2()");
        take("/heartbeat/v1/beat");
        take("/heartbeat/v1/beat");
        assertTrue(System.currentTimeMillis() - start >= 1900);
        // the config update that initPart2 starts 5 s later, taken here so that it reaches no other test
        take("/config/v1/download");
        awaitConfigResult("0");
    }
}
