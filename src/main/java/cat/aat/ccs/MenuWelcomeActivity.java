/*
 * Shows a welcome page in a WebView with JavaScript enabled, requested in the device language,
 * plus a button that opens MenuActivity. Links to four listed hosts load inside the WebView. Any
 * other link, or one whose URL fails to parse, is handed to an outside app through ACTION_VIEW.
 * The back key calls goBack instead of the default handling.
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
import android.widget.LinearLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class MenuWelcomeActivity  extends CCSActivity {
    WebView myWebView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_menu_browser_without_bar);

        LinearLayout ButtonMenu = (LinearLayout)findViewById(R.id.welcome_ok);
        ButtonMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchActivity(MenuWelcomeActivity.this, MenuActivity.class);
            }
        });

        myWebView = (WebView) findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    URL urlObj = new URL(url);
                    // Hosts are compared exactly, so "m.game-site.example" does not match and
                    // opens outside. TextUtils.equals also accepts a null host.
                    if (TextUtils.equals(urlObj.getHost(), "www.game-site.example")
                            || TextUtils.equals(urlObj.getHost(), "game-site.example")
                            || TextUtils.equals(urlObj.getHost(), "translate.google.com")
                            || TextUtils.equals(urlObj.getHost(), "translate.googleusercontent.com")) {
                        view.loadUrl(url);
                        return false;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // Reached for non-matching hosts and for malformed URLs alike.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // The lang parameter is the default locale's language code, for example "es" on a Spanish
        // device.
        myWebView.loadUrl("https://www.game-site.example/welcome.php?lang="+Locale.getDefault().getLanguage());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true means super.onKeyDown does not run for back.
                goBack();res = true;
                break;
            default:
                res = super.onKeyDown(keyCode, event);
                break;
        }

        return res;
    }
}
