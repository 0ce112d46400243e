/*
 * Tests the NativeCordovaWebView widget inside a BaseActivity page. start() shows a page with one
 * web widget and digs its WebView out of the layout. The tests cover how URLs resolve and which
 * cookies go to the web view, how activity results reach a Cordova plugin, and from which pages
 * scripts may run in the activity's engine. They also cover callbacks when a page finishes, with
 * its cookies copied back, and downloads served by a local HTTP server, checked through script
 * callbacks and the started viewer intent.
 */
package org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.component.net.imple.CookieStoreManager;
import com.peldelia.emp.client.manager.ResourceManager;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaPlugin;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NativeCordovaWebViewTest {

    private BaseActivity activity;

    /** Shows a page with one web widget "web" and gives its web view. */
    private WebView start(String url) {
        // The widget's class is given by its full name, and the url is spliced into the JSON
        // unescaped.
        String page = "[{\"constructionInfo\":{\"model\":\"org.NativeCordovaWebView\"},\"modelId\":\"web\",\"url\":\"" + url + "\"}]";
        activity = Robolectric.buildActivity(BaseActivity.class, new Intent().putExtra("page", page)).setup().get();
        // The content view holds a scroll container whose first child holds the web view.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
    }

    private Object js(String script) {
        return activity.getJavascriptEngine().evaluate(script);
    }

    @Test
    public void remoteUrlGetsTheAppCookiesAndLocalUrlFallsBackToAssets() {
        String remote = "http://127.0.0.1:8080/app/home.html";
        // The cookie goes into the app's store before the page loads, so the widget has to copy it
        // into CookieManager for the remote URL.
        CookieStoreManager.getCookieStore(remote).addCookie(new BasicClientCookie("sid", "s1"));
        // A path that starts with a slash is resolved against the remote base, so the loaded URL
        // equals remote.
        WebView web = start("/app/home.html");
        assertEquals(remote, shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(remote).contains("sid=s1"));
        int[] result = {0};
        Intent pick = new Intent(Intent.ACTION_PICK);
        // The result for request code 7 must be routed back to the plugin that asked for it.
        activity.cordova.startActivityForResult(new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                result[0] = requestCode;
            }
        }, pick, 7);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals(7, result[0]);

        // A relative path without a leading slash loads from the assets under src.
        web = start("www/index.html");
        assertEquals("file:///android_asset/src/www/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageScriptsRunInTheActivityEngineOnlyFromTheAppsOwnPages() {
        // The first two URLs are the app's own pages and the third is an outside https page. A
        // script sent through the "Emp" interface must run in the activity's engine only for the
        // first two.
        for (String url : new String[] {"www/index.html", "/app/home.html", "https://example.com/x.html"}) {
            WebView web = start(url);
            ((NativeCordovaWebView.JavascriptHandler) shadowOf(web).getJavascriptInterface("Emp"))
                    .execute("var fromPage = 6 * 7;");
            assertEquals(url, !url.startsWith("https"), js("typeof fromPage == 'number' && fromPage == 42"));
        }
    }

    @Test
    public void finishedPageCallsBackAndKeepsItsCookies() {
        String url = "http://127.0.0.1:8080/done.html";
        WebView web = start(url);
        // The callback name is the modelId "web" followed by onFinished, and it counts its calls.
        js("var finished = 0; function webonFinished() { finished++; }");
        // The cookie is set on the web side; once the page finishes, it must be copied back into
        // the app's store for the same URL.
        CookieManager.getInstance().setCookie(url, "back=b2");
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        // The callback is posted, so the looper is idled before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((Number) js("finished")).intValue());
        assertTrue(CookieStoreManager.getCookieStore(url).getCookies().toString().contains("back"));
    }

    @Test
    public void downloadsOpenTheFileOrReportTheFailure() throws Exception {
        // Port 0 gives a free port on the loopback address. The server returns the five bytes
        // "hello" for /files/a.txt and a 404 with no body (length -1) for anything else.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/files/a.txt");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            WebView web = start("www/index.html");
            // loading gets total and current bytes, onSuccess the file name, and onFailure a
            // message and the status code.
            js("var got = null, progress = 0; function webloading(t, c) { progress = c + '/' + t; }"
                    + "function webonSuccess(n) { got = 'ok ' + n; } function webonFailure(m, c) { got = 'fail ' + c; }");

            // Success is known once the activity has started the viewer intent, so the wait ends
            // there.
            download(web, base + "/files/a.txt", () -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals("ok a.txt", js("got"));
            // Five bytes of "hello" against the declared length of 5 give a final progress of 5/5.
            assertEquals("5/5", js("progress"));
            // The file is saved in the download directory under the last segment of its URL.
            File file = new File(ResourceManager.getDownLoadDir() + "a.txt");
            assertEquals("hello", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("text/plain", view.getType());

            js("got = null");
            // For the missing file, the wait ends when the failure callback sets got, and it
            // carries the 404 status.
            download(web, base + "/files/missing.txt", () -> js("got") != null);
            assertEquals("fail 404", js("got"));
        } finally {
            server.stop(0);
        }
    }

    /** Starts a download from the page, agrees to it and waits until it is done. */
    private void download(WebView web, String url, BooleanSupplier done) throws InterruptedException {
        // The download starts with mimetype text/plain and a length of 5, which is the total that
        // the progress callback reports.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "text/plain", 5);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在准备下载并打开文件", shadowOf(dialog).getTitle().toString());
        // The download runs only after the confirm dialog's positive button is pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The download finishes off the main thread, so done is polled up to 100 times at 50 ms,
        // about five seconds, before the caller's assertions run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
