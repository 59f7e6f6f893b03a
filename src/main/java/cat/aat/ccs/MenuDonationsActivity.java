/*
 * Shows the donation page in a WebView with both banner views hidden. JavaScript and a
 * WebChromeClient are enabled, and on Jelly Bean and newer the file-URL access settings are
 * switched on. The first link the page follows raises a single alert about the PayPal redirection,
 * tracked by the redirected field. Every link, including the first, still loads inside the
 * WebView.
 */
package cat.aat.ccs;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Locale;

public class MenuDonationsActivity extends CCSActivity {

    /**
     * Set to true once the alert has been shown, and it stays true for the life of this activity,
     * so later links raise no alert.
     */
    boolean redirected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUserRedirect(this);
        setContentView(R.layout.activity_menu_browser);

        findViewById(R.id.adView).setVisibility(View.GONE);
        findViewById(R.id.BannerMenuContainer).setVisibility(View.GONE);

        TextView TopBarTitle = (TextView) findViewById(R.id.topbar_title);
        TopBarTitle.setText(getString(R.string.donations));
        activateGoBack();
        WebView myWebView = (WebView) findViewById(R.id.webview);
        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.getSettings().setJavaScriptEnabled(true);
        // Both file-URL settings were added in API 16, so older devices skip them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            myWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            myWebView.getSettings().setAllowFileAccessFromFileURLs (true);
        }
        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (!redirected) {
                    new AlertDialog.Builder(MenuDonationsActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.app_name)
                            .setMessage(getString(R.string.paypal_redirection))
                            .setNegativeButton(R.string.ok, null).show();
                    redirected = true;
                }
                // False for every URL, so all pages, on any host, load inside this WebView.
                return false;
            }
        });
        // The user parameter is taken from d.getOption under the key "online_user_id" with "0"
        // passed as the second argument.
        myWebView.loadUrl("http://donate.tabletopgame.example/?user=" + d.getOption("online_user_id", "0") + "&lang=" + Locale.getDefault().getLanguage());
    }

}
