/*
 * Builds a WebView in code, loads the HTML string from the extras into it, and adds it to the
 * container below the toolbar. Up only finishes, returning to the caller.
 */
package com.ralmefen.app.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralmefen.app.R;

/**
 * Shows the HTML page of the extra "html" (terms, FAQ or about) under the title of the extra
 * "title".
 */
public class HtmlViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        setTitle(bundle.getString("title"));

        WebView viewer = new WebView(this);
        // UTF-8 is set here and passed again in the load call, so non-ASCII text in the page is
        // decoded as UTF-8.
        viewer.getSettings().setDefaultTextEncodingName("utf-8");
        // With a null base URL, relative links in the HTML have no site to resolve against.
        viewer.loadDataWithBaseURL(null, bundle.getString("html"), "text/html", "utf-8", null);
        ((ViewGroup) findViewById(R.id.container)).addView(viewer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
