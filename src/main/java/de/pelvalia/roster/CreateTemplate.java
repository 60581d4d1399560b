/*
 * Lets the user fill in a roster template (shortcode, name, location, colour, all-day flag, start,
 * end and pause times) and store it. onCreate wires the views, refills them from Intent extras so
 * input survives a trip to the colour chooser, and attaches time pickers that write formatted text
 * into the views. The create menu action validates the input and calls saveTemplate, which inserts
 * a database row and appends its id to the "sortedIds" list in shared preferences. When an
 * "activeId" preference exists, saveTemplate also queues a background upload; the screen then
 * returns to Templates. Both stores are opened in onCreate and closed on every path that starts
 * another activity.
 */
package de.pelvalia.roster;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import serialization.JsonUtils;

/**
 * Activity behind the template form; it keeps the picker state and both database stores for its
 * whole life.
 */
public class CreateTemplate extends EdgeToEdgeActivity {

    /**
     * Hour and minute last chosen for the pause; they seed the next pause dialog and are also
     * updated live by TimePickerWithTitle.
     */
    private int pauseMinute = 0;
    private int pauseHour = 0;
    /**
     * Routing flags for the shared start/end time listener: whichever is true decides whether the
     * picked time goes to von or bis.
     */
    public Boolean startTimeSelected = false;
    public Boolean endTimeSelected = false;
    /**
     * Pause as "HH:MM" text, rebuilt from pauseHour and pauseMinute each time either pause
     * callback runs.
     */
    private String pauseTime = "00:00";
    
    /**
     * Both stores are opened in onCreate and must be closed before leaving for another activity.
     */
    private TemplatesDbAdapter templateStore;
    private ExtraTable vacationStore;

    /**
     * Ordered list of template ids as strings, persisted as JSON under the "sortedIds" preference.
     */
    private ArrayList sortedIds;
    private TextView pauseView;

    /**
     * Reads every form view and inserts a template, then records its id and may queue an upload;
     * callers validate first, but the name and length checks are repeated here.
     */
    private void saveTemplate() {
        Button col = (Button) findViewById(R.id.create_farbe);
        Switch allDaySwitch = (Switch) findViewById(R.id.allDaySwitch);
        TextView von = (TextView) findViewById(R.id.create_von);
        TextView bis = (TextView) findViewById(R.id.create_bis);
        // An all-day template is stored with empty start and end text, so any times typed before
        // the switch was turned on are discarded.
        if (allDaySwitch.isChecked()) {
            von.setText("");
            bis.setText("");
        }
        TextView kuerzel = (TextView) findViewById(R.id.create_kuerzel);
        TextView name = (TextView) findViewById(R.id.create_name);
        TextView location = (TextView) findViewById(R.id.create_location);
        // The cast relies on the button background being a ColorDrawable, which onCreate ensures
        // by calling setBackgroundColor.
        ColorDrawable colDrawable = (ColorDrawable) col.getBackground();
        @SuppressWarnings("unused")
        int i = Color.parseColor("#FF0000");
        // Check if an empty title was given by the user and if shortcode isn't
        // too long
        if (name.getText().length() > 0 && !name.equals("") && kuerzel.getText().length() <= 5) {
            // Create new template from the values entered by the user
            long id = templateStore.insertTemplate(kuerzel.getText().toString(),
                    name.getText().toString(), colDrawable.getColor(),
                    location.getText().toString(), allDaySwitch.isChecked(),
                    von.getText().toString(),
                    bis.getText().toString(), pauseView.getText().toString());
            // Private preferences file shared with other screens through the "sortedIds" and
            // "activeId" keys.
            SharedPreferences prefs = this.getSharedPreferences("MyPreferences",
            		Context.MODE_PRIVATE);
            // Only a positive row id is recorded and uploaded; for any other result nothing more
            // happens.
            if (id > 0) { 
            	try {
            	    // Re-reads the stored list so ids saved elsewhere are kept; the fallback is
            	    // the current field serialized, and a read error leaves the field as it was.
            	    sortedIds = (ArrayList) JsonUtils.deserialize(prefs.getString("sortedIds", JsonUtils.serialize(sortedIds)));
            	} catch (IOException e) {
            	    e.printStackTrace();
            	}
            	// First save, or nothing stored yet: start an empty list so the new id can be
            	// appended.
            	if (sortedIds == null) {
            	    sortedIds = new ArrayList();
            	}
            	// New templates go at the end of the order, e.g. [3, 7] becomes [3, 7, 12] after
            	// inserting row 12.
            	sortedIds.add(String.valueOf(id));
            	try {
            	    // apply() writes asynchronously, so the list is in memory at once but may
            	    // reach disk later.
            	    prefs.edit().putString("sortedIds", JsonUtils.serialize(sortedIds)).apply();
            	} catch (IOException e) {
            	    e.printStackTrace();
            	}
                            
        	// send template to server when possible
        	if (prefs.contains("activeId")) {
        	    // Upload only happens once the preference holds an account or roster id to send
        	    // with it.
        	    int number = colDrawable.getColor();

        	    // Masks off alpha and formats six hex digits, e.g. 0xFFFF0000 becomes "#FF0000"; a
        	    // colour with a low red byte keeps its leading zeros.
        	    String color2 = String.format("#%06X", (0xFFFFFF & number));
        	    Data templateData = new Data.Builder()
        	        .putString("kuerzel", kuerzel.getText().toString())
        	        .putString("name", name.getText().toString())
        	        .putString("location", location.getText().toString())
        	        .putBoolean("ganztags", allDaySwitch.isChecked())
        	        .putString("von", von.getText().toString())
        	        .putString("bis", bis.getText().toString())
        	        .putString("pause", pauseView.getText().toString())
        	        .putString("color", color2)
        	        .build();

        	    // Worker input is the routing fields plus every template field. A fresh random uuid
        	    // goes with each request.
        	    Data workerData = new Data.Builder()
        	        .putString("workType", "addTemplate")
        	        .putString("id", prefs.getString("activeId", ""))
                        .putString("appTemplateId", String.valueOf(id))
        	        .putString("uuid", UUID.randomUUID().toString())
        	        .putAll(templateData)
        	        .build();

        	    // WorkManager runs WebsiteWorker later and retries according to its own policy, so
        	    // the save does not wait for the network.
        	    OneTimeWorkRequest worker = new
        	        OneTimeWorkRequest.Builder(WebsiteWorker.class).setInputData(workerData).build();
        	    WorkManager.getInstance(this).enqueue(worker);
        	}
            }
        } 
    }

    /**
     * Opens the colour dialog preset to the button's current colour; useAlpha is passed through to
     * the dialog.
     */
    void showColorPicker(boolean useAlpha) {
        final Button col = (Button) findViewById(R.id.create_farbe);
        final ColorDrawable colDrawable = (ColorDrawable) col.getBackground();
        int pre = colDrawable.getColor();
        // Selecting a colour only recolours the button; the colour is read back from the button
        // when saving.
        ColorPickerDialog cp = new ColorPickerDialog(this, pre, useAlpha, new ColorPickerDialog.ColorPickerListener() {
            
            @Override
            public void onCancelled(ColorPickerDialog dialog) {
                // Cancelling closes the dialog and then either reports an error or moves to the
                // ChooseColor screen.
                dialog.dialog.dismiss();
                
                Cursor templateCursor = templateStore.fetchAll();
                Cursor vacationCursor = vacationStore.fetchAll();
                // Counts rows in both tables; the cursors are closed right after counting so none
                // stay open.
                int sum = templateCursor.getCount() + vacationCursor.getCount();
                templateCursor.close();
                vacationCursor.close();
                // With no templates and no extra entries at all, a toast is shown instead of
                // opening ChooseColor.
                if (sum <= 0) {
                    Toast.makeText(CreateTemplate.this.getApplicationContext(),
                            R.string.sql_insert_error_template, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Switch allDaySwitch = (Switch) findViewById(R.id.allDaySwitch);
                    TextView von = (TextView) findViewById(R.id.create_von);
                    TextView bis = (TextView) findViewById(R.id.create_bis);
                    TextView kuerzel = (TextView) findViewById(R.id.create_kuerzel);
                    TextView name = (TextView) findViewById(R.id.create_name);
                    TextView location = (TextView) findViewById(R.id.create_location);
                    // Passes the typed fields so CreateTemplate can refill them when ChooseColor
                    // sends the user back with a "color" extra.
                    Intent i = new Intent(getApplicationContext(), ChooseColor.class);
                    i.putExtra("kuerzel", kuerzel.getText().toString());
                    i.putExtra("name", name.getText().toString());
                    i.putExtra("location", location.getText().toString());
                    // Times and pause are sent only for a non-all-day template; otherwise
                    // "ganztags" is absent and onCreate treats it as true.
                    if (!allDaySwitch.isChecked()) {
                        i.putExtra("ganztags", false);
                        i.putExtra("von", von.getText().toString());
                        i.putExtra("bis", bis.getText().toString());
                        i.putExtra("pause", pauseView.getText().toString());
                    }
                    // NO_HISTORY keeps ChooseColor off the back stack once the user leaves it.
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(i);
                    // The slide animations are given in the opposite order from the forward
                    // navigation elsewhere in this class.
                    overridePendingTransition(R.anim.push_right_out,
                            R.anim.push_right_in);
                    // Closed here because the activity is being left; returning through a fresh
                    // onCreate reopens them.
                    templateStore.close(); 
                    vacationStore.close();
                }
            }

            @Override
            public void onColorSelected(ColorPickerDialog dialog,
                    int selectedColor) {

                col.setBackgroundColor(selectedColor);
            }
        });
        // Touching outside does not dismiss the dialog, so onCancelled runs only from the dialog's
        // own cancel path.
        cp.dialog.setCanceledOnTouchOutside(false);
        cp.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.create_template);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new LayoutFragment()).commit();
        }
 
        LayoutInflater inflater = (LayoutInflater)getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View customActionBarView = inflater.inflate(R.layout.action_bar_create_lesson,
                null);
 
        // Replaces the title bar with a custom view.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(customActionBarView);
        
        // Opened before any listener can use them; every navigation path below closes them again.
        templateStore = new TemplatesDbAdapter(this);
        templateStore.open();
        vacationStore = new ExtraTable(this);
        vacationStore.open();
        
        // Leaves without saving and goes back to Templates; CLEAR_TOP reuses an existing Templates
        // instance above which this screen sits.
        Button tempButton = (Button) findViewById(R.id.create_template_button);
        tempButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Templates.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
                overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_right_out);
                templateStore.close(); 
                vacationStore.close();
            }
        });
        
        final Button col = (Button) findViewById(R.id.create_farbe);
 		final Switch allDaySwitch = (Switch) findViewById(R.id.allDaySwitch);
 		final LinearLayout startRow = (LinearLayout) findViewById(R.id.startTimeLayout);
 		final LinearLayout endRow = (LinearLayout) findViewById(R.id.endTimeLayout);
 		final LinearLayout pauseRow = (LinearLayout) findViewById(R.id.pauseTimeLayout);
        final TextView von = (TextView) findViewById(R.id.create_von);
        final TextView bis = (TextView) findViewById(R.id.create_bis);
        final TextView kuerzel = (TextView) findViewById(R.id.create_kuerzel);
        final TextView name = (TextView) findViewById(R.id.create_name);
        final TextView location = (TextView) findViewById(R.id.create_location);
        pauseView = (TextView) findViewById(R.id.create_pause);
        
        // Checked before the change listener is attached, so this call does not toggle the rows;
        // their initial visibility comes from the layout.
        allDaySwitch.setChecked(true);
 		
        col.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showColorPicker(false);
            }
        });
        
        Intent i = getIntent();
        // Red is the default colour; a return from ChooseColor supplies the chosen colour instead.
        int color = i.getIntExtra("color", Color.parseColor("#FF0000"));
        col.setBackgroundColor(color);
        
        if (i.getStringExtra("kuerzel") != null)	{
            kuerzel.setText(i.getStringExtra("kuerzel"));
        }
        if (i.getStringExtra("name") != null)   {
            name.setText(i.getStringExtra("name"));
        }
        if (i.getStringExtra("location") != null)	{
            location.setText(i.getStringExtra("location"));
        }
        // A missing "ganztags" extra counts as all-day; rows are shown by hand because the switch
        // listener is not attached yet.
        if (!i.getBooleanExtra("ganztags", true))   {
            allDaySwitch.setChecked(false);
            startRow.setVisibility(View.VISIBLE);
    		endRow.setVisibility(View.VISIBLE);
    		pauseRow.setVisibility(View.VISIBLE);
    		if (i.getStringExtra("von") != null)    {
                von.setText(i.getStringExtra("von"));
            }
            if (i.getStringExtra("bis") != null)    {
                bis.setText(i.getStringExtra("bis"));
            }
            if (i.getStringExtra("pause") != null)    {
                pauseView.setText(i.getStringExtra("pause"));
            }
        }
 		
		// Hiding uses INVISIBLE rather than GONE, so the rows keep their space and the layout does
		// not jump.
		allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
                    startRow.setVisibility(View.INVISIBLE);
                    endRow.setVisibility(View.INVISIBLE);
                    pauseRow.setVisibility(View.INVISIBLE);
                } else {
                    startRow.setVisibility(View.VISIBLE);
                    endRow.setVisibility(View.VISIBLE);
                    pauseRow.setVisibility(View.VISIBLE);
                }
			}
		});
		
		// Shared between the start and end pickers so each one opens at the last time picked; it
		// starts at the current time.
		final GregorianCalendar cal = (GregorianCalendar) Calendar.getInstance();
		
		// One listener serves both start and end; the flags set in the click handlers choose the
		// target view.
		final TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker picker, int hour, int minute) {
				// 24-hour text pads each part to two digits, e.g. hour 9, minute 5 gives "09:05"
				// and 14:30 stays "14:30".
				if (DateFormat.is24HourFormat(getApplicationContext())) {// 24 hour
					if (startTimeSelected) {
						if (minute < 10 && hour >= 10) {
							von.setText(hour + ":" + "0" + minute);
						} else if (hour < 10 && minute >= 10) {
							von.setText("0" + hour + ":" + minute);
						} else if (minute < 10 && hour < 10) {
							von.setText("0" + hour + ":" + "0" + minute);
						} else {
							von.setText(hour + ":" + minute);
						}
					}
					if (endTimeSelected) {
						if (minute < 10 && hour >= 10) {
							bis.setText(hour + ":" + "0" + minute);
						} else if (hour < 10 && minute >= 10) {
							bis.setText("0" + hour + ":" + minute);
						} else if (minute < 10 && hour < 10) {
							bis.setText("0" + hour + ":" + "0" + minute);
						} else {
							bis.setText(hour + ":" + minute);
						}
					}
				} else {// 12 hour
					// Maps the 0 to 23 hour to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM, 14
					// becomes 2 PM, 1 to 11 stay AM.
					String amPm = "AM";
					if (hour > 12) {
						hour -= 12;
						amPm = "PM";
					} else if (hour == 0) {
						hour += 12;
						amPm = "AM";
					} else if (hour == 12) {
					    amPm = "PM";
					} else {
						amPm = "AM";
					}
					if (startTimeSelected) {
						// Minutes under ten are padded but the hour is not, e.g. 2 PM and 5
						// minutes gives "2:05  PM", with two spaces before the suffix.
						if (minute < 10) {
							von.setText(hour + ":" + "0" + minute + "  " + amPm);
						} else if (hour < 10) {
							von.setText("0" + hour + ":" + minute + "  " + amPm);
						} else if (minute < 10 && hour < 10) {
							von.setText("0" + hour + ":" + "0" + minute + "  " + amPm);
						} else {
							von.setText(hour + ":" + minute + "  " + amPm);
						}
					}
					if (endTimeSelected) {
						if (minute < 10) {
							bis.setText(hour + ":" + "0" + minute + "  " + amPm);
						} else if (hour < 10) {
							bis.setText("0" + hour + ":" + minute + "  " + amPm);
						} else if (minute < 10 && hour < 10) {
							bis.setText("0" + hour + ":" + "0" + minute + "  " + amPm);
						} else {
							bis.setText(hour + ":" + minute + "  " + amPm);
						}
					}
				}
				// Stores the picked time of day, before any 12-hour conversion, for the next picker.
				cal.set(Calendar.HOUR_OF_DAY, picker.getHour());
				// Uses the raw callback minute, which the 12-hour branch never changes.
				cal.set(Calendar.MINUTE, minute);
			}
		};

        // Pause length is always written in 24-hour style with both parts padded, e.g. hour 0,
        // minute 45 gives "00:45".
        final TimePickerDialog.OnTimeSetListener pauseTimeListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                pauseHour = hour;
                pauseMinute = minute;
                if (minute < 10 && hour >= 10) {
                    pauseTime = hour + ":" + "0" + minute;
                } else if (hour < 10 && minute >= 10) {
                    pauseTime = "0" + hour + ":" + minute;
                } else if (minute < 10 && hour < 10) {
                    pauseTime = "0" + hour + ":" + "0" + minute;
                } else {
                    pauseTime = hour + ":" + minute;
                }
                
                // Only this callback changes the visible pause; the live updates in
                // TimePickerWithTitle change the fields, not the view.
                pauseView.setText(pauseTime);
            }
        };
		
		// The flags are set after show() but before the user can pick, because onTimeSet only runs
		// when a time is confirmed.
		von.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new TimePickerDialog(CreateTemplate.this, listener,
						cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
						DateFormat.is24HourFormat(
								getApplicationContext())).show();
				endTimeSelected = false;
				startTimeSelected = true;
			}
		});

		bis.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new TimePickerDialog(CreateTemplate.this, listener,
						cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
						DateFormat.is24HourFormat(
								getApplicationContext())).show();
				endTimeSelected = true;
				startTimeSelected = false;
			}
		});
	
        // The pause dialog is always in 24-hour mode and opens at the last pause values.
        pauseView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                new TimePickerWithTitle(CreateTemplate.this, pauseTimeListener,
                        pauseHour, pauseMinute)
                        .show();
            }
        });
	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.create_lesson, menu);
        return super.onCreateOptionsMenu(menu);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the create action is handled here; every other item goes to the superclass.
        int id = item.getItemId();
        switch (id) {
 
        case R.id.action_create:
        	TextView name = (TextView) findViewById(R.id.create_name);
        	TextView kuerzel = (TextView) findViewById(R.id.create_kuerzel);
        	Switch allDaySwitch = (Switch) findViewById(R.id.allDaySwitch);
        	TextView von = (TextView) findViewById(R.id.create_von);
        	TextView bis = (TextView) findViewById(R.id.create_bis);
        	// Checks run in order, so only the first problem is reported: missing name, then
        	// shortcode over five characters, then missing times.
        	if (name.getText().length() <= 0 || name.equals("")) {
        		Toast.makeText(this, getString(R.string.toast_insert_no_title),
        				Toast.LENGTH_SHORT).show();
        	} else if (kuerzel.getText().length() > 5) {
        		Toast.makeText(this, getString(R.string.toast_insert_shortcode_too_long),
        				Toast.LENGTH_SHORT).show();
        	} else {
        		// Start and end must both be filled only when the template is not all-day; the
        		// pause may stay at its layout default.
        		if (!allDaySwitch.isChecked()) {
        			if (von.getText().length() == 0 || bis.getText().length() == 0) {
						Toast.makeText(this, getString(R.string.toast_insert_lesson_elements),
								Toast.LENGTH_SHORT).show();
					} else {
						// Saves, then returns to Templates with CLEAR_TOP so the existing list is
						// reused, and closes the stores because this screen is left.
						saveTemplate();
						Intent i = new Intent(getApplicationContext(),
								Templates.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(i);
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_right_out);
	                    templateStore.close(); 
	                    vacationStore.close();
					}
        		} else {
        			// All-day path: no time checks are needed because saveTemplate blanks the time
        			// fields anyway.
        			saveTemplate();
        				Intent i = new Intent(getApplicationContext(),
        						Templates.class);
        				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        				startActivity(i);
        				overridePendingTransition(R.anim.push_right_in,
        						R.anim.push_right_out);
	                    templateStore.close(); 
	                    vacationStore.close();
        		}
            }
            // Consumes the event whether or not validation passed, so the superclass never sees
            // the create action.
            return true;
 
        default:
            return super.onOptionsItemSelected(item);
        }
    }
 
    /**
     * Static so the system can recreate it after a configuration change; it only inflates the form
     * layout.
     */
    public static class LayoutFragment extends Fragment {
 
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_create_template,
                    container, false);
            return rootView;
        }
    }
    
	/**
	 * Inner rather than static because onTimeChanged writes the activity's pause fields.
	 */
	public class TimePickerWithTitle extends TimePickerDialog {
 
	    public TimePickerWithTitle(Context context,
	            TimePickerDialog.OnTimeSetListener listener, int hourOfDay, int minute) {
	        // The final true fixes 24-hour mode regardless of the device setting.
	        super(context, listener, hourOfDay, minute, true);
	        updateTitle(hourOfDay, minute);
	    }
 
	    /**
	     * Pads a value below ten with one zero, e.g. 5 gives "05" and 12 stays "12".
	     */
	    private String padTwoDigits(int i) {
	        String s = i < 10 ? "" + "0" : "";
	        s = s + i;
	        return s;
	    }
	    
	    public void updateTitle(int hourOfDay, int minute) {
	        // Title keeps the hour unpadded, e.g. hour 7, minute 5 shows "7:05".
	        setTitle(hourOfDay + ":" + padTwoDigits(minute));
	    }
 
	    @Override
	    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
	        // Called while the wheel moves, so the title and pause fields follow the selection
	        // before Set is pressed.
	        super.onTimeChanged(timePicker, hourOfDay, minute);
	        updateTitle(hourOfDay, minute);
            // These fields change even if the dialog is then cancelled, so the next pause dialog
            // opens at the last wheel position.
            pauseHour = hourOfDay;
            pauseMinute = minute;
            if (minute < 10 && hourOfDay >= 10) {
                pauseTime = hourOfDay + ":" + "0" + minute;
            } else if (hourOfDay < 10 && minute >= 10) {
                pauseTime = "0" + hourOfDay + ":" + minute;
            } else if (minute < 10 && hourOfDay < 10) {
                pauseTime = "0" + hourOfDay + ":" + "0" + minute;
            } else {
                pauseTime = hourOfDay + ":" + minute;
            }
	    }
	}   
}
