/*
 * Opens the forum in a WebView by loading a redirect page whose query carries the device language,
 * the username and the value read under "online_password_clean". Links on the game's two hosts
 * stay in the WebView. Any other or malformed URL goes to an ACTION_VIEW intent, and if no app can
 * take it the error is only logged. The top bar gets a menu button that launches MenuActivity. The
 * back key steps back through the WebView history until the forum index is showing and only then
 * leaves the screen.
 */
package cat.aat.ccs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class MenuForumActivity extends CCSActivity {
    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_menu_browser);
        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.forum));

        // The menu button is made visible here, and a tap on it opens MenuActivity.
        ImageView ButtonMenu = (ImageView) findViewById(R.id.topbar_button_menu);
        ButtonMenu.setVisibility(View.VISIBLE);
        ButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(MenuForumActivity.this, MenuActivity.class);
            }
        });

        myWebView = (WebView) findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                try {
                    URL urlObj = new URL(url);
                    // Only the game's own hosts are kept here. Unlike the help and league screens,
                    // translation hosts go to an outside app.
                    if (TextUtils.equals(urlObj.getHost(), "www.tabletopgame.example") ||
                            TextUtils.equals(urlObj.getHost(), "tabletopgame.example")) {
                        view.loadUrl(url);
                        return false;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // When no installed app handles the URL, the exception is logged and nothing
                // opens, but true is still returned, so the WebView does not load the link either.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        // Uri.encode escapes the username and password, so a value such as "a&b" is sent as
        // "a%26b" and does not split the query string.
        myWebView.loadUrl("https://www.tabletopgame.example/forum-redirect.php?lang=" + Locale.getDefault().getLanguage() + "&username=" + Uri.encode(username) + "&password=" + Uri.encode(d.getOption("online_password_clean")));
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Both the http and https forms of the index page with style=2 count as the top of the
            // forum. On that page the back key leaves the screen, and on any other page it goes to
            // the previous WebView page.
            if (TextUtils.equals(myWebView.getUrl().toString(), "http://www.tabletopgame.example/foro/index.php?style=2") ||
                    TextUtils.equals(myWebView.getUrl().toString(), "https://www.tabletopgame.example/foro/index.php?style=2"))
                goBack();
            else
                myWebView.goBack();
            // The key is consumed in both branches, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
