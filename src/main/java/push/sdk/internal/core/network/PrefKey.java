package push.sdk.internal.core.network;

/**
 * Keys of the SDK's shared preferences.
 */
public enum PrefKey {
    LAST_UPDATE_LOGIN_TIME("last_update_login_time");

    public final String value;

    PrefKey(String value) {
        this.value = value;
    }
}
