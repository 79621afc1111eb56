/*
 * Drives the app end to end under Robolectric through Ponte, which posts messages to the Capacitor
 * bridge the way the web page would and collects the replies and events. Each test builds a fresh
 * Ponte, which resets static state and starts MainActivity, calls Games plugin methods with chama,
 * and moves the main-looper clock with anda. Where the game page must answer, the test calls
 * responde. Assertions then inspect the app's WebViews, static flags, notifications, started
 * services and activities through Robolectric shadows, or private fields through Ponte.tela and
 * Ponte.campo. Tests that reach HTTP endpoints start Stubs first.
 */
package com.ellavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Os trabalhos do app, pela MainActivity e pela ponte do Capacitor, como a página os chama. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Reads the rejection message of a bridge reply; getJSONObject throws when the reply carries
     * no error object, so only use it on calls expected to fail.
     */
    private static String erro(JSONObject r) throws Exception { return r.getJSONObject("error").getString("message"); }

    /**
     * Startup alone must register the Games plugin, set GamesPlugin.inst and load the Capacitor
     * page at its local https origin.
     */
    @Test
    public void inicioSobePonteComGamesEPagina() {
        Ponte p = new Ponte();
        assertNotNull(p.tela.get().getBridge().getPlugin("Games"));
        assertNotNull(GamesPlugin.inst);
        assertEquals("https://localhost", p.web.getUrl());
    }

    @Test
    public void abreRecarregaEFechaConta() throws Exception {
        Ponte p = new Ponte();
        p.escuta("read");
        // open reports success even for an http url, but the next assertion shows the view lands
        // on Games.HOME, not on that url.
        assertTrue(p.chama("open", "slot", 2, "url", "http://inseguro").getBoolean("success"));
        WebView v = Ponte.tela(2);
        assertEquals(Games.HOME, v.getUrl());
        // reload with home true sends the view back to Games.HOME.
        p.chama("reload", "slot", 2, "home", true);
        assertEquals(Games.HOME, v.getUrl());
        p.chama("close", "slot", 2);
        assertNull(Ponte.tela(2));
        // Closing the slot emits a read event whose r is null, and it is the first read event
        // recorded since the listener was added.
        assertTrue(p.eventos("read").get(0).isNull("r"));
    }

    @Test
    public void filaAbreUmaContaPorVez() throws Exception {
        Ponte p = new Ponte();
        p.chama("open", "slot", 0);
        p.chama("open", "slot", 1);
        assertNull(Ponte.tela(1));
        p.anda(Games.OPEN_GAP + 100);
        assertNotNull(Ponte.tela(1));
    }

    @Test
    public void layoutPosicionaERecusaRectsInvalidos() throws Exception {
        Ponte p = new Ponte();
        p.chama("open", "slot", 0);
        // The rect {slot:0,x:10,y:20,w:100,h:200} must come out as translationX 10, translationY
        // 20 and layout width 100; the 0.5 tolerance is for the float translations.
        JSONArray rects = new JSONArray().put(new JSONObject("{slot:0,x:10,y:20,w:100,h:200}"));
        p.chama("layout", "rects", rects);
        WebView v = Ponte.tela(0);
        assertEquals(10f, v.getTranslationX(), 0.5f);
        assertEquals(20f, v.getTranslationY(), 0.5f);
        assertEquals(100, v.getLayoutParams().width);
        // A rect whose x is not a number rejects the whole call with "rects inválidos", and the
        // translation from the earlier layout stays, so a bad batch changes nothing.
        JSONObject r = p.chama("layout", "rects", new JSONArray().put(new JSONObject("{slot:0,x:'largo'}")));
        assertEquals("rects inválidos", erro(r));
        assertEquals(10f, v.getTranslationX(), 0.5f);
    }

    @Test
    public void ecoTelaCheiaSonecaEEstado() throws Exception {
        Ponte p = new Ponte();
        p.chama("open", "slot", 0);
        p.chama("layout", "rects", new JSONArray().put(new JSONObject("{slot:0,x:0,y:0,w:100,h:100}")));
        // With on true and auto false, setEco replies low false and pushes a script to slot 0 that
        // starts by setting fps to 20 and calling the lite hook with 1.
        JSONObject eco = p.chama("setEco", "on", true, "auto", false);
        assertFalse(eco.getJSONObject("data").getBoolean("low"));
        assertTrue(ultimoScript(Ponte.tela(0)).startsWith("window.__ifFps=20;window.__ifLite&&window.__ifLite(1);"));
        p.chama("setFullscreen", "on", true);
        assertTrue(MainActivity.full);
        p.chama("sleep", "on", true);
        assertTrue(Games.isSleeping());
        // Sleep moves the open view to a negative translationX, off the left edge, while state
        // still reports the slot as open.
        assertTrue(Ponte.tela(0).getTranslationX() < 0);
        JSONObject st = p.chama("state").getJSONObject("data");
        // state lists open per slot: slot 0 was opened and slot 1 never was.
        assertTrue(st.getJSONArray("open").getBoolean(0));
        assertFalse(st.getJSONArray("open").getBoolean(1));
        p.chama("setFullscreen", "on", false);
        assertFalse(MainActivity.full);
    }

    /**
     * Walks SombraWebView.scripts in order and overwrites js on each match, so the result is the
     * last script recorded for v, or null if there is none.
     */
    private static String ultimoScript(WebView v) {
        String js = null;
        for (SombraWebView.Script s : SombraWebView.scripts) if (s.view == v) js = s.js;
        return js;
    }

    @Test
    public void twitchDesligadaBloqueiaOPlayer() throws Exception {
        Ponte p = new Ponte();
        p.chama("open", "slot", 0);
        WebView v = Ponte.tela(0);
        // The client is taken once and used after setTwitch, so the blocking must come from state
        // that this same client consults on each request.
        android.webkit.WebViewClient cli = shadowOf(v).getWebViewClient();
        assertNull(cli.shouldInterceptRequest(v, pedido("https://player.twitch.tv/x")));
        p.chama("setTwitch", "slot", 0, "on", false);
        assertEquals(403, cli.shouldInterceptRequest(v, pedido("https://player.twitch.tv/x")).getStatusCode());
        assertNull(cli.shouldInterceptRequest(v, pedido("https://huntera.com.br/game")));
    }

    /**
     * A minimal subresource GET with no headers; only getUrl carries test data.
     */
    private static android.webkit.WebResourceRequest pedido(String url) {
        return new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void leituraViraEventoEEstado() throws Exception {
        // comConta opens slot 0 with read and alert listeners and moves the clock 3 s, so a read
        // script is pending when responde answers it.
        Ponte p = Ponte.comConta();
        // The read event keeps name, drops pics and adds an at field, and state's reads array
        // holds the same name for slot 0.
        p.responde(0, "{\"name\":\"Ella\",\"kills\":3,\"pics\":[\"data:x\"]}");
        JSONObject r = p.eventos("read").get(0).getJSONObject("r");
        assertEquals("Ella", r.getString("name"));
        assertFalse(r.has("pics"));
        assertTrue(r.has("at"));
        JSONObject st = p.chama("state").getJSONObject("data");
        assertEquals("Ella", st.getJSONArray("reads").getJSONObject(0).getString("name"));
    }

    @Test
    public void avisoDeVidaNotificaEToqueReabreOSlot() throws Exception {
        Ponte p = Ponte.comConta();
        p.escuta("openSlot");
        // Premium plan with an hp threshold of 25; both readings, 10 of 100 and 3 s later 12 of
        // 100, are under it, and afterwards exactly one hp alert event is expected.
        p.chama("setAlerts", "cfg", new JSONObject("{plan:'premium',hp:25}"));
        p.responde(0, "{\"name\":\"Ella\",\"hp\":[10,100]}");
        // Moving 3 s also lets the next tick send a fresh read script, which the second responde
        // answers.
        p.anda(3000);
        p.responde(0, "{\"name\":\"Ella\",\"hp\":[12,100]}");
        JSONObject a = p.eventos("alert").get(0);
        assertEquals("hp", a.getString("kind"));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's content intent carries extra slot 0; handing it to newIntent and
        // running the looper makes the app emit openSlot for slot 0.
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(0, toque.getIntExtra("slot", -1));
        p.tela.newIntent(toque);
        p.anda(0);
        assertEquals(0, p.eventos("openSlot").get(0).getInt("slot"));
        // The alert stays in state's alerts list until clearAlerts empties it; testAlert then
        // emits a second alert event of kind test.
        assertEquals(1, p.chama("state").getJSONObject("data").getJSONArray("alerts").length());
        p.chama("clearAlerts");
        assertEquals(0, p.chama("state").getJSONObject("data").getJSONArray("alerts").length());
        p.chama("testAlert");
        assertEquals("test", p.eventos("alert").get(1).getString("kind"));
    }

    @Test
    public void dropsVaoParaAApiDeAvisos() throws Exception {
        // The stubs must be running before the app starts so that the drop request has somewhere
        // to go.
        Stubs.liga();
        Ponte p = Ponte.comConta();
        p.chama("setAlerts", "cfg", new JSONObject("{plan:'free',token:'tk-teste'}"));
        // With a free plan and a token, a read carrying a drop must reach the stubs within 10 s,
        // and the recorded text, fetched again without waiting, includes the token.
        p.responde(0, "{\"name\":\"Ella\",\"drops\":[{\"t\":\"10:15\",\"who\":\"Ella\",\"item\":\"Anel Raro\",\"boss\":\"Ogro\"}]}");
        assertNotNull(Stubs.espera("Anel Raro", 10000));
        assertTrue(Stubs.espera("Anel Raro", 0).contains("de tk-teste"));
    }

    @Test
    public void servicoEmPrimeiroPlanoComContaAberta() throws Exception {
        Ponte p = new Ponte();
        Application app = RuntimeEnvironment.getApplication();
        p.chama("open", "slot", 0);
        // Robolectric only records the start request, so the test builds and starts
        // KeepAliveService itself to read the title of its foreground notification.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), i.getComponent().getClassName());
        KeepAliveService s = Robolectric.buildService(KeepAliveService.class, i).create().startCommand(0, 1).get();
        assertEquals("EllaVex caçando", shadowOf(s).getLastForegroundNotification().extras.getString("android.title"));
        p.chama("close", "slot", 0);
        // Closing the only open slot must stop the service.
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void segundoPlanoSeguraLeituras() throws Exception {
        Ponte p = Ponte.comConta();
        // While the activity is paused and stopped, 6 s of clock and an answered read yield no
        // read event; after restart and resume the same steps yield exactly one.
        p.tela.pause().stop();
        p.anda(6000);
        p.responde(0, "{\"name\":\"Ella\"}");
        assertTrue(p.eventos("read").isEmpty());
        p.tela.restart().resume();
        p.anda(6000);
        p.responde(0, "{\"name\":\"Ella\"}");
        assertEquals(1, p.eventos("read").size());
    }

    @Test
    public void girarEmTelaCheiaSugereRotacao() throws Exception {
        Ponte p = new Ponte();
        p.chama("setFullscreen", "on", true);
        // orient is MainActivity's private OrientationEventListener; 275 degrees with fullscreen
        // on shows Games' rotate button after 700 ms, and clicking it requests orientation 0,
        // SCREEN_ORIENTATION_LANDSCAPE.
        OrientationEventListener o = (OrientationEventListener) Ponte.campo(p.tela.get(), "orient");
        o.onOrientationChanged(275);
        p.anda(700);
        View girar = (View) Ponte.campo(Games.class, "rotate");
        assertEquals(View.VISIBLE, girar.getVisibility());
        girar.performClick();
        assertEquals(0, p.tela.get().getRequestedOrientation());
    }

    @Test
    public void diagTrazCadaSlot() throws Exception {
        Ponte p = new Ponte();
        p.chama("open", "slot", 1);
        JSONObject d = p.chama("diag").getJSONObject("data");
        assertEquals(4, d.getJSONArray("slots").length());
        assertTrue(d.getJSONArray("slots").getJSONObject(1).getBoolean("open"));
    }

    @Test
    public void linksEPermissoes() throws Exception {
        Ponte p = new Ponte();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // openUrl rejects a non-https url with "url" and launches ACTION_VIEW for an https one.
        assertEquals("url", erro(p.chama("openUrl", "url", "http://huntera.com.br")));
        assertTrue(p.chama("openUrl", "url", "https://huntera.com.br").getBoolean("success"));
        assertEquals(Intent.ACTION_VIEW, app.getNextStartedActivity().getAction());
        assertEquals(35, p.chama("perms").getJSONObject("data").getInt("sdk"));
        // Each ask call opens the matching Settings screen, except askNotify, which requests
        // POST_NOTIFICATIONS from the activity.
        p.chama("askOverlay");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.getNextStartedActivity().getAction());
        p.chama("askBattery");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app.getNextStartedActivity().getAction());
        p.chama("askNotify");
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(p.tela.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void idDoAparelho() throws Exception {
        Ponte p = new Ponte();
        JSONObject d = p.chama("deviceId").getJSONObject("data");
        // With the ANDROID_ID that Ponte installs, the id is "and-" followed by 40 lowercase hex
        // digits, returned together with the version name and code.
        assertTrue(d.getString("id").matches("and-[0-9a-f]{40}"));
        assertEquals("0.9.4", d.getString("versionName"));
        assertEquals(13, d.getInt("versionCode"));
        // For this particular ANDROID_ID value, deviceId returns an empty id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("", p.chama("deviceId").getJSONObject("data").getString("id"));
    }

    @Test
    public void atualizacaoSoDoServidorEComAMesmaAssinatura() throws Exception {
        Stubs.liga();
        Ponte p = new Ponte();
        // checkUpdate rejects another host and update rejects plain http, both with "url"; only
        // the expected https host is fetched.
        assertEquals("url", erro(p.chama("checkUpdate", "url", "https://outro.example/versao.txt")));
        assertEquals("url", erro(p.chama("update", "url", "http://updates.example/EllaVex.apk")));
        assertEquals("0.9.5", p.chama("checkUpdate", "url", "https://updates.example/versao.txt")
                .getJSONObject("data").getString("text").trim());
        // Without install permission, update resolves with perm true; once the permission is
        // granted, it rejects with "baixar" after the stub got the download request, and no
        // EllaVex-novo.apk is left in the cache dir.
        assertTrue(p.chama("update", "url", "https://updates.example/EllaVex.apk").getJSONObject("data").getBoolean("perm"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("baixar", erro(p.chama("update", "url", "https://updates.example/EllaVex.apk")));
        assertNotNull(Stubs.espera("envia EllaVex.apk", 5000));
        assertFalse(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "EllaVex-novo.apk").exists());
    }

    @Test
    public void metodosDoApkDeTesteRecusam() throws Exception {
        // Each of these methods must reject in this build with "só no APK de teste".
        Ponte p = new Ponte();
        for (String m : new String[] { "simulate", "holdReads", "travar" })
            assertEquals("só no APK de teste", erro(p.chama(m)));
    }
}
