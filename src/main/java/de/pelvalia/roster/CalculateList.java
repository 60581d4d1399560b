/*
 * Shows a calculation passed in by intent as a two-column list of names and values, followed by
 * three total rows. It can also export the same data as an A4 PDF and offer that file to other
 * apps through a share chooser. The export runs in ExportPdfTask, which reports back through
 * ActionCallback: onTaskStarted locks rotation and shows a progress dialog, and onTaskFinished
 * dismisses it and unlocks rotation. While a "pwd" preference is set, the screen finishes as soon
 * as it is paused or left.
 */
package de.pelvalia.roster;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalculateList extends EdgeToEdgeActivity implements ActionCallback {
    /**
     * Parallel lists: entry i of nameArray labels entry i of calcArray. Both the list and the PDF
     * loop over calcArray.size(), so nameArray must hold at least as many entries.
     */
    public ArrayList calcArray = new ArrayList();
    public ArrayList nameArray = new ArrayList();
    public String total = "";
    /**
     * These initial values are shown only when the intent lacks the matching extra, because
     * onCreate replaces a field only with a non-null extra.
     */
    public String overtimeTotal  = "a";
    public String allTotal  = "b";
    public String dates  = "";

    private ProgressDialog progressDialog;

    private void populateList() {
        ListView listView = findViewById(R.id.listView);
        // Keys map to view ids by position: col_0 fills text1 and col_1 fills calc.
        String[] from = new String[  ] {"col_0", "col_1"};
        int[] to = new int[] {R.id.text1, R.id.calc};

        List fillMaps = new ArrayList();
        for (int i = 0; i < calcArray.size(); i++) {
            HashMap map = new HashMap();
            map.put("col_0", nameArray.get(i));
            map.put("col_1", calcArray.get(i));
            fillMaps.add(map);
        }

        // Summe anhängen
        HashMap map = new HashMap();
        map.put("col_0", total);
        fillMaps.add(map);

        //Summe anhängen
        HashMap map2 = new HashMap();
        map2.put("col_0", overtimeTotal);
        fillMaps.add(map2);

        //Summe anhängen
        HashMap map3 = new HashMap();
        map3.put("col_0", allTotal);
        fillMaps.add(map3);

        SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.calculate_row, from, to);
        TextView mDateDisplay = (TextView) findViewById(R.id.datecalc);
        mDateDisplay.setText(dates);
        listView.setAdapter(adapter);
    }

    // Lock the device to landscape or portrait
    private void lockOrientation() {
        // SCREEN_ORIENTATION_LOCKED keeps whatever orientation the screen has right now.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    // Unlock the device rotation
    private void unlockOrientation() {
        // UNSPECIFIED hands the orientation choice back to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Called from ExportPdfTask.onPreExecute on the UI thread. Orientation is locked so a rotation
     * does not recreate the activity while the dialog is up; onTaskFinished undoes both.
     */
    @Override
    public void onTaskStarted() {
        lockOrientation();
        progressDialog = ProgressDialog.show(this, getString(R.string.loading), "");
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calculation_list);

        //get the data from the previous activity, which called this activity
        final Intent intent = getIntent();
        // Each extra is read twice, once for the null check and once for the assignment. A missing
        // extra leaves the field at its declared value.
        if (intent.getStringArrayListExtra("CalcArray") != null) {
            calcArray = intent.getStringArrayListExtra("CalcArray");
        }
        if (intent.getStringArrayListExtra("NameArray") != null) {
            nameArray = intent.getStringArrayListExtra("NameArray");
        }
        if (intent.getStringExtra("Gesamt") != null) {
            total = intent.getStringExtra("Gesamt");
        }
        if (intent.getStringExtra("GesamtOvertime") != null) {
            overtimeTotal = intent.getStringExtra("GesamtOvertime");
        }
        if (intent.getStringExtra("GesamtAll") != null) {
            allTotal = intent.getStringExtra("GesamtAll");
        }
        if (intent.getStringExtra("CalcDates") != null) {
            dates = intent.getStringExtra("CalcDates");
        }

        ListView listView = findViewById(R.id.listView);

        //populate the listview with the required data
        populateList();
        registerForContextMenu( listView );

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View customView = inflater.inflate(R.layout.actionbar_feast,null);
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // Title and home are hidden so that the inflated custom view is the only content of the
        // action bar.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(customView);

        Button button = findViewById(R.id.info2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // open the calculation
                    Intent intent = new Intent(getApplicationContext(), Calculate.class);
                    // With CLEAR_TOP, an existing Calculate in the task is brought forward and the
                    // activities above it, this one included, are removed. NO_HISTORY keeps
                    // Calculate off the back stack once it is left.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_in_animation);
            }
        });

        Button exportButton = findViewById(R.id.export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created on each tap, because an AsyncTask instance can be executed
                // only once.
                new ExportPdfTask(CalculateList.this).execute();
            }
        });
    }

    /**
     * Export task: onPreExecute and onPostExecute run on the UI thread and forward to the
     * listener, while doInBackground builds the PDF and starts the share. Because exportPdf
     * catches every exception itself, the result is always "All Done!".
     */
    class ExportPdfTask extends AsyncTask<String, Void, String> {
        private final ActionCallback listener;

        public ExportPdfTask(ActionCallback listener) {
            this.listener = listener;
        }

        protected String exportPdf(String... params) {
            try {
                FileOutputStream fOut = null;
                File folder;
                File file;
                // When external storage is mounted, the file goes under the app-specific external
                // files directory; otherwise it goes under the internal files directory. In both
                // cases it is named calculation.pdf and is overwritten by each export.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    //store the pdf in external storage
                    folder = new File(getExternalFilesDir(null), "roster");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    file = new File(folder, "calculation.pdf");
                } else {
                    //store the pdf in internal storage
                    folder = new File(getFilesDir(), "Android/data/de.pelvalia.roster/roster");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    file = new File(folder, "calculation.pdf");
                }

                // A4 page with 30-point left and right margins and 50-point top and bottom
                // margins.
                Document document = new Document(PageSize.A4, 30, 30, 50, 50);
                try {
                    fOut = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // The writer must be attached before document.open so that the content added
                // afterwards is written to the stream.
                PdfWriter.getInstance(document, fOut);
                document.open();

                // The heading uses Courier Bold at 19 points with the CP1257 encoding. The three
                // blank lines after the dates separate the heading from the table.
                BaseFont bf1 = BaseFont.createFont(BaseFont.COURIER_BOLD, BaseFont.CP1257, BaseFont.EMBEDDED);
                Font headingFont = new Font(bf1, 19);

                Paragraph timePara = new Paragraph(dates + "\n" + "\n" + "\n", headingFont);
                timePara.setAlignment(Element.ALIGN_CENTER);
                document.add(timePara);

                // The table has two columns at full width. Cells are added in name/value pairs and
                // fill each row left to right, so row i holds nameArray[i] and calcArray[i].
                PdfPTable table = new PdfPTable(2);
                table.setWidthPercentage(100);

                for (int i = 0; i < calcArray.size(); i++) {
                    table.addCell((String) nameArray.get(i));
                    table.addCell((String) calcArray.get(i));
                }

                document.add(table);

                // The leading newline puts a blank line between each total and the block before
                // it.
                Paragraph totalPara = new Paragraph("\n" + total);
                totalPara.setAlignment(Element.ALIGN_LEFT);

                Paragraph overtimePara = new Paragraph("\n" + overtimeTotal);
                overtimePara.setAlignment(Element.ALIGN_LEFT);

                Paragraph overtimeparaAll = new Paragraph("\n" + allTotal);
                overtimeparaAll.setAlignment(Element.ALIGN_LEFT);

                document.add(totalPara);
                document.add(overtimePara);
                document.add(overtimeparaAll);

                // Closing completes the PDF before the file is handed to the share intent.
                document.close();

                //share
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("application/pdf");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
                // The authority must match a FileProvider declared for the app. The resulting
                // content URI lets receiving apps open the file without a file path.
                Uri pdfUri = FileProvider.getUriForFile(CalculateList.this,"de.pelvalia.roster", file);
                intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                Intent chooser = Intent.createChooser(intent, getString(R.string.share));
                // Every package that resolves the chooser intent is granted read and write access
                // to the PDF's URI.
                List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getApplicationContext().grantUriPermission(packageName, pdfUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The chooser is started when some activity handles the send intent; otherwise the
                // bare intent is started.
                if (intent.resolveActivity(CalculateList.this.getPackageManager()) != null) {
                    startActivity(chooser);
                } else {
                    startActivity(intent);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "All Done!";
        }

        protected void notifyFinished(String result) {
            listener.onTaskFinished( result );
        }

        @Override
        protected String doInBackground(String... params) {
            return exportPdf(params);
        }

        /**
         * Runs on the UI thread, where onTaskFinished dismisses the dialog and unlocks rotation.
         */
        @Override
        protected void onPostExecute(String result) {
            notifyFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up and rotation is
            // locked before the export begins.
            listener.onTaskStarted();
        }
    }

    @Override
    public void onPause() {
        //get access to the data
        final SharedPreferences SP = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        final String pwd = SP.getString("pwd", "");

        // While a non-empty "pwd" is stored, this screen finishes on pause. onUserLeaveHint
        // applies the same rule, so the screen is not kept in the background.
        if (!pwd.equals("")) {
            // close after minimizing this app
            finish();
        }
        super.onPause();
    }

    @Override
    public void onUserLeaveHint() {
        //get access to the data
        final SharedPreferences SP = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        final String pwd = SP.getString("pwd", "");

        if (!pwd.equals("")) {
            // close after minimizing this app
            finish();
        }
    }

    @Override
    public void onTaskFinished( String result ) {
        // The dialog exists only after onTaskStarted has run.
        if( progressDialog != null ) {
            progressDialog.dismiss();
        }
        // Rotation is unlocked even if no dialog was shown.
        unlockOrientation();
    }

}
