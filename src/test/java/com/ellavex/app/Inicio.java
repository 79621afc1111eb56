package com.ellavex.app;

import android.view.View;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * O início do app (mvn -q test -Pstart -Dcalls=ARQUIVO): liga a MainActivity sob o Robolectric e
 * toca as linhas do arquivo. Cada linha é uma mensagem da página à ponte ({methodName, options,
 * pluginId, callbackId}) ou um evento do Android: {"android":"girar","graus":N},
 * {"android":"parar"}, {"android":"voltar"}, {"android":"intent","slot":N},
 * {"android":"esperar","ms":N}, {"android":"permitirInstalar"}, {"android":"telas"} e {"android":"leitura","slot":N,"r":{...}}
 * (a resposta da página do jogo ao script de leitura). Imprime as respostas e os eventos da ponte.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void inicio() throws Exception {
        Stubs.liga();
        Ponte p = new Ponte();
        System.out.println("app: " + p.web.getUrl());
        int impresso = 0, avisos = 0;
        android.app.NotificationManager nm = p.tela.get().getSystemService(android.app.NotificationManager.class);
        for (String linha : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (linha.isBlank()) continue;
            JSONObject l = new JSONObject(linha);
            String a = l.optString("android");
            System.out.println("> " + linha);
            if (a.isEmpty()) {
                String id = p.manda(l);
                if (!"addListener".equals(l.optString("methodName"))) p.espera(id);
            } else if (a.equals("girar")) {
                java.lang.reflect.Field f = MainActivity.class.getDeclaredField("orient");
                f.setAccessible(true);
                ((android.view.OrientationEventListener) f.get(p.tela.get())).onOrientationChanged(l.getInt("graus"));
            } else if (a.equals("parar")) p.tela.pause().stop();
            else if (a.equals("voltar")) p.tela.restart().resume();
            else if (a.equals("intent")) p.intent(l.getInt("slot"));
            else if (a.equals("esperar")) p.anda(l.getLong("ms"));
            else if (a.equals("permitirInstalar"))
                shadowOf(p.tela.get().getPackageManager()).setCanRequestPackageInstalls(true);
            else if (a.equals("leitura")) p.responde(l.getInt("slot"), l.getJSONObject("r").toString());
            else if (a.equals("telas")) {
                for (int s = 0; s < Games.SLOTS; s++) {
                    WebView v = Ponte.tela(s);
                    if (v != null) System.out.println("  tela " + s + " " + v.getUrl() + " ["
                            + (int) v.getTranslationX() + "," + (int) v.getTranslationY() + " "
                            + v.getLayoutParams().width + "x" + v.getLayoutParams().height
                            + (v.getVisibility() == View.VISIBLE ? "" : " escondida") + "]");
                }
            }
            p.anda(0);
            java.util.List<android.app.Notification> ns = org.robolectric.Shadows.shadowOf(nm).getAllNotifications();
            for (; avisos < ns.size(); avisos++)
                System.out.println("  notificação: " + ns.get(avisos).extras.getCharSequence("android.title")
                        + " · " + ns.get(avisos).extras.getCharSequence("android.text"));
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
}
