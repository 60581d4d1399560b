package de.pelvalia.roster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The start command (README): stores a few days as a user would have, launches the app's LAUNCHER
 * activity as Android does, follows it to the calendar, prints what the screen shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        servers.LocalServers.start();
        storeDays();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Activity calendar = Robolectric.buildActivity(CalendarView.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(calendar);
    }

    static void storeDays() {
        Calendar day = Calendar.getInstance();
        String month = String.format(Locale.US, "%02d", day.get(Calendar.MONTH) + 1);
        String year = String.valueOf(day.get(Calendar.YEAR));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        TemplatesDbAdapter templates = new TemplatesDbAdapter(RuntimeEnvironment.getApplication()).open();
        int early = (int) templates.insertTemplate("F", "Frühdienst", 0xFF2196F3, "Station 3", false, "06:00", "14:00", "00:30");
        int night = (int) templates.insertTemplate("N", "Nachtdienst", 0xFF303F9F, "Station 3", false, "22:00", "06:00", "00:45");
        EventsDbAdapter2 shifts = new EventsDbAdapter2(RuntimeEnvironment.getApplication()).open();
        for (int d = 3; d <= 7; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            shifts.insertEvent(early, iso.format(day.getTime()), month, year);
        }
        day.set(Calendar.DAY_OF_MONTH, 7);
        new EventsDbAdapter(RuntimeEnvironment.getApplication()).open().insertEvent(night, iso.format(day.getTime()), month, year);
        new OvertimeDbAdapter(RuntimeEnvironment.getApplication()).open().insertOvertime(iso.format(day.getTime()), month, year, "00:00", "00:00", "+ 01:00", "+ 00:00", early, night);
        day.set(Calendar.DAY_OF_MONTH, 12);
        new NotesDbAdapter(RuntimeEnvironment.getApplication()).open().insertNote(iso.format(day.getTime()), month, year, "Zahnarzt");
        int vacation = (int) new ExtraTable(RuntimeEnvironment.getApplication()).open().insert("Urlaub", 0xFF8BC34A, "", "", "");
        VacationEventsDbAdapter vacations = new VacationEventsDbAdapter(RuntimeEnvironment.getApplication()).open();
        for (int d = 20; d <= 22; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            vacations.insertVacationEvent(vacation, iso.format(day.getTime()), month, year);
        }
    }

    /** Prints the screen's texts, the calendar grid a week a line, and writes the picture. */
    static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof GridView) {
            GridView grid = (GridView) view;
            StringBuilder week = new StringBuilder();
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                String marks = text(cell, R.id.dateTextEvent1) + text(cell, R.id.dateTextEvent2) + text(cell, R.id.dateTextEvent3)
                        + (cell.findViewById(R.id.noteImageView).getVisibility() == View.VISIBLE ? " note" : "")
                        + (cell.findViewById(R.id.overtimeImageView).getVisibility() == View.VISIBLE ? " +h" : "")
                        + (cell.getBackground() instanceof android.graphics.drawable.LayerDrawable ? " vacation" : "");
                week.append(String.format("| %2s %-14s", text(cell, R.id.date), marks.trim()));
                if (i % 7 == 6) {
                    System.out.println(week);
                    week.setLength(0);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
    }

    static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString().trim();
    }
}
