/*
 * Runs the whole application once in a fresh temporary run path and drives /controller over HTTP
 * with the JDK client. start() seeds the consumer and controller config files, reserves a free
 * port and launches Application.main, leaving Dir, Port and StartUrl in static fields that all
 * tests share. Tests change that shared state (ACL, config files, Redis port, mock data); several
 * put it back at the end, and what one leaves, such as the url written into the config file, is
 * seen by later ones.
 */
package pridalia.ubsi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 在临时运行路径中启动程序，经HTTP逐项验证/controller的功能
 */
class ControllerTest {

    static final String ACL = "{\"default_auth\":\"rw\",\"spec_auth\":{\"127.0.0.3\":\"w\"}}";
    /**
     * Consumer section for POST /config; the %d Redis port is 1 to make Redis unreachable and 6379
     * to restore it.
     */
    static final String CONSUMER = "{\"consumer\":{\"redis_host\":\"localhost\",\"redis_port\":%d}}";

    /**
     * Set once in start() and read by the tests; StartUrl keeps the URL from the first startup,
     * before config() changes Starter.RunUrl.
     */
    static Path Dir;
    static int Port;
    static String StartUrl;

    @BeforeAll
    static void start() throws Exception {
        // toRealPath resolves symlinks so Dir.toString() can equal the run_path that /info
        // reports.
        Dir = Files.createTempDirectory("rest").toRealPath();
        // No redis_port here, so the Config.Consumer default of 6379 applies.
        Files.writeString(Dir.resolve("pridalia.ubsi.consumer.json"), "{\"redis_host\":\"localhost\"}");
        Files.writeString(Dir.resolve(Controller.CONFIG_FILE), "{\"acl\":" + ACL + "}");
        // Port 0 makes the OS choose a free port; the socket is closed before the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            Port = socket.getLocalPort();
        }
        // The run path goes first so main takes it as args[0]; the option after it sets the port
        // Spring listens on.
        Application.main(new String[]{Dir.toString(), "--server.port=" + Port});
        StartUrl = Starter.RunUrl;
    }

    static HttpResponse<String> call(String path, String body, String... headers) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + Port + "/controller" + path));
        if (headers.length > 0) {
            req.headers(headers);
        }
        // A body turns the request into a POST, typed as XML when it starts with '<', else JSON;
        // without one it is a GET.
        if (body != null) {
            req.header("Content-Type", body.startsWith("<") ? "application/xml" : "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String get(String path) throws Exception {
        HttpResponse<String> res = call(path, null);
        assertEquals(200, res.statusCode(), res.body());
        return res.body();
    }

    static void post(String path, String body) throws Exception {
        assertEquals(200, call(path, body).statusCode());
    }

    /**
     * Gson reads every JSON number into a Map as Double, which is why tests compare against 6379.0
     * and cast timestamps to Double.
     */
    static Map<?, ?> json(String text) {
        return new Gson().fromJson(text, Map.class);
    }

    @Test
    void startAppliesConfigFile() throws Exception {
        // With no url in the config file, the startup URL is built from the local host name and
        // the port.
        assertEquals("http://" + InetAddress.getLocalHost().getHostName() + ":" + Port, StartUrl);
        assertTrue(call("/info", null, "WL-Proxy-Client-IP", "127.0.0.3").body().contains("access denied"));
        // Once the config file holds a url, startup returns it instead.
        Files.writeString(Dir.resolve(Controller.CONFIG_FILE), "{\"url\":\"http://rest:1\",\"acl\":" + ACL + "}");
        assertEquals("http://rest:1", Starter.startup(Dir.toString(), false, Port, null));
    }

    @Test
    void info() throws Exception {
        assertEquals(Dir.toString(), json(get("/info")).get("run_path"));
    }

    @Test
    void readAclSavedOrDefault() throws Exception {
        assertEquals(ACL, get("/acl"));
        // Moving the config file aside shows the default ACL; it is renamed back so later tests
        // keep the saved ACL.
        File file = Dir.resolve(Controller.CONFIG_FILE).toFile(), moved = new File(file + ".bak");
        assertTrue(file.renameTo(moved));
        assertEquals("{\"default_auth\":\"rw\",\"spec_auth\":{}}", get("/acl"));
        assertTrue(moved.renameTo(file));
    }

    @Test
    void setAclEnforcedAtOnce() throws Exception {
        post("/acl", "{\"default_auth\":\"rw\",\"spec_auth\":{\"127.0.0.2\":\"r\",\"127.0.1.226\":\"r\"}}");
        post("/mockclean/none", ""); // 127.0.0.1与127.0.1.226的字节hash相同
        HttpResponse<String> write = call("/mockclean/none", "", "x-forwarded-for", "unknown, 127.0.0.2");
        assertTrue(write.statusCode() == 500 && write.body().contains("access denied"));
        assertEquals(200, call("/router", null, "x-forwarded-for", "127.0.0.2").statusCode());
        assertTrue(Files.readString(Dir.resolve(Controller.CONFIG_FILE)).contains("127.0.0.2"));
        post("/acl", ACL);
    }

    @Test
    void routeTable() throws Exception {
        String routes = "[{\"service\":\"a\",\"host\":\"h1\",\"port\":1},{\"service\":\"b\",\"host\":\"h2\",\"port\":2}]";
        post("/router", routes);
        // The route table comes back exactly as posted, in the same order.
        assertEquals(routes, get("/router"));
    }

    @Test
    void mockData() throws Exception {
        // Element names give each value's type and key attributes name map entries; the long,
        // double, bool and null items check that types survive into the JSON output below.
        post("/mock/svc/one", "<map><str key=\"s\">a b</str><list key=\"l\"><long>5</long><double>1.5</double><bool>true</bool><null/></list></map>");
        post("/mock/svc/two", "<int>7</int>");
        post("/mock/other/x", "<str>x</str>");
        assertEquals(500, call("/mock/svc/bad", "<map><str").statusCode());
        assertEquals("{\"s\":\"a b\",\"l\":[5,1.5,true,null]}", get("/mocked/svc/one"));
        assertTrue(get("/mocked/svc/one?xml").matches("<\\?xml.*<str key=\"s\">a b</str>.*"));
        assertTrue(get("/mocked/svc/one?xml&cdata").contains("<str key=\"s\"><![CDATA[a b]]></str>"));
        assertEquals("{\"svc\":[\"one\",\"two\"]}", get("/mocked?service=svc"));
        post("/mockclean/svc/one", "");
        // Compared as parsed maps, so the order of the two services does not matter.
        assertEquals(json("{\"svc\":[\"two\"],\"other\":[\"x\"]}"), json(get("/mocked")));
        post("/mockclean/other", "");
        assertEquals("{\"svc\":[\"two\"]}", get("/mocked"));
        post("/mockclean", "");
        assertEquals("{}", get("/mocked"));
    }

    @Test
    void config() throws Exception {
        post("/config", "{\"restful\":{\"url\":\"http://rest:2\"},\"consumer\":{\"redis_host\":\"localhost\",\"redis_port\":6380}}");
        Map<?, ?> all = json(get("/config"));
        // Puts the Redis port back right after reading, before the assertions, so a failed
        // assertion cannot leave 6380 saved.
        post("/config", String.format(CONSUMER, 6379));
        assertEquals("http://rest:2", ((Map<?, ?>) all.get("restful")).get("url"));
        // The restful url takes effect at once, unlike the consumer settings, whose running port
        // stays 6379 while the saved 6380 waits for a restart.
        assertEquals("http://rest:2", Starter.RunUrl);
        assertEquals("http://rest:2", ((Map<?, ?>) all.get("restful_restart")).get("url"));
        assertEquals(6379.0, ((Map<?, ?>) all.get("consumer")).get("redis_port"));
        assertEquals(6380.0, ((Map<?, ?>) all.get("consumer_restart")).get("redis_port"));
        assertTrue(((Map<?, ?>) all.get("consumer_comment")).containsKey("redis_port"));
        assertTrue(Files.readString(Dir.resolve(Controller.CONFIG_FILE)).contains("http://rest:2"));
    }

    @Test
    void logConfig() throws Exception {
        String log = "{\"options\":{\"error\":false},\"consumer\":[{\"service\":\"s\",\"entry\":\"e\"}]}";
        post("/log/config", log);
        assertEquals(log, get("/log/config"));
        // Restores error logging, which redisFailureLoggedListedAndDownloaded relies on to produce
        // a log file.
        post("/log/config", "{\"options\":{\"error\":true},\"consumer\":[]}");
    }

    @Test
    void redisFailureLoggedListedAndDownloaded() throws Exception {
        // Restarting with Redis on port 1 makes the registration run by schedule() fail; the test
        // then expects that failure in a log file mentioning register.
        post("/config", String.format(CONSUMER, 1));
        Starter.startup(Dir.toString(), false, Port, null);
        new Starter().schedule();
        post("/config", String.format(CONSUMER, 6379));
        Starter.startup(Dir.toString(), false, Port, null);
        List<?> files = new Gson().fromJson(get("/log/files"), List.class);
        String name = (String) ((Map<?, ?>) files.get(0)).get("name");
        HttpResponse<String> file = call("/log/file/" + name, null);
        assertTrue(file.body().contains("register") && file.headers().firstValue("Content-Disposition").get().contains(name));
        Path old = Files.createDirectories(Dir.resolve("pridalia.ubsi.logs/old"));
        Files.writeString(old.resolve("x.log"), "old");
        assertTrue(get("/log/files?dir=old").contains("\"name\":\"x.log\""));
        assertEquals("old", get("/log/file/old/x.log"));
        // Both ways of leaving the log directory with '..' are expected to be refused or to list
        // nothing.
        assertTrue(call("/log/file/../" + Controller.CONFIG_FILE, null).body().contains("access denied"));
        assertEquals("[]", get("/log/files?dir=.."));
    }

    @Test
    void registration() throws Exception {
        new Starter().schedule();
        // schedule() is expected to store this instance under Starter.RunUrl with a timestamp from
        // the last few seconds.
        Map<?, ?> reg = (Map<?, ?>) json(get("/register")).get(Starter.RunUrl);
        assertTrue((Double) reg.get("timestamp") > System.currentTimeMillis() - 5000);
    }
}
