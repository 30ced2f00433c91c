package com.quaritia.tibook;

/**
 * Non-Application entry point that delegates to {@link TiBookApp}.
 */
public final class Launcher {
    private Launcher() {}

    /**
     * Delegates so the class named as the main entry never extends Application.
     */
    public static void main(String[] args) {
        TiBookApp.main(args);
    }
}
