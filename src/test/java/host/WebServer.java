package host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * A web server on this machine (okhttp's MockWebServer) for the HTTP scripts. It echoes: the
 * response carries the request's method in X-Method, each X- header of the request, and the body
 * "METHOD path: request body". "/slow" never answers; "/status/N" answers with code N; "/cut"
 * closes the connection halfway through the body.
 */
public class WebServer {
    private final MockWebServer server = new MockWebServer();

    public WebServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/slow")) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                }
                MockResponse response = new MockResponse().addHeader("X-Method", request.getMethod());
                for (String name : request.getHeaders().names()) {
                    if (name.startsWith("X-")) {
                        response.addHeader(name, request.getHeader(name));
                    }
                }
                if (path.startsWith("/cut")) {
                    response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                if (path.startsWith("/status/")) {
                    response.setResponseCode(Integer.parseInt(path.substring(8)));
                }
                return response.setBody(request.getMethod() + " " + path + ": " + request.getBody().readUtf8());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    /** A URL on a port of this machine where nothing listens. */
    public static String refusedUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
