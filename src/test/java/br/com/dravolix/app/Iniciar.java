package br.com.dravolix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric plays Android's part and MainActivity runs as on a phone, printing each
 * page the WebView loads and each page function called.
 * Run: mvn -q test -Dtest=Iniciar [-Dlink=http://127.0.0.1:8421/] [-Dsegundos=5]
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    @Test
    public void iniciar() {
        String link = System.getProperty("link");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (link != null) intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, link);
        WebView web = web(iniciar(intent));
        System.out.println("página: " + shadowOf(web).getLastLoadedUrl());
        long ate = System.currentTimeMillis() + 1000L * Integer.getInteger("segundos", 5);
        acompanhar(web, l -> {
            if (!l.isEmpty()) System.out.println(l.remove(0));
            return System.currentTimeMillis() > ate;
        });
    }

    /** Launches MainActivity with this intent on a x86_64 phone whose WebView reports page loads. */
    static MainActivity iniciar(Intent intent) {
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = web(activity);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // The page onCreate opened loads too.
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        return activity;
    }

    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Runs the main looper's due tasks one at a time while the app's threads work, noting each
     * page loaded ("página: URL") and each script run ("js: …"), until {@code done} holds of the
     * notes or 30 s pass. Returns the notes.
     */
    static List<String> acompanhar(WebView web, Predicate<List<String>> done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> notes = new ArrayList<>();
        String url = shadowOf(web).getLastLoadedUrl(), js = shadowOf(web).getLastEvaluatedJavascript();
        long end = System.currentTimeMillis() + 30000;
        while (!done.test(notes) && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                try { Thread.sleep(5); } catch (InterruptedException e) { break; }
                continue;
            }
            looper.runOneTask();
            if (shadowOf(web).getLastLoadedUrl() != url) notes.add("página: " + (url = shadowOf(web).getLastLoadedUrl()));
            if (shadowOf(web).getLastEvaluatedJavascript() != js) notes.add("js: " + (js = shadowOf(web).getLastEvaluatedJavascript()));
        }
        return notes;
    }
}
