package de.pelvalia.roster;

/**
 * Callback that passes the chosen set name, or reports a dismissal.
 */
public interface ActionCallback {
    void onSelected(String setName);
    void onDismiss();
}
