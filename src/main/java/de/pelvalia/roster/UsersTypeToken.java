package de.pelvalia.roster;

import java.util.ArrayList;

/**
 * Subclassing keeps the ArrayList<String> type argument readable at runtime for decoding the saved
 * list.
 */
class UsersTypeToken extends G2.a_2<ArrayList<String>> {

    final WebsiteDragListener listener;

    UsersTypeToken(WebsiteDragListener listener) {
        this.listener = listener;
    }
}
