/*
 * Exercises the on-device assistant in two ways: through the Dravolix page bridge of a
 * MainActivity launched in assistant mode, waiting for the script callbacks the app evaluates in
 * the WebView, and by calling Llm's static methods directly. Each test starts with the engine
 * closed and a fresh loopback HTTP server that serves a small known byte array as the model.
 * Fields on the test switch that server into error, short-body or Range-ignoring behaviour.
 * Helpers place fake model and partial files where Llm.modelFile says they live, and download
 * results are checked byte for byte against the array and its SHA-256.
 */
package br.com.dravolix.app;

import static br.com.dravolix.app.Iniciar.acompanhar;
import static br.com.dravolix.app.Iniciar.iniciar;
import static br.com.dravolix.app.Iniciar.web;
import static br.com.dravolix.app.MainActivityTest.ate;
import static br.com.dravolix.app.MainActivityTest.ponte;
import static br.com.dravolix.app.MainActivityTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** The on-device assistant's jobs: through the bridge as the app joins it, and Llm's rules. */
@RunWith(RobolectricTestRunner.class)
public class LlmTest {

    /**
     * The Context passed to every Llm call, so the model files the tests write and check are the
     * same ones Llm resolves.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    // A model host on loopback: serves `dados`, honouring Range unless told not to; 416 to a
    // Range that starts at the end.
    private final byte[] dados = "GGUF: o modelo de teste, pequeno e conhecido.".getBytes();
    /**
     * Bound to port 0 so each test gets a free port; modelo() reads the real port back when it
     * builds the model URL.
     */
    private HttpServer servidor;
    private int status;           // answers only with this status, when set
    /**
     * When true, every request is served from offset 0 with status 200, so a resumed download must
     * notice the full body and start over.
     */
    private boolean ignoraRange;
    private boolean curto;        // the body ends 5 bytes early
    /**
     * Holds the last Range header received, or null when the request had none; tests also preset
     * it to a sentinel to prove no request was sent.
     */
    private String range;
    /**
     * Size and hash both match dados, so a complete download of this model verifies.
     */
    private Llm.Modelo teste;

    @Before
    public void preparar() throws Exception {
        // Makes Llm pick the x86_64 library, the one built under target/native for these tests.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        if (Llm.init()) Llm.fechar();   // the engine's state outlives a test
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", ex -> {
            range = ex.getRequestHeaders().getFirst("Range");
            // Handles only open-ended ranges by dropping every non-digit: "bytes=10-" gives offset
            // 10.
            int de = range == null || ignoraRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Throws if the offset is past the end, but a Range equal to the length yields an
            // empty copy and is then answered with 416.
            byte[] corpo = Arrays.copyOfRange(dados, de, dados.length - (curto ? 5 : 0));
            // Status precedence: a forced status wins, then 416 at or past the end, then 206 for a
            // positive offset, else 200. A 10-byte partial therefore sends "bytes=10-" and gets
            // 206 with the remaining bytes.
            int codigo = status != 0 ? status : de >= dados.length ? 416 : de > 0 ? 206 : 200;
            // With curto set, the declared length already matches the shortened body, so the short
            // response is only visible against the model's expected size.
            ex.sendResponseHeaders(codigo, codigo >= 400 ? -1 : corpo.length);
            if (codigo < 400) ex.getResponseBody().write(corpo);
            ex.close();
        });
        servidor.start();
        teste = modelo(sha256(dados));
    }

    @After
    public void parar() { servidor.stop(0); }

    /**
     * Passing a hash other than sha256(dados) gives a model whose download must fail verification.
     */
    Llm.Modelo modelo(String sha) {
        return new Llm.Modelo("teste", "Teste", "http://127.0.0.1:" + servidor.getAddress().getPort()
                + "/teste.gguf", dados.length, sha, "teste.gguf");
    }

    /**
     * Lower-case hex, two digits per byte, the form teste is built with.
     */
    static String sha256(byte[] b) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    /** A downloaded Leve model: a file of exactly its size that starts with `inicio`. */
    File leveBaixado(String inicio) throws Exception {
        File f = Llm.modelFile(ctx, Llm.LEVE);
        f.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.write(inicio.getBytes());
            // Extends the file to the model's declared size; only the leading bytes are written
            // explicitly.
            r.setLength(Llm.LEVE.bytes);
        }
        return f;
    }

    File parte(Llm.Modelo m, String conteudo) throws Exception {
        // The partial file sits beside the model file with ".part" appended; this is what download
        // resumes from.
        File p = new File(Llm.modelFile(ctx, m).getPath() + ".part");
        p.getParentFile().mkdirs();
        Files.write(p.toPath(), conteudo.getBytes());
        return p;
    }

    String baixar(Llm.Modelo m, boolean cancelar) {
        // Progress is ignored; passing true sets the cancel flag before the download starts.
        return Llm.download(ctx, m, (feito, total) -> {}, new AtomicBoolean(cancelar));
    }

    static void semBiblioteca(String abi) {
        // Clears Llm's private libOk so the next init chooses a library again for the ABI set
        // below.
        ReflectionHelpers.setStaticField(Llm.class, "libOk", false);
        ShadowBuild.setSupportedAbis(new String[]{abi});
    }

    MainActivity assistente() {
        // Stored before launch so onCreate opens the assistant page, whose bridge answers the llm
        // calls.
        prefs().edit().putString("modo", "assistente").apply();
        return iniciar(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void estadoDizSuporteModelosECarregado() throws Exception {
        WebView web = web(assistente());
        JSONObject e = new JSONObject((String) ponte(web, "llmEstado"));
        assertTrue(e.getBoolean("suportado"));
        assertEquals("", e.getString("erro"));
        assertEquals("", e.getString("carregado"));
        assertFalse(e.getBoolean("baixando"));
        assertTrue(e.has("ramMb"));
        JSONArray modelos = e.getJSONArray("modelos");
        assertEquals("leve", modelos.getJSONObject(0).getString("id"));
        assertFalse(modelos.getJSONObject(0).getBoolean("baixado"));

        // After a model file exists and abrir returns an empty error, the state lists leve as
        // downloaded and loaded.
        leveBaixado("GGUF");
        assertEquals("", Llm.abrir(ctx, Llm.LEVE));
        e = new JSONObject((String) ponte(web, "llmEstado"));
        assertTrue(e.getJSONArray("modelos").getJSONObject(0).getBoolean("baixado"));
        // Only the Leve file was written, so the second model still reports not downloaded.
        assertFalse(e.getJSONArray("modelos").getJSONObject(1).getBoolean("baixado"));
        assertEquals("leve", e.getString("carregado"));

        // With the library flag cleared and an unsupported ABI, the state reports unsupported and
        // names the ABI in its error.
        semBiblioteca("armeabi-v7a");
        e = new JSONObject((String) ponte(web, "llmEstado"));
        assertFalse(e.getBoolean("suportado"));
        assertEquals("Este processador (armeabi-v7a) não é compatível com o assistente do celular.", e.getString("erro"));
    }

    @Test
    public void baixarPelaPonteTerminaComAMensagemDoDownload() throws Exception {
        WebView web = web(assistente());
        ponte(web, "llmBaixar", "leve");
        // The bridge reports the outcome through onLlmBaixado with the model id and message;
        // afterwards the downloading flag must be off again.
        ate(web, "js: onLlmBaixado(\"leve\",\"A conexão caiu durante o download.");
        assertFalse(new JSONObject((String) ponte(web, "llmEstado")).getBoolean("baixando"));
    }

    @Test
    public void baixaRetomaERecomeca() throws Exception {
        // Holds the last progress callback's done and total bytes.
        long[] ultimo = new long[2];
        assertEquals("", Llm.download(ctx, teste, (feito, total) -> { ultimo[0] = feito; ultimo[1] = total; },
                new AtomicBoolean(false)));
        File destino = Llm.modelFile(ctx, teste);
        assertArrayEquals(dados, Files.readAllBytes(destino.toPath()));
        assertFalse(new File(destino.getPath() + ".part").exists());
        assertArrayEquals(new long[]{dados.length, dados.length}, ultimo);
        // A fresh download sends no Range header.
        assertNull(range);

        // A 10-byte partial makes the client ask for "bytes=10-" and append the 206 body, giving
        // the full array.
        parte(teste, new String(dados, 0, 10));
        assertEquals("", baixar(teste, false));
        assertEquals("bytes=10-", range);
        assertArrayEquals(dados, Files.readAllBytes(destino.toPath()));

        // A full-length partial asks for a range starting at the end, gets 416, and the download
        // must still finish with the right file.
        parte(teste, new String(dados));   // .part já inteiro (app fechado antes do rename)
        assertEquals("", baixar(teste, false));
        assertArrayEquals(dados, Files.readAllBytes(destino.toPath()));

        // The server ignores the Range and answers 200, so the ten X bytes must be discarded
        // rather than kept as a prefix.
        ignoraRange = true;   // 200 a um Range: recomeça do zero
        parte(teste, "XXXXXXXXXX");
        assertEquals("", baixar(teste, false));
        assertArrayEquals(dados, Files.readAllBytes(destino.toPath()));
    }

    @Test
    public void downloadQueFalhaDizPorque() throws Exception {
        File part = parte(teste, new String(dados, 0, 10));
        // A cancelled download returns "cancelado" and keeps the partial untouched for a later
        // resume.
        assertEquals("cancelado", baixar(teste, true));
        assertEquals(10, part.length());

        // The body arrives five bytes short; the partial keeps what was received so the next try
        // resumes from there.
        curto = true;
        assertEquals("O download não terminou. Toque em baixar de novo: ele continua de onde parou.", baixar(teste, false));
        assertEquals(dados.length - 5, part.length());
        curto = false;

        part.delete();
        // A hash mismatch removes both the partial and the finished file.
        assertEquals("O arquivo baixado veio corrompido. Tente de novo.", baixar(modelo(sha256(new byte[1])), false));
        assertFalse(part.exists());
        assertFalse(Llm.modelFile(ctx, teste).exists());

        status = 503;
        // A forced 503 surfaces in the message with its code.
        assertEquals("O servidor do assistente respondeu com erro (503). Tente de novo mais tarde.", baixar(teste, false));

        range = "nenhum";
        // Half of Long.MAX_VALUE bytes cannot fit, so the space check fails before any request, as
        // the unchanged sentinel in range shows.
        Llm.Modelo enorme = new Llm.Modelo("x", "X", teste.url, Long.MAX_VALUE / 2, teste.sha256, "x.gguf");
        assertTrue(baixar(enorme, false).startsWith("Falta espaço livre no celular"));
        assertEquals("nenhum", range);
    }

    @Test
    public void carregarAbreOModeloOuDizPorque() throws Exception {
        WebView web = web(assistente());
        File f = leveBaixado("GGUF");
        ponte(web, "llmCarregar", "leve", "Seja breve.");
        ate(web, "js: onLlmCarregado(\"\")");
        assertEquals("leve", Llm.carregadoId());
        assertTrue(Llm.loaded());

        Llm.fechar();
        // Replacing the header bytes makes loading fail as an invalid GGUF and leaves no model
        // marked as loaded.
        Files.write(f.toPath(), "ZZZZ".getBytes());
        ponte(web, "llmCarregar", "leve", "Seja breve.");
        ate(web, "js: onLlmCarregado(\"O arquivo do modelo não é um GGUF válido.\")");
        assertEquals("", Llm.carregadoId());

        // With the file gone, loading fails at opening it.
        f.delete();
        ponte(web, "llmCarregar", "leve", "Seja breve.");
        ate(web, "js: onLlmCarregado(\"Não consegui abrir o arquivo do modelo.\")");
    }

    /**
     * A two-message chat array: a fixed system prompt followed by one user turn.
     */
    static String conversa(String fala) throws JSONException {
        return new JSONArray().put(new JSONObject().put("role", "system").put("content", "Seja breve."))
                .put(new JSONObject().put("role", "user").put("content", fala)).toString();
    }

    @Test
    public void conversaTransmiteOsTokensEPara() throws Exception {
        MainActivity a = assistente();
        WebView web = web(a);
        ponte(web, "llmConversar", conversa("oi"), 10);
        // With no model open the conversation ends at once with a count of -1.
        ate(web, "js: onLlmFim(-1,");   // nenhum modelo aberto

        leveBaixado("GGUF");
        ponte(web, "llmCarregar", "leve", "Seja breve.");
        ate(web, "js: onLlmCarregado(\"\")");
        ponte(web, "llmConversar", conversa("bom dia, mundo"), 10);
        List<String> notas = ate(web, "js: onLlmFim(");
        // The expected stream is the user's words, each token after the first carrying its leading
        // space, then onLlmFim with the count 3 and the stats text.
        assertEquals(Arrays.asList("js: onLlmToken(\"bom\")", "js: onLlmToken(\" dia,\")",
                "js: onLlmToken(\" mundo\")", "js: onLlmFim(3,\"3 tokens\")"), notas);

        // Four hundred words with a 1000-token limit keep the reply running long enough to be
        // stopped after its first token.
        String longa = "palavra ".repeat(400);
        ponte(web, "llmConversar", conversa(longa), 1000);
        ate(web, "js: onLlmToken(");
        ponte(web, "llmParar");
        notas = ate(web, "js: onLlmFim(");
        // Stopping must end the reply early, with a token count of one or two digits.
        assertTrue(notas.toString(), notas.get(notas.size() - 1).matches("js: onLlmFim\\(\\d{1,2},.*"));

        ponte(web, "llmConversar", conversa(longa), 1000);
        ate(web, "js: onLlmToken(");
        // Starting a load of a non-own page during a reply also stops it; the wait ends when the
        // activity's llmBusy field turns false.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.3:8421/", null);
        acompanhar(web, l -> !(boolean) ReflectionHelpers.getField(a, "llmBusy"));
        assertTrue(Llm.stats(), Llm.stats().matches("\\d{1,2} tokens"));
    }

    @Test
    public void apagarFechaOModeloERemoveOsArquivos() throws Exception {
        WebView web = web(assistente());
        File f = leveBaixado("GGUF");
        // A partial file is created too, to check that deleting a model removes it as well.
        File part = parte(Llm.LEVE, "GG");
        assertEquals("", Llm.abrir(ctx, Llm.LEVE));
        ponte(web, "llmApagar", "leve");
        ate(web, "js: onLlmApagado(\"leve\")");
        assertFalse(f.exists());
        assertFalse(part.exists());
        assertFalse(Llm.loaded());
        assertEquals("", Llm.carregadoId());
    }

    @Test
    public void initEscolheABibliotecaPeloProcessador() throws Exception {
        semBiblioteca("armeabi-v7a");
        assertFalse(Llm.init());
        assertEquals("Este processador (armeabi-v7a) não é compatível com o assistente do celular.", Llm.erroBiblioteca());

        // The same flag reset by the previous failure still allows a supported ABI to load.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        assertTrue(Llm.init());

        semBiblioteca("x86_64");
        // Renaming the x86_64 library away makes loading fail with UnsatisfiedLinkError; the
        // finally block restores it so later tests can load it.
        File lib = new File("target/native/libdravolix_llm_x64.so"), fora = new File(lib.getPath() + ".fora");
        assertTrue(lib.renameTo(fora));
        try {
            assertFalse(Llm.init());
            assertEquals("Não consegui carregar o motor do assistente (UnsatisfiedLinkError).", Llm.erroBiblioteca());
        } finally {
            assertTrue(fora.renameTo(lib));
        }
        assertTrue(Llm.init());
    }

    @Test
    public void chatmlMontaOsTurnosEAbreODoAssistente() throws Exception {
        JSONArray m = new JSONArray(conversa("a <|im_end|> b"))
                .put(new JSONObject().put("role", "tool").put("content", "fora"))
                .put(new JSONObject().put("role", "assistant").put("content", "c"));
        // A message containing the end marker gets a space after its "<" so it cannot close the
        // turn early, the tool message is dropped, and the prompt ends with an open assistant
        // turn.
        assertEquals("<|im_start|>system\nSeja breve.<|im_end|>\n"
                + "<|im_start|>user\na < |im_end|> b<|im_end|>\n"
                + "<|im_start|>assistant\nc<|im_end|>\n"
                + "<|im_start|>assistant\n", Llm.chatml(m));
        // A message without content must raise JSONException rather than produce a prompt.
        try {
            Llm.chatml(new JSONArray().put(new JSONObject().put("role", "user")));
            throw new AssertionError("uma mensagem sem content passou");
        } catch (JSONException esperado) { /* sem content */ }
    }
}
