package push.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's stored values: the shared preferences "name", files in the files dir, and the values
 * the token registration passes on.
 */
public class SdkPrefs {

    public static final String PREFS_NAME = "name";

    public static String apiKey;
    public static String firebaseToken;
    public static int environment;
    public static int websiteId;

    public static void setWebsiteId(int id) {
        websiteId = id;
    }

    public static int getWebsiteId() {
        return websiteId;
    }

    public static void saveApiKey(Context context, String key) {
        apiKey = key;
        putString(context, "api_key", key);
    }

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Returns the text of a file in the files dir, or null when it can't be read.
     */
    public static String readString(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeString(Context context, String fileName, String value) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
