/*
 * Shows one article, passed as the parcelable "article" extra, on its own screen with a toolbar
 * whose up button closes the activity. onCreate reads the article and installs the toolbar.
 * onResume then hands the article to the fragment declared in the layout, so the fragment gets it
 * again each time the activity returns to the foreground.
 */
package com.fenverel.dialogue;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenverel.dialogue.helpers.DialogueUtils;
import com.fenverel.dialogue.models.Article;

public class ArticleWebView extends AppCompatActivity {
    private Article article;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogueUtils.applyStatusBarColor(getWindow(), this);
        setContentView(R.layout.activity_article_web_view);

        Intent intent = getIntent();
        // The article is null when the extra is absent, and each later use checks for that before
        // reading its title.
        article = (Article) intent.getParcelableExtra("article");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (article != null) {
                toolbar.setTitle(article.title);
            }
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With title display turned off, the title set on the toolbar above is not drawn by
            // the action bar.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the home (up) item is handled here. Returning false for any other item leaves it to
        // the rest of the menu handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The fragment is found by its id in this activity's layout. If no such fragment exists,
        // the article is not passed on and the toolbar is left as onCreate set it.
        ViewArticleFragment fragment = (ViewArticleFragment) getSupportFragmentManager().findFragmentById(R.id.article_web_view_fragment);
        if (fragment != null) {
            if (this.article != null) {
                fragment.setArticle(article);
                if (toolbar != null) {
                    if (this.article != null) {
                        toolbar.setTitle(article.title);
                    }
                    setSupportActionBar(toolbar);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
