/*
 * Shows one article in a WebView, using the title, content, content type and optional background
 * bitmap passed as intent extras. Content type 0 loads the content as an inline HTML string, type
 * 2 loads it as a URL, and any other value loads nothing. Page progress drives both a horizontal
 * bar and the window's indeterminate indicator, and both are cleared at 100 percent. The menu can
 * reload the page or, for non-inline content, open the URL in an external browser.
 */
package info.melteria.each;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.umeng.analytics.MobclickAgent;

public class ArticleActivity extends ActionBarActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private String title;
    private String content;
    private int contentType;
    private Bitmap backgroundBM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be before super.onCreate
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setMax(100);
        setProgressBarIndeterminateVisibility(true);

        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("Title");
            content = intent.getStringExtra("Content");
            // A missing type defaults to 0, so the content is then treated as inline HTML.
            contentType = intent.getIntExtra("ContentType", 0);
            backgroundBM = intent.getParcelableExtra("BackgroundImage");

        }

        setTitle(title);

        webView = (WebView)findViewById(R.id.webView);
        if (backgroundBM != null) {
            // The bitmap arrives as a parcelable extra and is used as the page background when
            // present.
            webView.setBackgroundDrawable(new BitmapDrawable(backgroundBM));
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Both progress indicators are hidden only when loading reaches 100, so a partly
                // loaded page keeps them showing.
                if (newProgress == 100) {
                    setProgressBarIndeterminateVisibility(false);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        final Activity activity = this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error shows its description in a short toast and hides the horizontal
                // bar.
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            }
        });

        if (contentType == 0) {
            // A null base URL loads the HTML string without a page origin, for relative links to
            // resolve against.
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        } else if (contentType == 2) {
            webView.loadUrl(content);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any load still in progress once the screen is no longer visible.
        webView.stopLoading();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_article, menu);
        if (contentType == 0) {
            // Inline HTML is not a URL a browser could open, so the open-in-browser item is
            // dropped for type 0.
            menu.removeItem(R.id.action_open_browser);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // Before reloading, the progress bar is shown and reset to 0 so the progress callback
            // can fill it again.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            setProgressBarIndeterminateVisibility(true);
            webView.reload();
            return true;
        } else if (id == R.id.action_open_browser) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The content string itself is passed as the URL to view, which fits type 2 content.
            intent.setData(Uri.parse(content));
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
        MobclickAgent.onResume(this);
    }
}
