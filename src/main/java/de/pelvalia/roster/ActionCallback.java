package de.pelvalia.roster;

/**
 * Callback of a background task: onTaskStarted runs before it starts, onTaskFinished gets its result.
 */
public interface ActionCallback {
    void onTaskFinished(String result);
    void onTaskStarted();
}
