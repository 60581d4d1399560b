/*
 * Immediately opens CalendarView and finishes itself, so pressing back never returns to this
 * activity.
 */
package de.pelvalia.roster;

import android.content.Intent;
import android.os.Bundle;

public class SplashScreenActivity extends EdgeToEdgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this.getApplicationContext(), CalendarView.class));
        finish();
    }
}
