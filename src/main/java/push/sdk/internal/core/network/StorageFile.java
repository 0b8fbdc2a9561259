package push.sdk.internal.core.network;

/**
 * Files the SDK keeps in the app's files dir.
 */
public enum StorageFile {
    LOGGER_FILE("ralterel.log"),
    INDEX_FILE("ralterel.index"),
    TOKEN_FILE_NAME("ralterel_token");

    public final String fileName;

    StorageFile(String fileName) {
        this.fileName = fileName;
    }
}
