/*
 * Checks ArticleActivity for its two kinds of content. With content type 2 and a URL, it loads the
 * page, hides its progress bar when loading completes, reloads from the menu and can open the URL
 * in a browser. With type 0 and inline HTML, it keeps the refresh item but has no open-in-browser
 * item.
 */
package info.melteria.each;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ArticleActivityTest extends AppTestCase {

    static ArticleActivity article(int contentType, String content) {
        return Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("Title", "Guide")
                .putExtra("Content", content).putExtra("ContentType", contentType)).setup().get();
    }

    @Test
    public void urlArticleRefreshesAndOpensInTheBrowserButInlineHtmlCannot() throws Exception {
        ArticleActivity article = article(2, "http://example.org/guide.html");
        WebView webView = (WebView) article.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        assertEquals("http://example.org/guide.html", web.getLastLoadedUrl());
        // The options menu is built by hand on a RoboMenu so that its items can be looked up and
        // passed back to onOptionsItemSelected.
        RoboMenu menu = new RoboMenu(article);
        article.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_refresh));

        View progress = article.findViewById(R.id.progressBar);
        // Reports loading complete through the chrome client, which is what hides the bar.
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        article.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        // Refreshing shows the bar again and reloads exactly once.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(1, web.getReloadInvocations());

        article.onOptionsItemSelected(menu.findItem(R.id.action_open_browser));
        Intent browser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/guide.html", browser.getDataString());

        ArticleActivity inline = article(0, "<p>Hi</p>");
        menu = new RoboMenu(inline);
        inline.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_refresh));
        assertNull(menu.findItem(R.id.action_open_browser));
    }
}
