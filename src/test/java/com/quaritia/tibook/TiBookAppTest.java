/*
 * Drives the real TiBookApp end to end: each test starts the app on a fresh Stage against loopback
 * HttpServers or bare sockets, then polls its scene on the JavaFX thread until a load succeeds, an
 * error shows or a link leaves the app. A fake default browser, set up once per class through XDG
 * files, records every URI the app hands to the desktop, so tests can check what left the app. The
 * Stages and servers each test creates are collected and torn down after it, and all scene access
 * goes through fx so it runs on the FX application thread.
 */
package com.quaritia.tibook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Starts the real TiBookApp against servers on 127.0.0.1; pom.xml sets TIBOOK_APP_URL for it,
// and points XDG_DATA_HOME and XDG_CONFIG_HOME at target/xdg for the test browser below.
class TiBookAppTest {

    private static final Path XDG = Path.of(System.getenv("XDG_DATA_HOME"));
    private static final Path OPENED = XDG.resolve("opened");

    private final List<Stage> stages = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Written from HttpServer handler threads while the test thread reads it, hence a
     * copy-on-write list.
     */
    private final List<String> userAgents = new CopyOnWriteArrayList<>();

    // A test browser for http and data links: Desktop.browse reaches it through GIO (gvfs, under
    // the D-Bus session of the test command), and it appends each URI it gets to OPENED.
    @BeforeAll
    static void startFx() throws Exception {
        Path record = XDG.resolve("record");
        Files.createDirectories(XDG.resolve("applications"));
        // The script appends its first argument, the URI, as one line to OPENED.
        Files.writeString(record, "#!/bin/sh\necho \"$1\" >> '" + OPENED + "'\n");
        assertTrue(record.toFile().setExecutable(true));
        Files.writeString(XDG.resolve("applications/tibook-test-browser.desktop"), "[Desktop Entry]\n"
            + "Type=Application\nName=Test browser\nExec=" + record + " %u\n"
            + "MimeType=x-scheme-handler/http;x-scheme-handler/data;\n");
        Files.writeString(XDG.resolve("mimeapps.list"), "[Default Applications]\n"
            + "x-scheme-handler/http=tibook-test-browser.desktop\n"
            + "x-scheme-handler/data=tibook-test-browser.desktop\n");
        // Clears URIs left by an earlier run so the link test only sees its own.
        Files.deleteIfExists(OPENED);
        // Platform.startup may run only once per JVM, which is why it sits in a static BeforeAll.
        Platform.startup(() -> {});
        // Without this, hiding the last Stage in closeAll would shut the toolkit down and later
        // tests could not start the app.
        Platform.setImplicitExit(false);
    }

    @AfterEach
    void closeAll() throws Exception {
        for (Stage stage : stages) {
            fx(() -> {
                // A close request runs the app's own close handling, such as ending its timeout
                // thread; hide alone would not fire it.
                stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                stage.hide();
                return null;
            });
        }
        // A delay of 0 stops each server without waiting for open exchanges.
        servers.forEach(s -> s.stop(0));
    }

    @Test
    void startsAndLoadsTheApp() throws Exception {
        Stage stage = launch("http://127.0.0.1:" + serve(0) + "/");
        waitFor(() -> !splash(stage).isVisible());
        assertTrue(fx(() -> loaded(stage)));
        assertEquals("TiBook", stage.getTitle());
        assertEquals(1024, stage.getMinWidth());
        assertEquals(640, stage.getMinHeight());
        // The first recorded request is the app's start page load.
        assertTrue(userAgents.get(0).endsWith(TiBookApp.USER_AGENT_SUFFIX), userAgents.get(0));
    }

    @Test
    void propertyWinsOverEnvironmentBlankIsUnsetAndValueIsTrimmed() throws Exception {
        // Port 1 has no server, so the load fails and the error pane shows the "Trying:" hint with
        // the trimmed URL.
        Stage fromProperty = launch("  http://127.0.0.1:1/from-property  ");
        assertEquals("Trying: http://127.0.0.1:1/from-property", label(fromProperty, 2));
        // A blank property counts as unset, so the app falls back to TIBOOK_APP_URL, which pom.xml
        // points at the from-env URL.
        Stage fromEnv = launch("   ");
        assertEquals("Trying: http://127.0.0.1:1/from-env", label(fromEnv, 2));
    }

    @Test
    void failedLoadShowsErrorAndTryAgainLoadsOnceAServerAnswers() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a loopback port with no listener, so the first
        // load is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Stage stage = launch("http://127.0.0.1:" + port + "/");
        waitFor(() -> errorPane(stage).isVisible());
        String message = fx(() -> engine(stage).getLoadWorker().getException().getMessage());
        assertNotNull(message);
        assertEquals(message, label(stage, 1));
        assertFalse(fx(() -> webView(stage).isVisible()));

        // Binds a server to that same port, so the retry can succeed.
        serve(port);
        fx(() -> {
            ((Button) errorPane(stage).getChildren().get(3)).fire();
            return null;
        });
        waitFor(() -> loaded(stage));
        assertFalse(fx(() -> errorPane(stage).isVisible()));
        assertTrue(fx(() -> webView(stage).isVisible()));
        assertFalse(fx(() -> splash(stage).isVisible()));
    }

    @Test
    void outsideLinkOpensInTheBrowserOtherSchemesDoNotAndSameOriginLinkStays() throws Exception {
        String app = "http://127.0.0.1:" + serve(0) + "/";
        // Same host on another port is a different origin, so this counts as an outside link.
        String outside = "http://127.0.0.1:" + serve(0) + "/";
        Stage stage = launch(app);
        waitFor(() -> loaded(stage));
        List<String> seen = new CopyOnWriteArrayList<>();
        fx(() -> {
            // Records every location the engine passes through, including one it does not keep.
            engine(stage).locationProperty().addListener((obs, o, n) -> seen.add(n));
            return engine(stage).executeScript("document.getElementById('data').click()");
        });
        // The data URI must reach the location property yet the engine must end back on the app
        // page.
        waitFor(() -> seen.contains("data:text/plain,hi") && loaded(stage));
        assertEquals(app, fx(() -> engine(stage).getLocation()));
        fx(() -> engine(stage).executeScript("location.href = '" + outside + "'"));
        waitFor(() -> Files.exists(OPENED) && Files.readString(OPENED).contains(outside) && loaded(stage));
        assertEquals(app, fx(() -> engine(stage).getLocation()));
        // The data scheme is mapped to the test browser too, so this shows the app declined to
        // hand it over rather than the desktop having no handler.
        assertFalse(Files.readString(OPENED).contains("data:"), Files.readString(OPENED));

        fx(() -> engine(stage).executeScript("document.getElementById('same').click()"));
        // The server answers every path under "/", so "/second" loads the same page inside the
        // WebView.
        waitFor(() -> engine(stage).getLocation().equals(app + "second") && loaded(stage));
        assertEquals(app + "second", fx(() -> engine(stage).getLocation()));
    }

    @Test
    void closeRequestEndsTheTimeoutThread() throws Exception {
        // Snapshot taken first, so the timer of this launch is the one thread not in it.
        List<Thread> before = timeoutThreads();
        Stage stage = launch("http://127.0.0.1:" + serve(0) + "/");
        Thread timer = timeoutThreads().stream().filter(t -> !before.contains(t)).findFirst().orElseThrow();
        fx(() -> {
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        // Waits at most 5000 ms; the assertion then fails if the thread still runs.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    @Test
    void startPageThatNeverAnswersShowsTheTimeoutError() throws Exception {
        // The socket is never accepted from: connections complete into the backlog of 50 but no
        // bytes come back, so the load hangs until the app's timeout.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Stage stage = launch("http://127.0.0.1:" + silent.getLocalPort() + "/");
            // Ten seconds of margin past the app's timeout for the error pane to appear.
            long waitSeconds = TiBookApp.LOAD_TIMEOUT_SECONDS + 10;
            waitFor(() -> errorPane(stage).isVisible(), waitSeconds);
            assertTrue(label(stage, 1).startsWith("Timed out loading"), label(stage, 1));
            assertFalse(fx(() -> webView(stage).isVisible()));
        }
    }

    private int serve(int port) throws Exception {
        // Port 0 gives an ephemeral port, and the port actually bound is returned.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = ("<html><body><a id='same' href='/second'>same</a>"
                + "<a id='data' href='data:text/plain,hi'>data</a></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // A fixed length equal to the body, so the client knows where the response ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private Stage launch(String url) throws Exception {
        // Set before start, where the app reads the URL.
        System.setProperty("tibook.app.url", url);
        // A Stage must be created and shown on the FX application thread.
        Stage stage = fx(() -> {
            Stage s = new Stage();
            new TiBookApp().start(s);
            return s;
        });
        // Kept for closeAll; JUnit builds a new instance per test, so the list starts empty each
        // time.
        stages.add(stage);
        return stage;
    }

    private static List<Thread> timeoutThreads() {
        // getAllStackTraces covers the threads alive at the call, so a thread already ended is not
        // returned.
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().equals("tibook-load-timeout")).collect(Collectors.toList());
    }

    // The root StackPane holds the WebView, the splash and the error pane, in that order.
    private static Node child(Stage stage, int index) {
        return stage.getScene().getRoot().getChildrenUnmodifiable().get(index);
    }

    private static WebView webView(Stage stage) {
        return (WebView) child(stage, 0);
    }

    private static WebEngine engine(Stage stage) {
        return webView(stage).getEngine();
    }

    private static boolean loaded(Stage stage) {
        return engine(stage).getLoadWorker().getState() == Worker.State.SUCCEEDED;
    }

    private static Node splash(Stage stage) {
        return child(stage, 1);
    }

    private static VBox errorPane(Stage stage) {
        return (VBox) child(stage, 2);
    }

    // The error pane holds the title, the body, the "Trying: ..." hint and the retry button.
    private static String label(Stage stage, int index) throws Exception {
        return fx(() -> ((Label) errorPane(stage).getChildren().get(index)).getText());
    }

    private static <T> T fx(Callable<T> call) throws Exception {
        // Wrapping the call in a FutureTask lets the test thread block on its result, and any
        // exception from the call comes back wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // Throws TimeoutException if the FX thread has not run the task within 10 s.
        return task.get(10, TimeUnit.SECONDS);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 15);
    }

    private static void waitFor(Callable<Boolean> condition, long seconds) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // Each check runs on the FX thread, since scene and engine state may only be read there.
        while (!fx(condition)) {
            // With the default of 15 s and 100 ms sleeps, the condition is checked about 150 times
            // before this fails.
            assertTrue(System.nanoTime() < end, "condition not met in " + seconds + " s");
            Thread.sleep(100);
        }
    }
}
