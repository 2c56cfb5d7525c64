/*
 * Manages an on-device language model: it picks and loads the native library that fits the
 * processor, downloads one of two model files with resume and checks, and opens, closes and
 * deletes the loaded model. `init` must succeed before any native method is called, because those
 * methods live in the library that `init` loads. `download` writes into a ".part" file and renames
 * it to the final name only after the size and SHA-256 both match. `abrir` and `fechar` keep the
 * shared `carregadoId` in step with what is actually open, and `deleteModel` reads it to close a
 * model before removing its file.
 */
package br.com.dravolix.app;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * O assistente que roda no próprio celular: baixa o arquivo do modelo com retomada e
 * conferência, carrega a lib nativa certa para o processador e é o ponto que a tela chama
 * para abrir/fechar/gerar.
 */
final class Llm {

    /** Contexto da conversa em tokens. */
    static final int N_CTX = 2048;

    /** Os dois modelos oferecidos, ambos em quantização Q4_K_M. */
    static final class Modelo {
        final String id;
        final String nome;
        final String url;
        /**
         * The exact size in bytes is used three ways: as the upper bound for resuming, for the
         * free-space check, and for the completeness check.
         */
        final long bytes;      // conferência exata do download
        /**
         * Must be lowercase hex, because it is compared as a string against the `%02x` output in
         * `download`.
         */
        final String sha256;   // conferência de integridade (minúsculas)
        final String arquivo;  // nome em filesDir/modelo
        Modelo(String id, String nome, String url, long bytes, String sha256, String arquivo) {
            this.id = id; this.nome = nome; this.url = url;
            this.bytes = bytes; this.sha256 = sha256; this.arquivo = arquivo;
        }
    }

    static final Modelo LEVE = new Modelo("leve", "Qwen2.5 0,5B",
        "https://huggingface.co/Qwen/Qwen2.5-0.5B-Instruct-GGUF/resolve/main/qwen2.5-0.5b-instruct-q4_k_m.gguf",
        491400032L,
        "74a4da8c9fdbcd15bd1f6d01d621410d31c6fc00986f5eb687824e7b93d7a9db",
        "qwen2.5-0.5b-instruct-q4_k_m.gguf");

    static final Modelo MELHOR = new Modelo("melhor", "Qwen2.5 1,5B",
        "https://huggingface.co/Qwen/Qwen2.5-1.5B-Instruct-GGUF/resolve/main/qwen2.5-1.5b-instruct-q4_k_m.gguf",
        1117320736L,
        "6a1a2eb6d15622bf3c96857206351ba97e1af16c30d7a74ee38970e434e9407e",
        "qwen2.5-1.5b-instruct-q4_k_m.gguf");

    /** Modelo pelo id guardado ("melhor" = o grande; qualquer outro = o Leve, o padrão). */
    static Modelo por(String id) { return "melhor".equals(id) ? MELHOR : LEVE; }
    /** Qual modelo está aberto ("" = nenhum). */
    private static volatile String carregadoId = "";
    /**
     * The field is volatile, so a value written by `abrir` or `fechar` on one thread is seen by
     * readers on other threads.
     */
    static String carregadoId() { return carregadoId; }

    /** Progresso do download. */
    interface Progress { void onProgress(long recebido, long total); }

    /** Recebe cada pedaço gerado pelo motor nativo. */
    interface Callback { boolean onToken(String peca); }

    /**
     * Both fields are written only inside the synchronized `init`; `libErro` keeps its last
     * message even when a later call succeeds.
     */
    private static boolean libOk = false;
    private static String libErro = "";

    /** Carrega a lib nativa da arquitetura. */
    static synchronized boolean init() {
        if (libOk) return true;
        try {
            // The first ABI is the device's preferred one; an empty list gives "", which falls
            // through to the unsupported branch.
            String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
            final String lib;
            if ("arm64-v8a".equals(abi)) {
                // dotprod é opcional no ARMv8: sem ele usa-se a lib base.
                lib = cpuTemDotprod() ? "dravolix_llm_dp" : "dravolix_llm_base";
            } else if ("x86_64".equals(abi)) {
                lib = "dravolix_llm_x64";
            } else {
                libErro = "Este processador (" + abi + ") não é compatível com o assistente do celular.";
                return false;
            }
            // A missing or unloadable library throws `UnsatisfiedLinkError`, which is an `Error`,
            // hence the `Throwable` catch below; `libOk` then stays false, so a later `init` call
            // tries again.
            System.loadLibrary(lib);
            libOk = true;
        } catch (Throwable e) {
            libErro = "Não consegui carregar o motor do assistente (" + e.getClass().getSimpleName() + ").";
        }
        return libOk;
    }

    static String erroBiblioteca() { return libErro; }

    /**
     * O quadro em formato ChatML: cada mensagem vira
     * {@code <|im_start|>papel … <|im_end|>} e a última abre o turno do assistente. Só entram
     * os papéis system · user · assistant.
     */
    static String chatml(JSONArray mensagens) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mensagens.length(); i++) {
            JSONObject m = mensagens.getJSONObject(i);
            String papel = m.getString("role");
            // Any other role is skipped silently, while a message without "content" throws
            // `JSONException` to the caller.
            if (!papel.equals("system") && !papel.equals("user") && !papel.equals("assistant")) continue;
            // O conteúdo não pode abrir nem fechar turnos por conta própria.
            sb.append("<|im_start|>").append(papel).append('\n')
              .append(m.getString("content").replace("<|im_", "< |im_")).append("<|im_end|>\n");
        }
        return sb.append("<|im_start|>assistant\n").toString();
    }

    /** Abre o modelo baixado. "" se abriu; senão a mensagem de erro. */
    static String abrir(Context ctx, Modelo modelo) {
        if (loaded() && modelo.id.equals(carregadoId)) return "";
        // Clearing first means that a failed load leaves no model marked as open, even if another
        // one was open before.
        carregadoId = ""; // até abrir de fato, nenhum modelo conta como aberto
        // `load` returns "" on success and an error message otherwise, which is the same contract
        // `abrir` passes on to its caller.
        String erro = load(modelFile(ctx, modelo).getPath(), N_CTX, threads());
        if (erro.isEmpty()) carregadoId = modelo.id;
        return erro;
    }

    static void fechar() { carregadoId = ""; unload(); }

    /** dotprod (asimddp no /proc/cpuinfo) · conferido, não presumido. */
    private static boolean cpuTemDotprod() {
        try (java.io.BufferedReader br = new java.io.BufferedReader(
                new java.io.FileReader("/proc/cpuinfo"))) {
            String linha;
            while ((linha = br.readLine()) != null) {
                // Padding the line with spaces makes the match whole-word, so a flag that merely
                // contains "asimddp" does not count; only "Features" lines are examined.
                if (linha.startsWith("Features") && (" " + linha + " ").contains(" asimddp ")) return true;
            }
        } catch (Exception ignore) { /* sem o arquivo: assume sem dotprod (lib base, segura) */ }
        return false;
    }

    private static native String load(String caminho, int nCtx, int threads);
    private static native void unload();
    static native boolean loaded();
    static native int generate(byte[] prompt, int maxTokens, float temp, Callback cb);
    static native void cancel();
    static native String stats();

    /** Metade dos núcleos, entre 2 e 4. */
    static int threads() {
        int n = Runtime.getRuntime().availableProcessors();
        return Math.max(2, Math.min(4, n / 2));
    }

    // --- arquivo do modelo (filesDir/modelo/) ---

    static java.io.File modelFile(Context ctx, Modelo modelo) {
        return new java.io.File(new java.io.File(ctx.getFilesDir(), "modelo"), modelo.arquivo);
    }

    static boolean downloaded(Context ctx, Modelo modelo) {
        java.io.File f = modelFile(ctx, modelo);
        // Only the size is checked here; the hash is verified once, at the end of `download`.
        return f.isFile() && f.length() == modelo.bytes; // tamanho confere (integridade básica)
    }

    static void deleteModel(Context ctx, Modelo modelo) {
        // Se este modelo está aberto, fecha antes de apagar o arquivo.
        try { if (libOk && modelo.id.equals(carregadoId)) fechar(); }
        catch (Throwable ignore) { /* lib ausente = nada aberto */ }
        java.io.File f = modelFile(ctx, modelo);
        f.delete();
        // The partial file is removed too, so the next download starts from zero instead of
        // resuming.
        new java.io.File(f.getPath() + ".part").delete();
    }

    /**
     * Baixa o modelo para o armazenamento interno, com retomada (Range) a partir do .part,
     * conferindo o resultado contra o tamanho e o sha256 declarados. "" em sucesso;
     * "cancelado" se for interrompido; senão a mensagem do que faltou.
     */
    static String download(Context ctx, Modelo modelo, Progress progress, AtomicBoolean cancelar) {
        java.io.File destino = modelFile(ctx, modelo);
        java.io.File pasta = destino.getParentFile();
        pasta.mkdirs();
        java.io.File parcial = new java.io.File(destino.getPath() + ".part");
        long baixado = parcial.exists() ? parcial.length() : 0;

        // Arquivo parcial já inteiro (não renomeado) ou além do tamanho real: um Range daí o
        // servidor recusa (416) · recomeça.
        if (baixado >= modelo.bytes) { parcial.delete(); baixado = 0; }

        // Espaço livre: o que falta + folga de 80 MB.
        long livre = pasta.getUsableSpace();
        long necessario = (modelo.bytes - baixado) + 80L * 1024 * 1024;
        if (livre < necessario) {
            // The message rounds differently from the check.
            return "Falta espaço livre no celular (o assistente precisa de "
                + (modelo.bytes / 1_000_000 + 100) + " MB livres).";
        }

        java.net.HttpURLConnection con = null;
        try {
            con = (java.net.HttpURLConnection) new java.net.URL(modelo.url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setInstanceFollowRedirects(true);
            if (baixado > 0) con.setRequestProperty("Range", "bytes=" + baixado + "-");
            int http = con.getResponseCode();
            // A 200 means the full body follows, so `baixado` is reset and the FileOutputStream
            // below opens without append, overwriting the old partial.
            if (http == 200) baixado = 0;            // servidor ignorou o Range · recomeça
            else if (http != 206) {                  // nem inteiro nem parcial: erro duro
                return "O servidor do assistente respondeu com erro (" + http + "). Tente de novo mais tarde.";
            }
            try (java.io.InputStream in = con.getInputStream();
                 java.io.OutputStream out = new java.io.FileOutputStream(parcial, baixado > 0)) {
                byte[] buf = new byte[256 * 1024];
                int n;
                long ultimoProgresso = 0L;
                while ((n = in.read(buf)) > 0) {
                    // A cancel leaves the ".part" file in place, so the next call resumes from its
                    // length.
                    if (cancelar.get()) return "cancelado";
                    out.write(buf, 0, n);
                    baixado += n;
                    long agora = System.currentTimeMillis();
                    // Progress is reported at most every 250 ms; the first chunk always reports,
                    // because `ultimoProgresso` starts at 0.
                    if (agora - ultimoProgresso > 250) {
                        progress.onProgress(baixado, modelo.bytes);
                        ultimoProgresso = agora;
                    }
                }
            }
            // The stream can end early without an exception, which is why completeness is judged
            // by the file's length.
            if (parcial.length() != modelo.bytes) {
                return "O download não terminou. Toque em baixar de novo: ele continua de onde parou.";
            }
            progress.onProgress(modelo.bytes, modelo.bytes);

            // Conferência de integridade: o sha256 do arquivo baixado tem que bater o publicado.
            try {
                java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
                try (java.io.InputStream in = new java.io.FileInputStream(parcial)) {
                    byte[] buf = new byte[1 << 20];
                    int n;
                    while ((n = in.read(buf)) > 0) sha.update(buf, 0, n);
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : sha.digest()) hex.append(String.format("%02x", b));
                if (!hex.toString().equals(modelo.sha256)) {
                    // A mismatch deletes the partial so the next attempt does not resume corrupt
                    // data; if hashing fails instead, the file is kept.
                    parcial.delete();
                    return "O arquivo baixado veio corrompido. Tente de novo.";
                }
            } catch (Exception e) {
                return "Não consegui conferir o arquivo baixado.";
            }

            // Any older file is removed first so that the rename has a free target.
            if (destino.exists()) destino.delete();
            return parcial.renameTo(destino)
                ? ""
                : "Não consegui guardar o arquivo do assistente.";
        } catch (Exception e) {
            Log.e("DravolixLlm", "download: " + e);
            // Interrupted reads land here with the partial intact, which is why the message
            // promises a resume.
            return "A conexão caiu durante o download. Toque em baixar de novo: ele continua de onde parou.";
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
