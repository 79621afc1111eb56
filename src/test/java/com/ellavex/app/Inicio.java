/*
 * Replays a file of calls, named by the calls system property, against the app under Robolectric
 * and prints what follows. Each non-blank JSON line is either a bridge message sent through
 * Ponte.manda or, when it has an android key, a simulated system, game-page or user action. After
 * each line the loop stands in for Android: it runs the service the app started, destroys it when
 * stopped, and hands MainActivity intents to the activity while printing other launches. Then it
 * prints orientation changes, new or replaced notifications and every new bridge reply. The stubs
 * run for the whole replay.
 */
package com.ellavex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

/**
 * O início do app (mvn -q test -Pstart -Dcalls=ARQUIVO): liga a MainActivity sob o Robolectric e
 * toca as linhas do arquivo. Cada linha é uma mensagem da página à ponte ({methodName, options,
 * pluginId, callbackId}) ou um evento do Android, da página do jogo ou do usuário ({"android":
 * nome, ...}; a lista está no README). Depois de cada linha faz o resto do papel do Android: roda o
 * serviço que o app pede e para o que ele para, entrega à MainActivity o intent que a abre e imprime
 * as telas que o app abre, as notificações postadas, a orientação pedida, as respostas e os eventos
 * da ponte.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void inicio() throws Exception {
        Stubs.liga();
        Ponte p = new Ponte();
        System.out.println("app: " + p.web.getUrl());
        // impresso counts replies already printed, inicios gives each startCommand a rising
        // startId, and orientacao holds the last orientation printed, so only changes are shown.
        int impresso = 0, inicios = 0, orientacao = p.tela.get().getRequestedOrientation();
        android.app.Application app = p.tela.get().getApplication();
        ShadowApplication sombra = shadowOf(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Keyed by tag/id, it keeps the last Notification object seen so that a repost with a new
        // object is printed again.
        Map<String, Notification> postadas = new HashMap<>();
        // Null while no service runs; built on the first start request and reset to null on
        // destroy.
        ServiceController<KeepAliveService> servico = null;
        for (String linha : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines are skipped; any other line must be a JSON object, or the JSONObject
            // constructor throws and the replay stops.
            if (linha.isBlank()) continue;
            JSONObject l = new JSONObject(linha);
            String a = l.optString("android");
            // optInt yields 0 when the line has no slot, so slot actions default to slot 0.
            int slot = l.optInt("slot");
            System.out.println("> " + linha);
            if (a.isEmpty()) {
                String id = p.manda(l);
                // Every method but addListener waits for its reply; a listener only answers when
                // its event fires, so waiting on it would run out espera's loop and fail.
                if (!"addListener".equals(l.optString("methodName"))) p.espera(id);
            } else if (a.equals("girar")) {
                ((android.view.OrientationEventListener) Ponte.campo(p.tela.get(), "orient")).onOrientationChanged(l.getInt("graus"));
            } else if (a.equals("parar")) p.tela.pause().stop();
            else if (a.equals("voltar")) p.tela.restart().resume();
            else if (a.equals("intent")) p.intent(slot);
            else if (a.equals("esperar")) p.anda(l.getLong("ms"));
            else if (a.equals("permitirInstalar"))
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            else if (a.equals("permitirSobreposicao")) ShadowSettings.setCanDrawOverlays(true);
            else if (a.equals("permitirBateria"))
                shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
            else if (a.equals("leitura")) p.responde(slot, String.valueOf(l.get("r")));
            else if (a.equals("retrato")) p.responde(slot, Ponte.RETRATO, JSONObject.quote(l.getString("url")));
            else if (a.equals("senha")) p.responde(slot, Ponte.SENHA, String.valueOf(l.getBoolean("visivel")));
            else if (a.equals("janela")) {
                // janela asks the game view's chrome client to open a popup (not a dialog, with a
                // user gesture) and prints whether it accepted.
                WebView v = Ponte.tela(slot);
                // The message targets a main-looper Handler and carries the WebViewTransport that
                // onCreateWindow is expected to fill.
                Message m = Message.obtain(new Handler(Looper.getMainLooper()), 0, v.new WebViewTransport());
                System.out.println("  onCreateWindow: " + v.getWebChromeClient().onCreateWindow(v, false, true, m));
            } else if (a.equals("caiu")) {
                // caiu reports a gone renderer to the view's client with a null detail and prints
                // what the client returns.
                WebView v = Ponte.tela(slot);
                System.out.println("  onRenderProcessGone: " + v.getWebViewClient().onRenderProcessGone(v, null));
            } else if (a.equals("tocarAlca")) ((View) Ponte.campo(Games.class, "handle")).performClick();
            else if (a.equals("tocarGirar")) ((View) Ponte.campo(Games.class, "rotate")).performClick();
            else if (a.equals("fecharLogin")) ((FrameLayout[]) Ponte.campo(Games.class, "popBox"))[slot].getChildAt(1).performClick();
            else if (a.equals("tocarAviso"))
                shadowOf(nm).getNotification("aviso-" + slot + "-" + l.getString("tipo"), 2).contentIntent.send();
            else if (a.equals("bateria"))
                app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, l.getInt("nivel"))
                        .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, l.optInt("tomada")));
            else if (a.equals("telas")) telas();
            // Runs queued main-thread work so that the service and activity requests made by this
            // line are recorded before they are collected.
            p.anda(0);
            // o Android: roda o serviço pedido, para o parado e leva à MainActivity o intent que a abre
            for (Intent i; (i = sombra.getNextStartedService()) != null; ) {
                // Every start request goes to one controller; a new one is built only when none is
                // live.
                if (servico == null) {
                    servico = Robolectric.buildService(KeepAliveService.class, i).create();
                    System.out.println("  serviço: create");
                }
                // withIntent hands each start's intent to onStartCommand; ++inicios gives startIds
                // 1, 2, 3 in order across the replay.
                servico.withIntent(i).startCommand(0, ++inicios);
                System.out.println("  serviço: startCommand");
            }
            // Each recorded stop destroys the live service, if any; stops with no live service are
            // drained and ignored.
            while (sombra.getNextStoppedService() != null) if (servico != null) {
                servico.destroy();
                servico = null;
                System.out.println("  serviço: destroy");
            }
            for (Intent i; (i = sombra.getNextStartedActivity()) != null; ) {
                // Intents with no component or for another class are printed as outside launches;
                // intents for MainActivity go to newIntent, as a notification tap would deliver
                // them.
                if (i.getComponent() == null || !i.getComponent().getClassName().equals(MainActivity.class.getName()))
                    System.out.println("  abre: " + i.getAction() + " " + i.getData());
                else p.tela.newIntent(i);
            }
            // Lets the work queued by newIntent run before orientation and notifications are read.
            p.anda(0);
            if (orientacao != p.tela.get().getRequestedOrientation())
                System.out.println("  orientação pedida: " + (orientacao = p.tela.get().getRequestedOrientation()));
            // put returns the previous value for the key, so a different object, or null on first
            // sight, marks the notification as new or replaced and prints it.
            for (StatusBarNotification n : nm.getActiveNotifications())
                if (postadas.put(n.getTag() + "/" + n.getId(), n.getNotification()) != n.getNotification())
                    System.out.println("  notificação " + (n.getTag() != null ? n.getTag() : n.getId()) + ": "
                            + n.getNotification().extras.getCharSequence("android.title")
                            + " · " + n.getNotification().extras.getCharSequence("android.text"));
            // Prints replies from impresso onward: resolve with data or reject with the error
            // message, events named by their listener and calls by method and callbackId.
            for (; impresso < p.respostas.size(); impresso++) {
                JSONObject r = p.respostas.get(impresso);
                String quem = r.has("evento") ? "evento " + r.getString("evento")
                        : r.optString("methodName") + " #" + r.optString("callbackId");
                System.out.println(r.optBoolean("success")
                        ? "  resolve " + quem + " " + r.optJSONObject("data")
                        : "  reject " + quem + ": " + r.optJSONObject("error").optString("message"));
            }
        }
        Thread.sleep(1000); // o que ainda está a caminho dos stubs
        Stubs.desliga();
    }

    /** As WebViews do jogo (url, limites, camada), a alça, o botão de girar e as janelas de login. */
    private static void telas() throws Exception {
        // screen and host are compared with each view's parent to name the layer it sits in.
        Object tela = Ponte.campo(Games.class, "screen"), janela = Ponte.campo(Games.class, "host");
        FrameLayout[] logins = (FrameLayout[]) Ponte.campo(Games.class, "popBox");
        // For each slot with a view it prints url, translation, size, visibility and parent layer.
        for (int s = 0; s < Games.SLOTS; s++) {
            WebView v = Ponte.tela(s);
            if (v != null) System.out.println("  tela " + s + " " + v.getUrl() + " ["
                    + (int) v.getTranslationX() + "," + (int) v.getTranslationY() + " "
                    + v.getLayoutParams().width + "x" + v.getLayoutParams().height
                    + (v.getVisibility() == View.VISIBLE ? "" : " escondida") + "] na "
                    + (v.getParent() == tela ? "camada da tela" : v.getParent() == janela ? "janela flutuante" : "nenhuma"));
            // A non-null popBox entry means the slot's login window is open.
            if (logins[s] != null)
                System.out.println("  janela de login da tela " + s + " aberta");
        }
        // The handle is printed with its text, position and visibility, and the rotate button only
        // when visible.
        TextView alca = (TextView) Ponte.campo(Games.class, "handle");
        System.out.println("  alça \"" + alca.getText() + "\" [" + (int) alca.getTranslationX() + ","
                + (int) alca.getTranslationY() + "]" + (alca.getVisibility() == View.VISIBLE ? "" : " escondida"));
        if (((View) Ponte.campo(Games.class, "rotate")).getVisibility() == View.VISIBLE)
            System.out.println("  botão de girar à vista");
    }
}
