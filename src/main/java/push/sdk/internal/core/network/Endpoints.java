package push.sdk.internal.core.network;

/**
 * The backend calls of the SDK. The backend address is the system property "ralterel.backend.url",
 * read once when this class loads.
 */
public enum Endpoints {
    API_CURRENT_USER("/api/current-user"),
    API_TOKEN("/api/token"),
    API_LOCATION("/api/location");

    public final String url;

    Endpoints(String path) {
        this.url = System.getProperty("ralterel.backend.url", "https://backend.example.com") + path;
    }
}
