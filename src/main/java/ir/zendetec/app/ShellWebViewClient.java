package ir.zendetec.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Bridge WebView client that reports the current URL to the activity and
 * shows a local offline page when the agency page fails to load.
 */
public class ShellWebViewClient extends BridgeWebViewClient {

    private final Bridge bridge;
    private final MainActivity activity;

    public ShellWebViewClient(Bridge bridge, MainActivity activity) {
        super(bridge);
        this.bridge = bridge;
        this.activity = activity;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed images or scripts are ignored; only a failed page load swaps in the offline page.
        if (!request.isForMainFrame()) return;
        String url = request.getUrl().toString();
        // If an agency page failed, show the bundled offline page with the failed URL to retry.
        if (Origins.sameOrigin(OrgStore.origin(activity), url)) {
            // The failed URL is encoded so its own query and fragment survive as the single retry
            // parameter. Failures on other origins are left as they are.
            view.loadUrl(bridge.getLocalUrl() + "/offline.html?retry=" + Uri.encode(url));
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.setCurrentUrl(url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // This also fires for history changes that load no new page, so the current URL stays
        // right for in-page navigation.
        activity.setCurrentUrl(url);
        super.doUpdateVisitedHistory(view, url, isReload);
    }
}
