package de.pelvalia.roster;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The AppCompat activity that every screen of the app extends; its content stays below the action
 * bar.
 */
public class EdgeToEdgeActivity extends AppCompatActivity {
}
