/*
 * Renders a markdown text from a raw resource below a toolbar whose title comes from the intent's
 * "title" extra. The resource id comes from the "resource" extra when the intent has extras;
 * otherwise the about text is used. The whole resource is read into memory and handed to
 * MarkdownView as one string.
 */
package com.fenverel.dialogue;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenverel.dialogue.helpers.DialogueUtils;

import java.io.IOException;
import java.io.InputStream;

import us.feras.mdv.MarkdownView;

public class LicensesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licences);

        // toolbar title injected in intent
        Intent intent = getIntent();
        String toolbarTitle = intent.getStringExtra("title");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is applied to the action bar only after setSupportActionBar has installed
            // the toolbar. A missing extra gives a null title.
            actionBar.setTitle(toolbarTitle);
        }

        MarkdownView markdownView = (MarkdownView) findViewById(R.id.markdownView);
        int resourceId = R.raw.about;
        if (intent != null && intent.getExtras() != null) {
            // Bundle.getInt returns 0 when the extras exist but lack "resource", and that 0
            // replaces the default about id.
            resourceId = intent.getExtras().getInt("resource");
        }
        InputStream in = getResources().openRawResource(resourceId);
        byte[] contents = {};
        try {
            // The buffer is sized by available() and filled with one read. If an IOException is
            // thrown before allocation, contents stays empty and an empty string is rendered.
            contents = new byte[in.available()];
            in.read(contents);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed in finally whether or not the read succeeded. A failure
                // while closing is only logged.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        markdownView.loadMarkdown(new String(contents));
        DialogueUtils.applyStatusBarColor(getWindow(), this);
    }
}
