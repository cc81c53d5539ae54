/*
 * Displays an issue PDF given by a url and a title. A copy already in the cache directory is shown
 * in a local pager. Otherwise the file is downloaded through a remote pager while a progress
 * dialog tracks it. The download's listener callbacks drive that dialog, and progressDialog is the
 * shared state that tells onDestroy whether a download is still pending. mUrl and mTitle survive
 * recreation through StateSaver; on a fresh start they are read from the intent.
 */
package com.fenverel.dialogue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenverel.dialogue.helpers.DialogueUtils;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.state.State;
import com.evernote.android.state.StateSaver;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.RemotePDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter;
import es.voghdev.pdfviewpager.library.remote.DownloadFile;
import es.voghdev.pdfviewpager.library.util.FileUtil;

import java.io.File;

public class IssueViewPager extends AppCompatActivity
        implements DownloadFile.Listener {
    // private fields
    private MaterialDialog progressDialog;
    private PDFPagerAdapter pdfAdapter;
    private RemotePDFViewPager remotePdfView;
    private PDFViewPager pdfViewPager;
    // variables
    @State
    public String mUrl;
    @State
    public String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring before reading the intent lets saved values win. The intent is read only when
        // either field is still null after restoring.
        StateSaver.restoreInstanceState(this, savedInstanceState);
        setContentView(R.layout.activity_issue_web_view_pager);
        DialogueUtils.applyStatusBarColor(getWindow(), this);

        LinearLayout root = (LinearLayout) findViewById(R.id.issue_pdf_root);

        if (mUrl == null || mTitle == null) {
            Intent intent = getIntent();
            mUrl = intent.getStringExtra("url");
            mTitle = intent.getStringExtra("title");
        }

        // Without a url there is nothing to show, so the activity closes, and the return keeps
        // onCreate from touching any views.
        if (mUrl == null || mUrl.equals("")) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(mTitle);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        remotePdfView = (RemotePDFViewPager) findViewById(R.id.pdf_view_pager);
        pdfViewPager = (PDFViewPager) findViewById(R.id.pdf_view_pager_basic);

        // The cache check uses the file name that FileUtil derives from the url. The local pager
        // is opened with the url's last path segment, for example "march.pdf" for a url ending in
        // "/issues/march.pdf".
        if (new File(this.getCacheDir(), FileUtil.extractFileNameFromURL(mUrl)).isFile()) {
            remotePdfView.setVisibility(View.GONE);
            pdfViewPager.setVisibility(View.VISIBLE);
            String filePath = Uri.parse(mUrl).getLastPathSegment();
            pdfViewPager.initAdapter(filePath);
        } else {
            remotePdfView.setVisibility(View.VISIBLE);
            pdfViewPager.setVisibility(View.GONE);

            remotePdfView.setDownloadFileListener(this);
            // When offline with no cached copy, no download starts and progressDialog stays null.
            // Dismissing the error dialog, including by cancelling it, finishes the activity.
            if (!DialogueUtils.isNetworkAvailable(this)) {
                new MaterialDialog.Builder(this)
                        .content(R.string.error_offline)
                        .title(R.string.general_error)
                        .cancelable(true)
                        .positiveText(R.string.ok)
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .show();
            } else {
                // The listener was registered above before this call, so callbacks from this
                // download reach the activity.
                remotePdfView.initializeDownload(mUrl);
                // The maximum of 100 stands until the first progress update sets the real byte
                // total. Cancelling the dialog calls remotePdfView.cancel() and closes the activity.
                progressDialog = new MaterialDialog.Builder(this)
                        .content(R.string.downloading_issue_pdf)
                        .progress(false, 100)
                        .cancelable(true)
                        .autoDismiss(false)
                        .cancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                remotePdfView.cancel();
                                try {
                                    finish();
                                } catch (Exception e) {
                                    // do nothing
                                }
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onProgressUpdate(int downloadedBytes, int totalBytes) {
        // This relies on progressDialog being set, which happens only in the download branch of
        // onCreate. Every update resets the maximum to the total that the download reports.
        progressDialog.setMaxProgress(totalBytes);
        progressDialog.setProgress(downloadedBytes);
    }

    @Override
    public void onSuccess(String filePath, String url) {
        // The dialog reference is cleared so that onDestroy no longer calls remotePdfView.cancel().
        progressDialog.dismiss();
        progressDialog = null;
        // The adapter is built from the url's last path segment, the same form of name that the
        // cached branch in onCreate uses.
        String filename = Uri.parse(url).getLastPathSegment();
        pdfAdapter = new PDFPagerAdapter(this, filename);
        remotePdfView.setAdapter(pdfAdapter);
    }

    @Override
    public void onFailure(Exception e) {
        // The progress dialog is closed and cleared, so onDestroy does not cancel the failed
        // download. The error dialog is shown and then the activity finishes.
        progressDialog.dismiss();
        progressDialog = null;
        DialogueUtils.showErrorDialog(this, getString(R.string.download_issue_error));
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (remotePdfView != null) {
            // remotePdfView.cancel() runs here only while a download is still pending. onSuccess nulls
            // the dialog, and a cancelled dialog has already made this call in its listener.
            if (progressDialog != null && !progressDialog.isCancelled()) {
                remotePdfView.cancel();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving mUrl and mTitle means a recreated activity skips the intent in onCreate.
        StateSaver.saveInstanceState(this, outState);
    }
}
