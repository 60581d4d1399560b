package de.pelvalia.roster;

/**
 * Callback of a background task: onDismiss runs before the task starts, onSelected gets its result.
 */
public interface ActionCallback {
    void onSelected(String result);
    void onDismiss();
}
