package app.core.util;

/**
 * The SDK's own Firebase project, and the preference key of the registered token. The project
 * values are placeholders, to be replaced with the SDK's Firebase project.
 */
public enum FirebaseConfig {
    FIREBASE_APPLICATION_ID("1:000000000000:android:0000000000000000"),
    FIREBASE_API_KEY("AIzaSy00000000000000000000000000000000"),
    FIREBASE_DATABASE_URL("https://ralterel-sdk.firebaseio.com"),
    FIREBASE_PROJECT_ID("ralterel-sdk"),
    FIREBASE_TOKEN("firebase_token");

    public final String value;

    FirebaseConfig(String value) {
        this.value = value;
    }
}
