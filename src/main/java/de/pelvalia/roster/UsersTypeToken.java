/*
 * Named Gson type token for ArrayList<String>, used to parse the saved "users" JSON list.
 */
package de.pelvalia.roster;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class UsersTypeToken extends TypeToken<ArrayList<String>> {
}
