package com.ellavex.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Guarda todo script que o app manda a um WebView (o Robolectric não roda JavaScript). */
@Implements(WebView.class)
public class SombraWebView extends ShadowWebView {

    /** Um script enviado: de qual WebView, o texto e a resposta esperada (pode ser null). */
    public static final class Script {
        public final WebView view;
        public final String js;
        public final ValueCallback<String> resposta;
        Script(WebView view, String js, ValueCallback<String> resposta) {
            this.view = view; this.js = js; this.resposta = resposta;
        }
    }

    public static final List<Script> scripts = new ArrayList<>();

    @RealObject private WebView real;
    private int progresso;

    /** Como num aparelho, a página termina de carregar logo depois do loadUrl. */
    @Implementation
    @Override
    protected void loadUrl(String url) {
        performSuccessfulPageLoadClientCallbacks();
        progresso = 100;
        super.loadUrl(url);
    }

    @Implementation
    protected int getProgress() { return progresso; }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) { scripts.add(new Script(real, script, callback)); }
        // a página responde ao "1" com que Games confere, depois de abrir, que a tela está viva
        if ("1".equals(script) && callback != null) callback.onReceiveValue("1");
        super.evaluateJavascript(script, callback);
    }
}
