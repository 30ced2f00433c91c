/*
 * Opens a JavaFX window that loads a configurable web app URL in a WebView, with a splash image
 * over it during loading and an error pane with a retry button. start resolves the URL and its
 * origin, builds the three stacked layers and calls loadApp. loadApp shows the splash, arms a
 * timeout on a single daemon scheduler thread, then starts the load. The load worker's state
 * listener cancels that timeout on success or failure, and a failure also shows the error pane. A
 * location listener hands navigations outside the allowed origins to the system browser and
 * reloads a permitted page.
 */
package com.quaritia.tibook;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * TiBook desktop client — loads the hosted web app in a WebView.
 * Override the URL with JVM arg or env before launch:
 *   -Dtibook.app.url=http://localhost:5173
 *   TIBOOK_APP_URL=http://localhost:5173
 */
public class TiBookApp extends Application {

    static final String DEFAULT_APP_URL = "https://app.ledgerdesk.example";
    /**
     * Appended to the engine's own user agent, so pages see the stock string followed by these
     * tokens.
     */
    static final String USER_AGENT_SUFFIX = " TiBookApp/1.0 TiBookDesktop/1.0";

    static final String BRAND_BG = "#181c32";
    static final String BRAND_PRIMARY = "#1B84FF";
    /**
     * How long scheduleLoadTimeout waits before treating a load that has not finished as failed.
     */
    static final long LOAD_TIMEOUT_SECONDS = 25;

    private String appUrl;
    private String appOrigin;

    private StackPane root;
    private WebView webView;
    private StackPane splash;
    private VBox errorPane;
    private Label errorBody;
    /**
     * Cleared by loadApp and set by hideSplash; the timeout task checks it so a load that already
     * finished is not reported as timed out.
     */
    private boolean splashHidden;
    /**
     * True while a redirect back from an external link is running, so the location changes it
     * causes are not handled again.
     */
    private boolean handlingExternalNav;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> loadTimeout;

    @Override
    public void start(Stage stage) {
        appUrl = resolveAppUrl();
        appOrigin = originOf(appUrl);
        // A single daemon thread, so a pending timeout never keeps the JVM alive after the window
        // closes.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "tibook-load-timeout");
            t.setDaemon(true);
            return t;
        });

        webView = new WebView();
        webView.setContextMenuEnabled(false);

        WebEngine engine = webView.getEngine();
        engine.setUserAgent(engine.getUserAgent() + USER_AGENT_SUFFIX);

        engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                cancelLoadTimeout();
                hideSplash();
            } else if (newState == Worker.State.FAILED) {
                cancelLoadTimeout();
                hideSplash();
                Throwable ex = engine.getLoadWorker().getException();
                // Fallback text when the worker records no exception.
                String message = ex != null ? ex.getMessage() : "Network error";
                showError(message);
            }
        });

        // Navigations outside the allowed origins open in the system browser instead (web and mail
        // links only, see openExternal).
        engine.locationProperty().addListener((obs, oldLoc, newLoc) -> {
            if (handlingExternalNav) {
                return;
            }
            if (newLoc != null
                && !newLoc.isBlank()
                && !"about:blank".equals(newLoc)
                && !isAllowedInWebView(newLoc)) {
                // Deferred so the redirect runs after the current location notification has
                // returned instead of inside it.
                Platform.runLater(() -> {
                    handlingExternalNav = true;
                    try {
                        openExternal(newLoc);
                        // Example: on appUrl plus "/reports", a click to another site reloads
                        // "/reports"; if the previous location is null or not allowed, appUrl is
                        // loaded instead.
                        String fallback = oldLoc != null && isAllowedInWebView(oldLoc) ? oldLoc : appUrl;
                        engine.load(fallback);
                    } finally {
                        // The flag is cleared on a later FX pass, so location events raised by
                        // load(fallback) during this pass are still ignored.
                        Platform.runLater(() -> handlingExternalNav = false);
                    }
                });
            }
        });

        splash = buildSplash();
        errorPane = buildErrorPane();
        // Hidden and unmanaged, so it takes no layout space until showError.
        errorPane.setVisible(false);
        errorPane.setManaged(false);

        // Stack order: the web view sits at the bottom, the splash covers it, and the error pane
        // is on top.
        root = new StackPane(webView, splash, errorPane);
        root.setStyle("-fx-background-color: " + BRAND_BG + ";");

        Scene scene = new Scene(root, 1280, 800);

        stage.setTitle("TiBook");
        stage.setMinWidth(1024);
        stage.setMinHeight(640);
        stage.setScene(scene);

        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("mac")) {
            URL icon = getClass().getResource("/icon.png");
            if (icon != null) {
                stage.getIcons().add(new Image(icon.toExternalForm()));
            }
        }
        // The close request and stop both call shutdown; its null checks make the second call do
        // nothing.
        stage.setOnCloseRequest(e -> shutdown());
        stage.show();

        loadApp();
    }

    @Override
    public void stop() {
        shutdown();
    }

    private void loadApp() {
        // Resets every layer to its loading state, so the same method serves the first load and
        // each retry.
        splashHidden = false;
        errorPane.setVisible(false);
        errorPane.setManaged(false);
        webView.setVisible(true);
        splash.setVisible(true);
        splash.setManaged(true);
        // Armed before load, so even a load that never reaches SUCCEEDED or FAILED ends in the
        // error pane.
        scheduleLoadTimeout();
        webView.getEngine().load(appUrl);
    }

    private void scheduleLoadTimeout() {
        // Drops any earlier timeout, so a retry never leaves an older one running against the new
        // load.
        cancelLoadTimeout();
        loadTimeout = scheduler.schedule(() -> Platform.runLater(() -> {
            if (splashHidden) {
                return;
            }
            Worker.State state = webView.getEngine().getLoadWorker().getState();
            // The load finished but the splash is still up, so it is only hidden and no error is
            // shown.
            if (state == Worker.State.SUCCEEDED) {
                hideSplash();
                return;
            }
            hideSplash();
            showError("Timed out loading TiBook. Check your network and try again.");
        }), LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private void cancelLoadTimeout() {
        if (loadTimeout != null) {
            // Passing false means a running task is not interrupted; that task only posts work to
            // the FX thread.
            loadTimeout.cancel(false);
            loadTimeout = null;
        }
    }

    private void shutdown() {
        cancelLoadTimeout();
        if (scheduler != null) {
            // shutdownNow drops any queued timeout; the null assignment makes a repeat call a
            // no-op.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    private StackPane buildSplash() {
        ImageView logo = new ImageView();
        URL icon = getClass().getResource("/icon.png");
        if (icon != null) {
            logo.setImage(new Image(icon.toExternalForm()));
        }
        logo.setFitWidth(96);
        logo.setFitHeight(96);
        logo.setPreserveRatio(true);

        StackPane pane = new StackPane(logo);
        pane.setStyle("-fx-background-color: " + BRAND_BG + ";");
        StackPane.setAlignment(logo, Pos.CENTER);
        return pane;
    }

    private VBox buildErrorPane() {
        Label title = new Label("Couldn't load TiBook");
        title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: " + BRAND_BG + ";");

        errorBody = new Label();
        errorBody.setWrapText(true);
        errorBody.setStyle("-fx-font-size: 14px; -fx-text-fill: #7e8299;");

        // Reads appUrl, so start must set it before building this pane.
        Label hint = new Label("Trying: " + appUrl);
        hint.setStyle("-fx-font-size: 12px; -fx-text-fill: #a1a5b7;");

        Button retry = new Button("Try again");
        retry.setStyle(
            "-fx-background-color: " + BRAND_PRIMARY + ";"
                + "-fx-text-fill: white;"
                + "-fx-font-weight: bold;"
                + "-fx-padding: 10 22;"
                + "-fx-background-radius: 999;"
                + "-fx-cursor: hand;"
        );
        retry.setOnAction(e -> reload());

        VBox box = new VBox(10, title, errorBody, hint, retry);
        box.setAlignment(Pos.CENTER);
        box.setStyle("-fx-background-color: white; -fx-padding: 28;");
        return box;
    }

    private void hideSplash() {
        // Idempotent, since success, failure and timeout can each call it for the same load.
        if (splashHidden) {
            return;
        }
        splashHidden = true;
        splash.setVisible(false);
        splash.setManaged(false);
    }

    private void showError(String message) {
        errorBody.setText(message != null ? message : "Unknown error");
        errorPane.setVisible(true);
        errorPane.setManaged(true);
        // The web view is hidden behind the error pane until loadApp makes it visible again.
        webView.setVisible(false);
    }

    private void reload() {
        loadApp();
    }

    private boolean isAllowedInWebView(String url) {
        String origin = originOf(url);
        if (origin == null) {
            return false;
        }
        if (origin.equals(appOrigin)) {
            return true;
        }
        return origin.equals("https://ledgerdesk.example")
            || origin.equals("https://www.ledgerdesk.example")
            || origin.equals("https://api.ledgerdesk.example");
    }

    private static String originOf(String url) {
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) {
                return null;
            }
            int port = uri.getPort();
            if (port > 0) {
                return scheme + "://" + host + ":" + port;
            }
            return scheme + "://" + host;
        } catch (Exception e) {
            return null;
        }
    }

    private static void openExternal(String url) {
        // Only web and mail links go to the OS; a local file, data or other protocol's handler is
        // never launched from web content.
        if (!url.matches("(?i)(https?|mailto):.*")) {
            return;
        }
        // Off the FX thread: on Linux, browse waits on the GTK main loop that the FX thread runs.
        // Daemon, so a pending browse never keeps the JVM alive.
        Thread t = new Thread(() -> {
            try {
                // Hand the URL to the OS default browser.
                System.setProperty("java.awt.headless", "false");
                // When desktop browsing is unsupported, the link is silently not opened.
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(URI.create(url));
                }
            } catch (Exception ignored) {
                // Opening externally is best effort.
            }
        }, "tibook-open-external");
        t.setDaemon(true);
        t.start();
    }

    private static String resolveAppUrl() {
        // The system property takes precedence over the environment variable; blank values count
        // as unset and values are trimmed.
        String fromProp = System.getProperty("tibook.app.url");
        if (fromProp != null && !fromProp.isBlank()) {
            return fromProp.trim();
        }
        String fromEnv = System.getenv("TIBOOK_APP_URL");
        if (fromEnv != null && !fromEnv.isBlank()) {
            return fromEnv.trim();
        }
        return DEFAULT_APP_URL;
    }

    public static void main(String[] args) {
        // launch constructs this Application and calls start on the FX application thread.
        launch(args);
    }
}
