/*
 * Shows the league web page in a WebView, keeping navigation on the game's own site and on the
 * translation hosts while sending other links to an outside app. onCreate sets the layout and
 * title, enables JavaScript, installs a client that sorts each followed link by host, then loads
 * the start page. The back key leaves the screen through the inherited goBack rather than stepping
 * back through the WebView history.
 */
package cat.aat.ccs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class MenuCompetitionsLeagueActivity extends CCSActivity {
    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_menu_browser);
        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.league));
        activateGoBack();

        myWebView = (WebView) findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    URL urlObj = new URL(url);
                    // The host must match exactly, so a link to m.tabletopgame.example is not on
                    // the list and is sent to an outside app.
                    if (TextUtils.equals(urlObj.getHost(), "www.tabletopgame.example") ||
                            TextUtils.equals(urlObj.getHost(), "tabletopgame.example") ||
                            TextUtils.equals(urlObj.getHost(), "translate.google.com") ||
                            TextUtils.equals(urlObj.getHost(), "translate.googleusercontent.com")) {
                        view.loadUrl(url);
                        // Returning false lets the WebView carry on with this load itself.
                        return false;
                    }
                } catch (MalformedURLException e) {
                    // A URL that cannot be parsed falls through to the outside-app path below.
                    e.printStackTrace();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                // Returning true tells the WebView not to load the URL, since the intent has taken
                // it.
                return true;
            }
        });
        // The device language goes into the query, so a Catalan locale gives lang=ca.
        myWebView.loadUrl("http://www.tabletopgame.example/liga/index.php?lang=" + Locale.getDefault().getLanguage());
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
