package net.jalrovia.paperplanes;

public class AppConfig {
    /**
     * When true, the bundled asset page is loaded and REMOTE_URL is ignored.
     */
    public static Boolean LOCAL_BUNDLE = true;
    public static String REMOTE_URL = "http://localhost:8080/planes/html/";
    /**
     * The stats server that BackgroundService asks for the plane count.
     */
    public static String STATS_URL = "http://stats.flights.example";
    /**
     * Uses the codes of HydraSystem.setOrientation, where 2 is portrait.
     */
    public static int ORIENTATION = 2;
}
