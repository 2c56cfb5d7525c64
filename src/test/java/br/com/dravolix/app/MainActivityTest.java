/*
 * Drives MainActivity through Robolectric as a phone would and checks the WebView shell: which
 * page loads at start, from shared or opened links and after errors or timeouts, which bridge
 * calls work only from the app's own pages, and how the saved server, PC id, name and session in
 * the "dravolix" preferences are kept or cleared. PC endpoints are separate JVM processes running
 * stubs/PcStub.java on loopback addresses, started by pc() and killed after each test. Tests call
 * the bridge by reflection through ponte() and wait on the page-load and script notes that
 * Iniciar.acompanhar gathers, through ate().
 */
package br.com.dravolix.app;

import static br.com.dravolix.app.Iniciar.acompanhar;
import static br.com.dravolix.app.Iniciar.iniciar;
import static br.com.dravolix.app.Iniciar.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The WebView shell's jobs, through MainActivity as onCreate joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The connection page loaded on first use and after errors; status and errors are passed to it
     * as query parameters.
     */
    static final String SETUP = "file:///android_asset/conectar.html";
    /**
     * The assistant page, served by the app itself from the platform's asset host.
     */
    static final String ASSIST = "https://appassets.androidplatform.net/assistente/index.html";

    /**
     * Every PC process started in the current test; pararPcs kills each and waits for it, so its
     * port is free for the next test.
     */
    private final List<Process> pcs = new ArrayList<>();

    @After
    public void pararPcs() throws Exception { for (Process p : pcs) p.destroyForcibly().waitFor(); }

    /** Starts the stand-in PC of stubs/ and waits until it listens. */
    void pc(String endereco, String nome, String id) throws Exception {
        // Runs the stub's source file with the same JDK, merging stderr into stdout so the first
        // line can be read.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PcStub.java", endereco, nome, id).redirectErrorStream(true).start();
        pcs.add(p);
        // Blocks until the first line; a line starting "PC " means the stub is listening, and null
        // means it exited first.
        String linha = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertTrue(linha, linha != null && linha.startsWith("PC "));
    }

    /** Scans probe 127.0.0.x only: the Wi-Fi address is 127.0.0.1 and no interface is private. */
    static void redeLocal() throws Exception {
        // Fails if any interface has a site-local address, so scanning the Wi-Fi subnet cannot
        // reach other machines.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(nic.getInetAddresses()))
                assertFalse("a scan here would leave this machine: " + a, a.isSiteLocalAddress());
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The Wi-Fi address is a loopback one, so the app's subnet scan covers the loopback hosts
        // the stubs listen on.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
    }

    static SharedPreferences prefs() {
        // The same preferences file the app reads and writes, used here to seed and check its
        // saved state.
        return RuntimeEnvironment.getApplication().getSharedPreferences("dravolix", Context.MODE_PRIVATE);
    }

    /** Calls a method of the page bridge "Dravolix", as a page's script would. */
    static Object ponte(WebView web, String metodo, Object... args) throws Exception {
        // The object registered under "Dravolix"; the first public method with the given name is
        // called, so the argument count must match its parameters.
        Object bridge = shadowOf(web).getJavascriptInterface("Dravolix");
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(metodo)) { m.setAccessible(true); return m.invoke(bridge, args); }
        throw new NoSuchMethodException(metodo);
    }

    static WebViewClient client(WebView web) { return shadowOf(web).getWebViewClient(); }

    /**
     * A minimal main-frame GET with a user gesture and no headers, enough for the client's routing
     * and interception.
     */
    static WebResourceRequest pedido(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Waits for a note that starts so; then the page loads that are due run. */
    static List<String> ate(WebView web, String nota) {
        // Stops at the first note with the given prefix; if 30 seconds pass first, the assertion
        // fails and lists the notes seen.
        List<String> notas = acompanhar(web, l -> l.stream().anyMatch(n -> n.startsWith(nota)));
        assertTrue(nota + " in " + notas, notas.stream().anyMatch(n -> n.startsWith(nota)));
        // Runs tasks that are already due, such as a page load posted after the matched note.
        shadowOf(Looper.getMainLooper()).idle();
        return notas;
    }

    @Test
    public void primeiroUsoAbreATelaDeConexao() {
        assertEquals(SETUP, shadowOf(web(iniciar(new Intent(Intent.ACTION_MAIN)))).getLastLoadedUrl());
    }

    @Test
    public void linkCompartilhadoAbreOServidor() {
        // The link is cut out of the surrounding text, and the saved server keeps only scheme,
        // host and port.
        MainActivity a = iniciar(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "Entre na Dravolix: http://127.0.0.5:8421/entrar?c=abc agora"));
        assertEquals("http://127.0.0.5:8421/entrar?c=abc", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals("http://127.0.0.5:8421", prefs().getString("servidor", null));

        // The app's own scheme opens the address in its u parameter.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dravolix://abrir?u=http://127.0.0.6:8420/")));
        assertEquals("http://127.0.0.6:8420/", shadowOf(web(a)).getLastLoadedUrl());
        // An address that is not http is ignored and the current page stays.
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dravolix://abrir?u=ftp://127.0.0.7/")));
        assertEquals("http://127.0.0.6:8420/", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void abrirOutroServidorEsqueceOAnterior() throws Exception {
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        prefs().edit().putString("servidor", "http://127.0.0.5:8421").putString("pc_id", "pc-1")
                .putString("pc_nome", "Casa").putString("sessao", "tok").putString("modo", "assistente").apply();
        // Opening a page of the same server keeps the PC data but clears the saved mode.
        ponte(web, "open", "http://127.0.0.5:8421/painel");
        ate(web, "página: http://127.0.0.5:8421/painel");
        assertEquals("pc-1", prefs().getString("pc_id", null));   // o mesmo servidor guarda tudo
        assertNull(prefs().getString("modo", null));

        // A page start on the connection page makes the bridge answer again; from a PC page it
        // ignores calls.
        client(web).onPageStarted(web, SETUP, null);
        // Surrounding spaces are trimmed, and a different server drops the saved PC id, name and
        // session.
        ponte(web, "open", "  http://127.0.0.6:8420/  ");
        ate(web, "página: http://127.0.0.6:8420/");
        assertEquals("http://127.0.0.6:8420", prefs().getString("servidor", null));
        assertNull(prefs().getString("pc_id", null));
        assertNull(prefs().getString("pc_nome", null));
        assertNull(prefs().getString("sessao", null));
    }

    @Test
    public void aPonteSoServeAsPaginasProprias() throws Exception {
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        // From a PC page, open and assistente change nothing and llmEstado answers an empty JSON
        // object.
        client(web).onPageStarted(web, "http://127.0.0.5:8421/", null);
        ponte(web, "open", "http://127.0.0.6:8421/");
        ponte(web, "assistente");
        assertEquals("{}", ponte(web, "llmEstado"));
        // Runs posted work first, so any change those calls could have queued would show in the
        // checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs().getString("servidor", null));
        assertNull(prefs().getString("modo", null));
    }

    @Test
    public void procurarAchaOPcNaRede() throws Exception {
        redeLocal();
        pc("127.0.0.3:8421", "Casa", "pc-1");
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        // The scan reports through onScan with a JSON array of objects holding url, name and id.
        ponte(web, "scan");
        List<String> notas = ate(web, "js: onScan(");
        String js = notas.get(notas.size() - 1);
        // Drops the "js: onScan(" prefix and the closing parenthesis to leave the JSON array.
        JSONArray achados = new JSONArray(js.substring("js: onScan(".length(), js.length() - 1));
        assertEquals(1, achados.length());
        JSONObject d = achados.getJSONObject(0);
        assertEquals("http://127.0.0.3:8421", d.getString("url"));
        assertEquals("Casa", d.getString("name"));
        assertEquals("pc-1", d.getString("id"));
    }

    @Test
    public void reconectaAoEnderecoSalvo() throws Exception {
        pc("127.0.0.3:8421", "Casa", "pc-1");
        prefs().edit().putString("servidor", "http://127.0.0.3:8421").putString("pc_nome", "Casa").apply();
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        // With a saved server, startup first shows the connection page with conectando set to the
        // saved name, then goes to the PC and learns its id.
        assertEquals(SETUP + "?conectando=Casa", shadowOf(web).getLastLoadedUrl());
        ate(web, "página: http://127.0.0.3:8421/");
        assertEquals("pc-1", prefs().getString("pc_id", null));
    }

    /** The saved address now answers with another PC: the scan finds ours by id, and the session moves. */
    @Test
    public void reconectaPeloIdELevaASessao() throws Exception {
        // The saved address answers with a PC whose id differs from the saved one, so the app
        // scans, finds the matching id elsewhere, saves that address and copies the session cookie
        // there.
        redeLocal();
        pc("127.0.0.3:8421", "Casa", "pc-1");
        pc("127.0.0.4:8420", "Casa", "pc-2");
        prefs().edit().putString("servidor", "http://127.0.0.3:8421").putString("pc_id", "pc-2")
                .putString("pc_nome", "Casa").putString("sessao", "tok").apply();
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        List<String> notas = ate(web, "página: http://127.0.0.4:8420/");
        assertTrue(notas.contains("js: onStatus(\"Procurando o seu computador na rede…\")"));
        assertEquals("http://127.0.0.4:8420", prefs().getString("servidor", null));
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.4:8420").contains("dravolix_session=tok"));
    }

    @Test
    public void reconectaPeloNomeOuPeloUnicoNoPrimeiroUso() throws Exception {
        redeLocal();
        pc("127.0.0.4:8421", "Escritório", "pc-2");
        // The saved address does not answer and no id is saved, so the PC is found by its saved
        // name.
        prefs().edit().putString("servidor", "http://127.0.0.9:8421").putString("pc_nome", "Escritório").apply();
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        ate(web, "página: http://127.0.0.4:8421/");
        assertEquals("pc-2", prefs().getString("pc_id", null));

        // With neither id nor name saved, the single PC found on the network is chosen and its
        // name is stored.
        prefs().edit().clear().putString("servidor", "http://127.0.0.9:8421").apply();
        ponte(web, "conectar");    // na página do PC a ponte não responde
        client(web).onPageStarted(web, SETUP, null);
        ponte(web, "conectar");
        ate(web, "página: http://127.0.0.4:8421/");
        assertEquals("Escritório", prefs().getString("pc_nome", null));
    }

    @Test
    public void semOPcMostraOErroECancelarParaAReconexao() throws Exception {
        redeLocal();
        // No PC answers, so the connection page shows an URL-encoded error.
        prefs().edit().putString("servidor", "http://127.0.0.9:8421").putString("pc_id", "pc-1").apply();
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        ate(web, "página: " + SETUP + "?erro=N%C3%A3o+encontrei");

        pc("127.0.0.3:8421", "Casa", "pc-1");
        ponte(web, "retry");
        ate(web, "página: " + SETUP + "?conectando=");
        // Cancel must stop the pending reconnection: during the next three seconds no page may
        // load.
        ponte(web, "cancelar");
        long fim = System.currentTimeMillis() + 3000;
        List<String> notas = acompanhar(web, l -> System.currentTimeMillis() > fim);
        assertFalse(notas.toString(), notas.stream().anyMatch(n -> n.startsWith("página")));
    }

    @Test
    public void esquecerApagaOPcEASessao() throws Exception {
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        prefs().edit().putString("servidor", "http://127.0.0.3:8421").putString("pc_id", "pc-1")
                .putString("pc_nome", "Casa").putString("sessao", "tok").apply();
        CookieManager.getInstance().setCookie("http://127.0.0.3:8421", "dravolix_session=tok");
        // Forget empties every saved preference and removes the session cookie of the saved
        // server.
        ponte(web, "esquecer");
        assertTrue(prefs().getAll().isEmpty());
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.3:8421"));
    }

    @Test
    public void paginaDoPcEspelhaASessaoEBuscaOId() throws Exception {
        pc("127.0.0.3:8421", "Casa", "pc-1");
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        prefs().edit().putString("servidor", "http://127.0.0.3:8421").apply();
        CookieManager.getInstance().setCookie("http://127.0.0.8:8421", "dravolix_session=outro");
        // A finished page from a host other than the saved server copies no cookie.
        client(web).onPageFinished(web, "http://127.0.0.8:8421/");   // outro host: nada
        assertNull(prefs().getString("sessao", null));

        CookieManager.getInstance().setCookie("http://127.0.0.3:8421", "dravolix_session=tok");
        // A finished page of the saved server copies its session cookie into sessao, then the PC
        // id and name arrive asynchronously from the PC.
        client(web).onPageFinished(web, "http://127.0.0.3:8421/painel");
        assertEquals("tok", prefs().getString("sessao", null));
        acompanhar(web, l -> prefs().contains("pc_id"));
        assertEquals("pc-1", prefs().getString("pc_id", null));
        assertEquals("Casa", prefs().getString("pc_nome", null));
    }

    @Test
    public void linksDoServidorFicamOsOutrosVaoAoSistema() {
        MainActivity a = iniciar(new Intent(Intent.ACTION_MAIN));
        WebView web = web(a);
        prefs().edit().putString("servidor", "http://127.0.0.3:8421").apply();
        // Own pages and the saved server stay in the WebView, so the client returns false.
        for (String url : new String[]{SETUP + "?pc=x", ASSIST, "http://127.0.0.3:8421/chat"})
            assertFalse(url, client(web).shouldOverrideUrlLoading(web, pedido(url)));
        for (String url : new String[]{"http://127.0.0.4:8421/", "https://example.org/a", "mailto:a@example.org"}) {
            // Anything else is handed to the system as an ACTION_VIEW intent carrying the same
            // URL.
            assertTrue(url, client(web).shouldOverrideUrlLoading(web, pedido(url)));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
    }

    @Test
    public void assetsPropriosComIsolamentoEORestoE404() throws Exception {
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        // The assistant page comes from the app's assets with the three cross-origin isolation
        // headers set.
        WebResourceResponse r = client(web).shouldInterceptRequest(web, pedido(ASSIST));
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertEquals("same-origin", r.getResponseHeaders().get("Cross-Origin-Opener-Policy"));
        assertEquals("credentialless", r.getResponseHeaders().get("Cross-Origin-Embedder-Policy"));
        assertEquals("same-origin", r.getResponseHeaders().get("Cross-Origin-Resource-Policy"));
        assertTrue(new String(r.getData().readAllBytes(), "UTF-8").contains("llmEstado"));
        r = client(web).shouldInterceptRequest(web, pedido("https://appassets.androidplatform.net/icone.png"));
        assertEquals("image/png", r.getMimeType());
        assertEquals(200, r.getStatusCode());
        // A path leaving the assistant folder, the connection page and a missing file on the asset
        // host all answer 404.
        for (String p : new String[]{"assistente/../conectar.html", "conectar.html", "assistente/nada.js"})
            assertEquals(p, 404, client(web).shouldInterceptRequest(web,
                    pedido("https://appassets.androidplatform.net/" + p)).getStatusCode());
        // Requests to other hosts return null, so the WebView loads them itself.
        assertNull(client(web).shouldInterceptRequest(web, pedido("http://127.0.0.3:8421/icone.png")));
    }

    /**
     * A minimal response carrying only a status code, for the HTTP error callbacks.
     */
    static WebResourceResponse resposta(int code) {
        return new WebResourceResponse("text/html", "UTF-8", code, "x", null, null);
    }

    @Test
    public void errosDaPaginaDoPcLevamAoErro() {
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        WebViewClient c = client(web);
        // Errors from an own page and a 404 from a PC page do not leave the current page.
        c.onReceivedError(web, pedido(ASSIST), null);
        c.onReceivedHttpError(web, pedido("http://127.0.0.3:8421/"), resposta(404));
        assertEquals(SETUP, shadowOf(web).getLastLoadedUrl());
        // A network error on a PC page opens the connection page with an error naming the host.
        c.onReceivedError(web, pedido("http://127.0.0.3:8421/"), null);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("?erro=N%C3%A3o+consegui+falar+com+o+computador+%28127.0.0.3%29"));
        c.onReceivedHttpError(web, pedido("http://127.0.0.3:8421/"), resposta(403));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("recusou"));
        // Other HTTP errors carry their status code in the message, as with 502 here.
        c.onReceivedHttpError(web, pedido("http://127.0.0.3:8421/"), resposta(502));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("erro+%28502%29"));
    }

    @Test
    public void paginaQueNaoCarregaEm15sDaErro() {
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        client(web).onPageStarted(web, "http://127.0.0.3:8421/", null);
        // At 14 seconds nothing has happened; the 15th second triggers the timeout message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals(SETUP, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("demorou"));
    }

    @Test
    public void entrarSemConvitePedeOConvite() {
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        prefs().edit().putString("sessao", "tok").apply();
        // An entry link carrying a code keeps the saved session.
        client(web).onPageStarted(web, "http://127.0.0.3:8421/entrar?c=abc", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tok", prefs().getString("sessao", null));
        // Without a code the app returns to the connection page with the server URL-encoded in pc,
        // and clears the session.
        client(web).onPageStarted(web, "http://127.0.0.3:8421/entrar", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SETUP + "?pc=http%3A%2F%2F127.0.0.3%3A8421", shadowOf(web).getLastLoadedUrl());
        assertNull(prefs().getString("sessao", null));
    }

    /** A camera request that notes its answer. */
    static class Pedido extends PermissionRequest {
        String resposta;
        public Uri getOrigin() { return Uri.parse(ASSIST); }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] r) { resposta = "grant " + r[0]; }
        public void deny() { resposta = "deny"; }
    }

    @Test
    public void cameraSoParaPaginasProprias() {
        MainActivity a = iniciar(new Intent(Intent.ACTION_MAIN));
        WebView web = web(a);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Pedido p = new Pedido();
        // Without the camera permission the app asks Android for it; code 9 with result 0,
        // PERMISSION_GRANTED, then grants the pending page request.
        chrome.onPermissionRequest(p);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(9, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, p.resposta);

        // Once the permission is held, the request is granted after posted tasks run, without
        // asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Pedido direto = new Pedido();
        chrome.onPermissionRequest(direto);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, direto.resposta);

        // Requests from a PC page are denied at once.
        client(web).onPageStarted(web, "http://127.0.0.3:8421/", null);
        Pedido doPc = new Pedido();
        chrome.onPermissionRequest(doPc);
        assertEquals("deny", doPc.resposta);
    }

    @Test
    public void escolherArquivoEntregaOEscolhido() {
        MainActivity a = iniciar(new Intent(Intent.ACTION_MAIN));
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        List<Object> recebidos = new ArrayList<>();
        ValueCallback<Uri[]> cb = recebidos::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(chrome.onShowFileChooser(web(a), cb, params));
        // The page's intent is wrapped in a chooser and marked to allow several files, since the
        // mode is MODE_OPEN_MULTIPLE.
        Intent escolha = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent i = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(i.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The phone's WebView reads the chooser's answer; here a proxy plays that part.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class}, (o, m, args) ->
                        (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class}, (o, m, args) -> statics));
        try {
            a.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://fotos/1")));
        } finally {
            // Clears the static provider so later tests do not get the proxy.
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
        assertEquals(1, recebidos.size());
        assertEquals(Uri.parse("content://fotos/1"), ((Uri[]) recebidos.get(0))[0]);
    }

    @Test
    public void voltarPausarEConsoleDoAssistente() {
        MainActivity a = iniciar(new Intent(Intent.ACTION_MAIN));
        WebView web = web(a);
        // With history available, Back must go back inside the WebView.
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        int[] flushes = {0};
        // Replaces the cookie manager singleton with one that counts flushes; onPause must flush
        // exactly once.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager",
                new RoboCookieManager() { @Override public void flush() { flushes[0]++; } });
        a.onPause();
        assertEquals(1, flushes[0]);

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Only console messages from the assistant page are logged under the DravolixWeb tag.
        chrome.onConsoleMessage(new ConsoleMessage("modelo pronto", ASSIST, 1, ConsoleMessage.MessageLevel.LOG));
        chrome.onConsoleMessage(new ConsoleMessage("do pc", "http://127.0.0.3:8421/", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals(1, ShadowLog.getLogsForTag("DravolixWeb").size());
        assertEquals("modelo pronto", ShadowLog.getLogsForTag("DravolixWeb").get(0).msg);
    }

    @Test
    public void modoAssistenteAbreOAssistente() throws Exception {
        WebView web = web(iniciar(new Intent(Intent.ACTION_MAIN)));
        // The assistente call opens the assistant page and saves the mode, so a later launch opens
        // it directly.
        ponte(web, "assistente");
        ate(web, "página: " + ASSIST);
        assertEquals(ASSIST, shadowOf(web(iniciar(new Intent(Intent.ACTION_MAIN)))).getLastLoadedUrl());
    }
}
