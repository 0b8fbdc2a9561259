package location;

/**
 * How the cached location is kept: whole, truncated to whole degrees, or not at all.
 */
public enum LocationMode {
    NORMAL,
    TRUNCATED,
    DISABLED
}
