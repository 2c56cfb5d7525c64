package br.com.dravolix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A casca do app Dravolix.
 *
 * O app aponta para uma Dravolix que já está rodando em algum computador da
 * rede local; o celular só conversa com ele.
 *
 * O assistente embutido roda no próprio celular: as páginas vêm de assets/
 * sob https e o modelo de linguagem é baixado, carregado e executado pela
 * classe Llm em threads de fundo, com os resultados entregues à página pela
 * ponte JS.
 */
public class MainActivity extends Activity {

    private static final String PREFS = "dravolix";
    private static final String KEY_SERVER = "servidor";
    private static final String KEY_ID = "pc_id";      // deviceId do PC
    private static final String KEY_NAME = "pc_nome";
    private static final String KEY_COOKIE = "sessao"; // espelho do cookie de sessão
    private static final String KEY_MODE = "modo";     // "assistente" abre direto o assistente
    private static final String COOKIE = "dravolix_session";
    private static final String SETUP = "file:///android_asset/conectar.html";
    private static final String ASSIST_HOST = "appassets.androidplatform.net";
    // Assistente servido de assets/ sob https.
    private static final String ASSIST =
            "https://" + ASSIST_HOST + "/assistente/index.html";
    private static final int[] PORTS = {8421, 8420};   // escaneia nas 2 portas

    private final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private WebView web;
    private volatile boolean onOwnPage = false; // só as páginas próprias usam a ponte JS
    private volatile int connectToken = 0; // cancelar() invalida reconexões em curso
    private int loadToken = 0;             // um carregamento vigente por vez (watchdog)

    private ValueCallback<Uri[]> fileCallback;
    private PermissionRequest pendingCamera;

    // ─── Assistente: estado do download (um por vez) ───
    private final java.util.concurrent.atomic.AtomicBoolean dlCancel =
            new java.util.concurrent.atomic.AtomicBoolean(false);
    private volatile boolean dlRunning = false;
    private volatile boolean llmBusy = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        web = new WebView(this);
        web.setBackgroundColor(0xFF050507);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowFileAccess(false);
        // A Dravolix do PC serve HTTP puro na LAN; o assistente é https.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setUserAgentString(s.getUserAgentString() + " DravolixAndroid/1.5");

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.addJavascriptInterface(new Bridge(), "Dravolix");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());

        // Link compartilhado ou aberto vai direto ao servidor; senão, tela inicial.
        if (!handleIntent(getIntent())) openHome();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        handleIntent(i);
    }

    /**
     * Intents de borda:
     *  • ACTION_SEND com texto contendo uma URL (compartilhar link → abre a
     *    Dravolix), ou ACTION_VIEW com ?u=https://host
     * Retorna true se uma navegação foi iniciada.
     */
    private boolean handleIntent(Intent i) {
        if (i == null) return false;
        String url = null;
        if (Intent.ACTION_SEND.equals(i.getAction())) {
            url = findUrl(i.getStringExtra(Intent.EXTRA_TEXT));
        } else if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
            url = i.getData().getQueryParameter("u");
        }
        if (url != null && url.matches("(?i)^https?://.+")) {
            openServer(url);
            return true;
        }
        return false;
    }

    /** A primeira URL de um texto compartilhado. */
    private static String findUrl(String text) {
        if (text == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("https?://\\S+").matcher(text);
        return m.find() ? m.group() : null;
    }


    /** Abre a tela inicial conforme o estado salvo (assistente/reconexão). */
    private void openHome() {
        String saved = prefs.getString(KEY_SERVER, null);
        if (saved == null) {
            web.loadUrl("assistente".equals(prefs.getString(KEY_MODE, ""))
                    ? ASSIST : SETUP);
        } else {
            // Já tem computador salvo: reconecta sozinho — tenta o endereço
            // salvo e, se faltar, varre a rede.
            String nome = prefs.getString(KEY_NAME, "seu computador");
            try {
                web.loadUrl(SETUP + "?conectando=" +
                        java.net.URLEncoder.encode(nome, "UTF-8"));
            } catch (Exception e) { web.loadUrl(SETUP); }
            final int token = ++connectToken;
            new Thread(() -> reconnect(saved, token)).start();
        }
    }

    private static boolean isOwn(String url) {
        return url != null && (url.startsWith(SETUP)
                || url.startsWith("https://" + ASSIST_HOST + "/"));
    }

    private static String mime(String p) {
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "text/javascript";
        if (p.endsWith(".wasm")) return "application/wasm";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /**
     * Serve /assistente/* e /icone.png de assets/ sob https, com cabeçalhos
     * de isolamento de origem; o resto do host responde 404.
     */
    private WebResourceResponse serveAsset(WebResourceRequest req) {
        Uri u = req.getUrl();
        if (!"https".equals(u.getScheme()) || !ASSIST_HOST.equals(u.getHost())) return null;
        String path = u.getPath() == null ? "" : u.getPath();
        if (path.startsWith("/")) path = path.substring(1);
        Map<String, String> headers = new HashMap<>();
        headers.put("Cross-Origin-Opener-Policy", "same-origin");
        headers.put("Cross-Origin-Embedder-Policy", "credentialless");
        headers.put("Cross-Origin-Resource-Policy", "same-origin");
        headers.put("Cache-Control", "no-cache");
        boolean ok = (path.startsWith("assistente/") && !path.contains("..")) || path.equals("icone.png");
        if (ok) {
            try {
                return new WebResourceResponse(mime(path), "UTF-8", 200, "OK", headers,
                        getAssets().open(path));
            } catch (Exception ignored) {}
        }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", headers,
                new ByteArrayInputStream(new byte[0]));
    }

    // ═══════════════════════════════ PONTE ═══════════════════════════════

    /**
     * Executa JS na página SÓ enquanto uma página própria está na tela;
     * resultados tardios nunca tocam a página do servidor.
     */
    private void js(final String expr) {
        ui.post(() -> { if (onOwnPage) web.evaluateJavascript(expr, null); });
    }

    private void status(final String text) {
        ui.post(() -> { if (onOwnPage)
            web.evaluateJavascript("onStatus(" + JSONObject.quote(text) + ")", null); });
    }

    /** Reconecta ao computador salvo, procurando-o na rede se o endereço mudou. */
    private void reconnect(String saved, int token) {
        JSONObject f = probe(saved, 2000, 2500);        // mesmo host do último sucesso
        String url = saved, id = prefs.getString(KEY_ID, null), nome = prefs.getString(KEY_NAME, null);
        if (f != null && id != null && !id.equals(f.optString("id", id))) f = null; // device novo no host antigo
        if (f == null) {
            status("Procurando o seu computador na rede…");
            JSONArray found = scanNetwork();
            // Endereço dinâmico: acha o computador pelo id ou, sem id, pelo nome.
            for (int i = 0; i < found.length() && f == null; i++) {
                JSONObject d = found.optJSONObject(i);
                if (d != null && id != null && id.equals(d.optString("id"))) f = d;
            }
            for (int i = 0; i < found.length() && f == null && id == null; i++) {
                JSONObject d = found.optJSONObject(i);
                if (d != null && nome != null && nome.equals(d.optString("name"))) f = d;
            }
            if (f == null && id == null && nome == null && found.length() == 1)
                f = found.optJSONObject(0);              // 1.º uso: única Dravolix na rede
            if (f != null) url = f.optString("url");
        }
        if (token != connectToken) return;
        if (f == null) {
            ui.post(() -> showError("Não encontrei o seu computador. Veja se ele está ligado, com a "
                    + "Dravolix aberta e o servidor publicado na rede, e se o celular está no mesmo "
                    + "Wi-Fi. Você também pode escolher outro jeito de conectar abaixo."));
            return;
        }
        final String urlFinal = url; final JSONObject fFinal = f;
        ui.post(() -> {
            if (token != connectToken) return;
            if (!urlFinal.equals(saved)) moveSession(urlFinal);   // mudou de rede/IP
            rememberPc(urlFinal, fFinal);
            web.loadUrl(urlFinal + "/");
        });
    }

    private void rememberPc(String url, JSONObject discovery) {
        SharedPreferences.Editor e = prefs.edit().putString(KEY_SERVER, url);
        if (discovery != null) {
            if (discovery.optString("id").length() > 0) e.putString(KEY_ID, discovery.optString("id"));
            String nome = discovery.optString("nome", discovery.optString("name", ""));
            if (nome.length() > 0) e.putString(KEY_NAME, nome);
        }
        e.apply();
    }

    /** Leva a sessão salva para o novo endereço do computador. */
    private void moveSession(String novoUrl) {
        String token = prefs.getString(KEY_COOKIE, null);
        if (token == null) return;
        CookieManager cm = CookieManager.getInstance();
        cm.setCookie(novoUrl, COOKIE + "=" + token + "; Max-Age=15552000; Path=/; HttpOnly");
        cm.flush();
    }

    /**
     * Copia o cookie dravolix_session do servidor salvo para prefs, para que
     * a sessão possa ser levada a um novo endereço; se o id do computador
     * ainda não é conhecido, busca-o em segundo plano.
     */
    private void saveSession(String url) {
        String saved = prefs.getString(KEY_SERVER, null);
        // Nunca salva um cookie capturado em host que não é o conhecido.
        if (saved == null || url == null || !url.startsWith(saved)) return;
        String cookies = CookieManager.getInstance().getCookie(saved);
        java.util.regex.Matcher m = cookies == null ? null
                : java.util.regex.Pattern.compile(COOKIE + "=([^;]+)").matcher(cookies);
        if (m != null && m.find()) prefs.edit().putString(KEY_COOKIE, m.group(1)).apply();
        if (prefs.getString(KEY_ID, null) == null)
            new Thread(() -> {
                JSONObject d = probe(saved, 2000, 2500);
                if (d != null) ui.post(() -> rememberPc(saved, d));
            }).start();
    }

    /**
     * Abre a URL dada e guarda esquema://host:porta como servidor; trocar de
     * servidor esquece id, nome e sessão do anterior.
     */
    private void openServer(String typed) {
        Uri u = Uri.parse(typed.trim());
        if (u.getHost() == null) return;          // entrada inválida: fica na tela
        String base = u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        connectToken++;                            // cancela conexões em curso
        prefs.edit().remove(KEY_MODE).apply();     // saindo do modo assistente
        if (!base.equals(prefs.getString(KEY_SERVER, "")))
            prefs.edit().remove(KEY_ID).remove(KEY_NAME).remove(KEY_COOKIE).apply();
        prefs.edit().putString(KEY_SERVER, base).apply();
        web.loadUrl(typed.trim());
    }

    private void showError(String msg) {
        try { web.loadUrl(SETUP + "?erro=" +
                java.net.URLEncoder.encode(msg, "UTF-8")); }
        catch (Exception e) { web.loadUrl(SETUP); }
    }

    /**
     * O servidor pediu /entrar sem convite: vai para a tela de conexão com o
     * endereço do computador.
     */
    private void needInvite(String base) {
        try { web.loadUrl(SETUP + "?pc=" +
                java.net.URLEncoder.encode(base, "UTF-8")); }
        catch (Exception e) { web.loadUrl(SETUP); }
    }

    // ─────────────────────── Scan da rede local ───────────────────────

    /**
     * Hosts das sub-redes privadas IPv4 das interfaces ativas (sem dados
     * móveis, túneis e interfaces fictícias), mais os da rede Wi-Fi.
     */
    private List<String> subnetHosts() {
        java.util.LinkedHashSet<String> ips = new java.util.LinkedHashSet<>();
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs.hasMoreElements()) {
                NetworkInterface nic = ifs.nextElement();
                if (!nic.isUp() || nic.isLoopback()) continue;
                String name = nic.getName() == null ? "" : nic.getName();
                if (name.startsWith("rmnet") || name.startsWith("ccmni")
                        || name.startsWith("tun") || name.startsWith("dummy")) continue;
                for (InterfaceAddress ia : nic.getInterfaceAddresses()) {
                    InetAddress a = ia.getAddress();
                    if (!(a instanceof Inet4Address) || !a.isSiteLocalAddress()) continue;
                    // Prefixo limitado entre /24 e /30
                    int prefix = Math.max(24, Math.min(30, ia.getNetworkPrefixLength()));
                    byte[] b = a.getAddress();
                    int ip = ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16)
                            | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
                    int mask = prefix == 0 ? 0 : (-1 << (32 - prefix));
                    int network = ip & mask;
                    int total = 1 << (32 - prefix);
                    // hosts úteis, sem rede e broadcast
                    for (int h = 1; h < total - 1; h++) {
                        int host = network + h;
                        if (host == ip) continue;
                        ips.add(((host >>> 24) & 0xFF) + "." + ((host >>> 16) & 0xFF)
                                + "." + ((host >>> 8) & 0xFF) + "." + (host & 0xFF));
                    }
                }
            }
        } catch (Exception ignored) {}
        // Também todo o /24 do endereço Wi-Fi.
        String p = wifiPrefix();
        if (p != null) for (int i = 1; i < 255; i++) ips.add(p + i);
        return new ArrayList<>(ips);
    }

    private String wifiPrefix() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            if (ip == 0) return null;
            return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                    + ((ip >> 16) & 0xFF) + ".";
        } catch (Exception e) { return null; }
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override
    protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); }

    @Override
    public void onRequestPermissionsResult(int req, String[] p, int[] res) {
        if (req == CAMERA_REQ && pendingCamera != null) {
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
                pendingCamera.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            else pendingCamera.deny();
            pendingCamera = null;
        }
    }

    private static final int CAMERA_REQ = 9;
    private static final int FILE_CHOOSER = 7;

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == FILE_CHOOSER && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            fileCallback = null;
        } else super.onActivityResult(req, res, data);
    }

    // ════════════════════════════════ COMPONENTES ════════════════════════

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
            Uri u = r.getUrl();
            String current = prefs.getString(KEY_SERVER, "");
            String scheme = u.getScheme() == null ? "" : u.getScheme();
            if (scheme.equals("file")) return false;
            // https do próprio host embutido (appassets serve assets/) fica na casca.
            if (scheme.equals("https") && ASSIST_HOST.equals(u.getHost())) return false;
            boolean insideServer = !current.isEmpty() && u.toString().startsWith(current);
            if (scheme.equals("http") || scheme.equals("https")) {
                if (insideServer) return false;      // navegação interna da Dravolix
                // fora do servidor conhecido: links externos vão ao navegador
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true;
            }
            // Outros esquemas (mailto:, tel:, ...) saem para os apps do sistema.
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            WebResourceResponse asset = serveAsset(r);
            return asset != null ? asset : super.shouldInterceptRequest(v, r);
        }

        // Erro de rede na própria página: mostra a tela de conexão com a causa
        @Override
        public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
            if (req.isForMainFrame() && !isOwn(req.getUrl().toString())) {
                loadToken++;   // o erro real substitui o watchdog
                showError("Não consegui falar com o computador (" + req.getUrl().getHost() + "). "
                        + "Veja se ele está ligado, com a Dravolix aberta e o servidor publicado na "
                        + "rede, e se o celular está no mesmo Wi-Fi.");
            }
        }

        @Override
        public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse res) {
            if (!req.isForMainFrame()) return;
            int code = res.getStatusCode();
            if (code == 403 || code == 401) {
                showError("O computador recusou a conexão. Na Dravolix do computador, abra "
                        + "Configurações → Membros e ligue \"Servidor publicado na rede\"; "
                        + "depois use \"Adicionar celular\" e entre com o convite.");
            } else if (code >= 500) {
                showError("A Dravolix do computador respondeu com erro (" + code + "). Tente de novo em instantes.");
            }
        }

        @Override
        public void onPageStarted(WebView v, String url, Bitmap fav) {
            onOwnPage = isOwn(url);
            // Saiu das páginas próprias: cancela a geração em curso
            if (!onOwnPage && llmBusy) Llm.cancel();
            // Watchdog: se a página do servidor ainda carrega após 15s,
            // desiste e mostra o erro.
            if (url != null && !onOwnPage && url.startsWith("http")) {
                final int token = ++loadToken;
                ui.postDelayed(() -> {
                    if (token == loadToken && web.getProgress() < 100) {
                        web.stopLoading();
                        showError("O computador demorou demais para responder. "
                                + "Veja se ele está ligado e no mesmo Wi-Fi.");
                    }
                }, 15000);
            }
            // /entrar sem convite (?c=) na URL: o celular precisa de um convite.
            if (url != null && !onOwnPage) {
                Uri u = Uri.parse(url);
                if ("/entrar".equals(u.getPath()) && u.getQueryParameter("c") == null
                        && u.getHost() != null) {
                    v.stopLoading();
                    loadToken++;                       // desarma o watchdog
                    prefs.edit().remove(KEY_COOKIE).apply();
                    String base = u.getScheme() + "://" + u.getHost()
                            + (u.getPort() > 0 ? ":" + u.getPort() : "");
                    ui.post(() -> needInvite(base));   // fora do callback atual
                    return;
                }
            }
            super.onPageStarted(v, url, fav);
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            if (isOwn(url)) {
                v.clearHistory();   // botão voltar não sai da casca
            } else {
                loadToken++;                          // página de verdade: watchdog satisfeito
                saveSession(url);
                CookieManager.getInstance().flush();   // persiste o cookie HttpOnly no disco
            }
            super.onPageFinished(v, url);
        }
    }

    private class Chrome extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage m) {
            // Diagnóstico do assistente vai para o logcat.
            String source = m.sourceId() == null ? "" : m.sourceId();
            if (source.contains(ASSIST_HOST)) Log.i("DravolixWeb", m.message());
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest req) {
            if (onOwnPage) {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    ui.post(() -> req.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}));
                } else {
                    pendingCamera = req;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQ);
                }
            } else req.deny();
        }

        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            try {
                Intent i = p.createIntent();
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                startActivityForResult(Intent.createChooser(i, "Anexar"), FILE_CHOOSER);
                return true;
            } catch (Exception e) { fileCallback = null; return false; }
        }
    }

    /** Ponte JS "Dravolix"; só responde enquanto uma página própria está na tela. */
    private class Bridge {
        @JavascriptInterface
        public void open(String url) {
            if (!onOwnPage) return;
            ui.post(() -> openServer(url));
        }

        /** Passa a abrir o assistente embutido. */
        @JavascriptInterface
        public void assistente() {
            if (!onOwnPage) return;
            connectToken++;
            prefs.edit().putString(KEY_MODE, "assistente").apply();
            ui.post(() -> web.loadUrl(ASSIST));
        }

        // ═══════ ASSISTENTE EMBUTIDO ═══════

        /** Estado em JSON: suporte, RAM do aparelho, modelos baixados e carregado. */
        @JavascriptInterface
        public String llmEstado() {
            if (!onOwnPage) return "{}";
            try {
                boolean init = Llm.init();
                android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
                ((android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mi);
                JSONArray mods = new JSONArray();
                for (Llm.Modelo t : new Llm.Modelo[]{Llm.LEVE, Llm.MELHOR})
                    mods.put(new JSONObject().put("id", t.id).put("nome", t.nome)
                            .put("bytes", t.bytes).put("baixado", Llm.downloaded(MainActivity.this, t)));
                return new JSONObject()
                        .put("suportado", init)
                        .put("erro", init ? "" : Llm.erroBiblioteca())
                        .put("carregado", init && Llm.loaded() ? Llm.carregadoId() : "")
                        .put("baixando", dlRunning)
                        .put("ramMb", mi.totalMem / 1048576L)
                        .put("modelos", mods).toString();
            } catch (Exception e) { return "{}"; }
        }

        /** Baixa em fundo com progresso via onLlmProgresso(feito,total). */
        @JavascriptInterface
        public void llmBaixar(String modelId) {
            if (!onOwnPage || dlRunning) return;
            final Llm.Modelo tier = Llm.por(modelId);
            dlRunning = true;
            dlCancel.set(false);
            new Thread(() -> {
                String msg = Llm.download(MainActivity.this, tier,
                        (bytes, total) -> js("onLlmProgresso(" + bytes + "," + total + ")"), dlCancel);
                dlRunning = false;
                js("onLlmBaixado(" + JSONObject.quote(tier.id) + "," + JSONObject.quote(msg) + ")");
            }).start();
        }

        @JavascriptInterface
        public void llmCancelarBaixar() { if (onOwnPage) dlCancel.set(true); }


        /** Abre o modelo em fundo e faz um aquecimento; resultado via onLlmCarregado. */
        @JavascriptInterface
        public void llmCarregar(String modelId, String sysPrompt) {
            if (!onOwnPage || llmBusy) return;
            llmBusy = true;
            final Llm.Modelo tier = Llm.por(modelId);
            new Thread(() -> {
                String msg;
                try {
                    msg = Llm.init() ? Llm.abrir(MainActivity.this, tier) : Llm.erroBiblioteca();
                    // Aquecimento: gera 1 token e descarta a saída.
                    if (msg.isEmpty()) {
                        Llm.generate(Llm.chatml(new JSONArray()
                                        .put(new JSONObject().put("role", "system").put("content", sysPrompt))
                                        .put(new JSONObject().put("role", "user").put("content", "Oi")))
                                .getBytes("UTF-8"), 1, 0.1f, t -> false);
                    }
                } catch (Throwable t) { msg = "O assistente não conseguiu iniciar neste celular."; }
                llmBusy = false;
                js("onLlmCarregado(" + JSONObject.quote(msg) + ")");
            }).start();
        }

        /** Conversa em fundo: tokens via onLlmToken(t); fim via onLlmFim. */
        @JavascriptInterface
        public void llmConversar(String mensagensJson, int maxTokens) {
            if (!onOwnPage || llmBusy) return;
            llmBusy = true;
            new Thread(() -> {
                int r = -1;
                try {
                    String prompt = Llm.chatml(new JSONArray(mensagensJson));
                    r = Llm.generate(prompt.getBytes("UTF-8"), maxTokens, 0.3f,
                            t -> { js("onLlmToken(" + JSONObject.quote(t) + ")"); return true; });
                } catch (Throwable t) { /* r mantém -1 */ }
                llmBusy = false;
                js("onLlmFim(" + r + "," + JSONObject.quote(Llm.stats()) + ")");
            }).start();
        }

        @JavascriptInterface
        public void llmParar() { if (onOwnPage && llmBusy) Llm.cancel(); }

        @JavascriptInterface
        public void llmApagar(String modelId) {
            if (!onOwnPage) return;
            final Llm.Modelo tier = Llm.por(modelId);
            new Thread(() -> {
                Llm.deleteModel(MainActivity.this, tier);
                js("onLlmApagado(" + JSONObject.quote(tier.id) + ")");
            }).start();
        }

        /** Cancela conexões em curso e reconecta ao computador salvo, se houver. */
        @JavascriptInterface
        public void conectar() {
            if (!onOwnPage) return;
            connectToken++;
            ui.post(() -> {
                if (prefs.getString(KEY_SERVER, null) != null) openHome();
                else web.loadUrl(SETUP);
            });
        }

        @JavascriptInterface
        public void cancelar() { if (onOwnPage) connectToken++; }

        /** "Trocar de computador": esquece endereço, id, nome e sessão. */
        @JavascriptInterface
        public void esquecer() {
            if (!onOwnPage) return;
            connectToken++;
            prefs.edit().remove(KEY_SERVER).remove(KEY_ID).remove(KEY_NAME).remove(KEY_COOKIE).apply();
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }

        @JavascriptInterface
        public void retry() {
            if (!onOwnPage) return; ui.post(MainActivity.this::openHome);
        }

        @JavascriptInterface
        public void scan() {
            if (!onOwnPage) return;
            new Thread(() -> {
                JSONArray found = scanNetwork();
                js("onScan(" + found + ")");
            }).start();
        }
    }

    /** Varre a sub-rede atrás de Cianoras nas portas conhecidas. */
    private JSONArray scanNetwork() {
        JSONArray out = new JSONArray();
        List<String> hosts = subnetHosts();
        List<JSONObject> found = Collections.synchronizedList(new ArrayList<>());
        Set<String> seen = Collections.synchronizedSet(new HashSet<>());
        ExecutorService pool = Executors.newFixedThreadPool(128);
        for (int port : PORTS)
            for (String ip : hosts)
                pool.submit(() -> {
                    if (seen.contains(ip)) return;
                    JSONObject d = probe("http://" + ip + ":" + port);
                    if (d != null && seen.add(ip)) found.add(d);
                });
        pool.shutdown();
        try { pool.awaitTermination(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        pool.shutdownNow();   // interrompe os pedidos ainda em curso
        synchronized (found) { for (JSONObject d : found) out.put(d); }
        return out;
    }

    /** Pergunta a /api/descobrir se há uma Dravolix no endereço; devolve url, nome e id. */
    private static JSONObject probe(String base) { return probe(base, 700, 2000); }

    private static JSONObject probe(String base, int connectMs, int readMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base + "/api/descobrir").openConnection();
            conn.setConnectTimeout(connectMs);
            conn.setReadTimeout(readMs);
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[2048];
            int n = 0, r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
            if (n <= 0) return null;
            JSONObject j = new JSONObject(new String(buf, 0, n, "UTF-8"));
            if (!"Dravolix".equals(j.optString("app"))) return null;
            return new JSONObject().put("url", base)
                    .put("name", j.optString("nome", "Dravolix"))
                    .put("id", j.optString("id", ""));
        } catch (Exception e) { return null; }
        finally { if (conn != null) conn.disconnect(); }
    }
}
