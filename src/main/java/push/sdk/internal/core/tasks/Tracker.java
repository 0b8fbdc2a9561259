package push.sdk.internal.core.tasks;

/**
 * The type of RalterelClient.tracker; it has no members.
 */
public class Tracker {
}
