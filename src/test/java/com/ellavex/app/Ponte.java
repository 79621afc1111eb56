package com.ellavex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Faz o papel da página web: liga o app como o Android liga (MainActivity em create, start e
 * resume), manda mensagens à ponte do Capacitor como a página manda e junta o que a ponte devolve.
 */
final class Ponte {

    final ActivityController<MainActivity> tela;
    final WebView web;
    private final MessageHandler ponte;
    private int proximo = 1;
    private int visto = 0;
    /** callbackId de cada addListener → nome do evento. */
    private final Map<String, String> escutas = new HashMap<>();
    /** Respostas da ponte, na ordem: {callbackId, methodName, success, data|error, evento?}. */
    final List<JSONObject> respostas = new ArrayList<>();

    Ponte() {
        // o relógio do app (robolectric.properties instrumenta com.ellavex.app) parte da hora real
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        zera();
        synchronized (SombraWebView.scripts) { SombraWebView.scripts.clear(); }
        // o aparelho tem um WebView instalado (o Capacitor confere a versão)
        android.content.pm.PackageInfo wv = new android.content.pm.PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(wv);
        // e um ANDROID_ID, como todo aparelho (o Robolectric não tem)
        android.provider.Settings.Secure.putString(
                org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978");
        tela = Robolectric.buildActivity(MainActivity.class).setup();
        web = tela.get().getBridge().getWebView();
        ponte = (MessageHandler) ((ShadowWebView) Shadow.extract(web)).getJavascriptInterface("androidBridge");
        anda(0);
    }

    /**
     * O estado estático do app vive enquanto a JVM do Robolectric vive, de um teste ao outro: volta
     * ao de um processo novo (arrays zerados, listas vazias, marcas ao valor inicial).
     */
    static void zera() {
        try {
            for (Class<?> c : new Class<?>[] { Games.class, Alerts.class, MainActivity.class, KeepAliveService.class }) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    Object v = f.get(null);
                    boolean fixo = java.lang.reflect.Modifier.isFinal(f.getModifiers());
                    if (v instanceof java.util.Collection) ((java.util.Collection<?>) v).clear();
                    else if (v instanceof java.util.Map) ((java.util.Map<?, ?>) v).clear();
                    else if (v != null && v.getClass().isArray() && !(v instanceof java.util.ArrayDeque[])) {
                        Object zero = java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(v.getClass().getComponentType(), 1), 0);
                        for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) java.lang.reflect.Array.set(v, i, zero);
                    } else if (v instanceof java.util.ArrayDeque[]) {
                        for (java.util.ArrayDeque<?> d : (java.util.ArrayDeque<?>[]) v) d.clear();
                    } else if (!fixo && f.getType() == boolean.class) f.set(null, false);
                    else if (!fixo && (f.getType() == int.class || f.getType() == long.class)) f.set(null, f.getType() == int.class ? (Object) 0 : (Object) 0L);
                }
            }
            ajusta(Games.class, "ecoAuto", true);
            ajusta(Games.class, "holdReads", true);
            ajusta(Games.class, "lastRects", new int[Games.SLOTS][]);
            ajusta(Games.class, "host", null);
            ajusta(Games.class, "handleText", null);
            ajusta(Alerts.class, "ctx", null);
            ajusta(Alerts.class, "nextId", 1);
        } catch (Exception e) { throw new AssertionError(e); }
    }

    private static void ajusta(Class<?> c, String campo, Object valor) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, valor);
    }

    /** Manda uma mensagem como a página manda; devolve o callbackId. */
    String manda(JSONObject msg) throws Exception {
        if (!msg.has("callbackId")) msg.put("callbackId", String.valueOf(proximo++));
        if (!msg.has("type")) msg.put("type", "message");
        if (!msg.has("pluginId")) msg.put("pluginId", "Games");
        if (!msg.has("options")) msg.put("options", new JSONObject());
        String id = msg.getString("callbackId");
        if ("addListener".equals(msg.getString("methodName")))
            escutas.put(id, msg.getJSONObject("options").getString("eventName"));
        ponte.postMessage(msg.toString());
        return id;
    }

    /** Abre o slot 0, escuta read, alert e os outros eventos e espera a página carregar e o primeiro tick pedir a leitura. */
    static Ponte comConta(String... eventos) throws Exception {
        Ponte p = new Ponte();
        p.escuta("read");
        p.escuta("alert");
        for (String e : eventos) p.escuta(e);
        p.chama("open", "slot", 0);
        p.anda(3000);
        return p;
    }

    /** Chama um método do Games e espera a resposta (até 8 s). */
    JSONObject chama(String metodo, Object... chavesValores) throws Exception {
        JSONObject op = new JSONObject();
        for (int i = 0; i < chavesValores.length; i += 2) op.put((String) chavesValores[i], chavesValores[i + 1]);
        String id = manda(new JSONObject().put("methodName", metodo).put("options", op));
        return espera(id);
    }

    /** Escuta um evento do plugin (addListener, como a página faz). */
    void escuta(String evento) throws Exception {
        manda(new JSONObject().put("methodName", "addListener").put("options", new JSONObject().put("eventName", evento)));
        anda(0);
    }

    /** Espera a resposta; depois de 0,2 s sem ela, o relógio anda 100 ms por volta (como o tempo real). */
    JSONObject espera(String id) throws Exception {
        for (int i = 0; i < 800; i++) {
            anda(i < 10 ? 0 : 100);
            for (JSONObject r : respostas) if (id.equals(r.optString("callbackId"))) return r;
            Thread.sleep(10);
        }
        throw new AssertionError("sem resposta para " + id);
    }

    /** Roda a thread principal, avançando o relógio em ms; lê as respostas novas. */
    void anda(long ms) {
        try { Thread.sleep(20); } catch (InterruptedException ignore) { }
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (SombraWebView.scripts) {
            for (; visto < SombraWebView.scripts.size(); visto++) {
                SombraWebView.Script s = SombraWebView.scripts.get(visto);
                String p = "window.Capacitor.fromNative(";
                if (s.view != web || !s.js.startsWith(p)) continue;
                try {
                    JSONObject r = new JSONObject(s.js.substring(p.length(), s.js.length() - 1));
                    String ev = escutas.get(r.optString("callbackId"));
                    if (ev != null) r.put("evento", ev);
                    respostas.add(r);
                } catch (Exception e) { throw new AssertionError(s.js, e); }
            }
        }
    }

    /** Eventos já recebidos com esse nome. */
    List<JSONObject> eventos(String nome) {
        anda(0);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : respostas) if (nome.equals(r.optString("evento"))) l.add(r.optJSONObject("data"));
        return l;
    }

    /** O último script que começa com o prefixo, mandado à tela do slot à espera de resposta (null se nenhum). */
    SombraWebView.Script pedido(int slot, String prefixo) throws Exception {
        WebView v = tela(slot);
        SombraWebView.Script achado = null;
        synchronized (SombraWebView.scripts) {
            for (SombraWebView.Script s : SombraWebView.scripts)
                if (s.view == v && s.resposta != null && s.js.startsWith(prefixo)) achado = s;
        }
        return achado;
    }

    /** Faz a parte da página do jogo: responde ao script de leitura pendente do slot. */
    void responde(int slot, String resultado) throws Exception {
        responde(slot, "window.__ifFps=", resultado);
    }

    /** Responde ao último script do slot que começa com o prefixo. */
    void responde(int slot, String prefixo, String resultado) throws Exception {
        SombraWebView.Script s = pedido(slot, prefixo);
        if (s == null) throw new AssertionError("nenhum script " + prefixo + " pedido ao slot " + slot);
        s.resposta.onReceiveValue(resultado);
        anda(0);
    }

    /** Início dos scripts do retrato e da tela de senha que Games manda à página do jogo. */
    static final String RETRATO = "(function(){var c=document.querySelector('#header-portrait canvas')";
    static final String SENHA = "!!Array.from(document.querySelectorAll('input[type=password]'))";

    /** A WebView do jogo no slot (Games.views). */
    static WebView tela(int slot) throws Exception {
        return ((WebView[]) campo(Games.class, "views"))[slot];
    }

    /** Um campo privado: estático (dono é a classe) ou do objeto. */
    static Object campo(Object dono, String nome) throws Exception {
        Class<?> c = dono instanceof Class ? (Class<?>) dono : dono.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(dono instanceof Class ? null : dono);
    }

    void intent(int slot) {
        tela.newIntent(new Intent(tela.get(), MainActivity.class).putExtra("slot", slot));
        anda(0);
    }
}
