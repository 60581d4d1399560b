/*
 * Shows a web page in a WebView, choosing the German page when the UI language is "de" and the
 * English one otherwise. A progress dialog stays up until a page finishes loading. The back button
 * returns to Info. When a "pwd" preference is set, the screen finishes on pause or when the user
 * leaves it.
 */
package de.pelvalia.roster;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

public class More extends EdgeToEdgeActivity {

    private WebView webView;
    ProgressDialog progressDialog;

    /**
     * Installs the client before loading, so the first page already gets the progress handling.
     * Every call also clears the cache, history, find matches and SSL choices.
     */
    private void loadPage(String url) {
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // The dialog is dismissed and cleared after the first finished page; on later
                    // pages the null reference throws inside the try and is caught.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            // Loading the link in this view and returning true keeps navigation inside the
            // WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            };

        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Uses the runtime's "http.agent" system property as the user agent.
        webView.getSettings().setUserAgentString(System.getProperty("http.agent"));
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearMatches();
        webView.clearSslPreferences();
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.loadUrl(url);
    }

    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        final View actionBarLayout = ((LayoutInflater) getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE)).
                                    inflate(R.layout.my_title,null);

// Set up your ActionBar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(actionBarLayout);

        //Back button
        Button backBtn = (Button) findViewById(R.id.bttnext);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Info.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_left,R.anim.pull_in_left);
            }
        });

        // Only the language code is compared, so any German locale gets the German page.
        String lang=this.getResources().getConfiguration().locale.getLanguage();
        webView = (WebView) findViewById(R.id.web);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.pleasewait));
        progressDialog.show();
        if(lang.equals("de"))loadPage("http://www.ads.example/myads/de/android.html");
        else loadPage("http://www.ads.example/myads/en/android.html");
    }// end onCreate

    public void onPause() {
        SharedPreferences settings= More.this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String pwd= settings.getString("pwd","");
        if (pwd.equals("")) {
        } else {
            finish();
        }
        super.onPause();
    }

    /**
     * Dismisses the dialog if the screen closes before any page has finished loading.
     */
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
    }

    public void onUserLeaveHint() {
        SharedPreferences settings= More.this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String pwd= settings.getString("pwd","");
        if (pwd.equals("")) {
        } else {
            finish();
        }
    }

}
