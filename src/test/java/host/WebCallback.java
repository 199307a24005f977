package host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The game's side of an HTTP request (what Unity's AndroidJavaProxy implements), for both HTTP
 * packages: gives the request body, takes the response body, keeps the result.
 */
public class WebCallback implements com.privotix.common.network.http.IAsyncCallback,
        com.privotix.unityplugin.network.http.IAsyncCallback {
    private final String body;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile String result;

    public WebCallback(String body) {
        this.body = body;
    }

    @Override
    public InputStream getInputStream() {
        return body == null ? null : new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public OutputStream getOutputStream(int code) {
        return received;
    }

    @Override
    public void onResult(com.privotix.common.network.http.IWebResponse response) {
        TreeMap<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(response.getHeaders());
        headers.remove("Content-Length");
        result = response.getCode() + " " + response.getMessage() + " " + headers + " " + received.toString();
        done.countDown();
    }

    @Override
    public void onResult(com.privotix.unityplugin.network.http.IWebResponse response) {
        onResult((com.privotix.common.network.http.IWebResponse) response);
    }

    /** Waits up to ms for onResult; gives "code message {headers} body", or "none". */
    public String result(int ms) throws InterruptedException {
        done.await(ms, TimeUnit.MILLISECONDS);
        return result == null ? "none" : result;
    }
}
