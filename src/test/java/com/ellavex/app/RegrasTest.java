/*
 * Tests the alert rules in Alerts and the screen rules in Games under Robolectric. Alerts is fed
 * JSON readings for account 0, and the kind of each alert it raises is recorded. Before each test,
 * Ponte is reset, Alerts is initialised with the application, its listener writes into avisos, and
 * account 0 is reported opened. The Alerts tests move time forward by adding to Alerts.skew, so
 * rules that wait minutes finish at once. The Games tests move time through Ponte.anda and inspect
 * the events Ponte collects.
 */
package com.ellavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** As regras em que os trabalhos se apoiam: os avisos de Alerts e as de Games. */
@RunWith(RobolectricTestRunner.class)
public class RegrasTest {

    /**
     * The kinds of raised alerts, in the order they were raised. The listener set up before each
     * test fills it.
     */
    private final List<String> avisos = new ArrayList<>();

    @Before
    public void avisos() {
        // Ponte.zera runs first so that screens and events from an earlier test do not carry over.
        Ponte.zera();
        Alerts.init(RuntimeEnvironment.getApplication());
        // Only the kind field is kept, so the assertions compare plain lists of strings.
        Alerts.listener = a -> avisos.add(a.optString("kind"));
        Alerts.opened(0);
    }

    private static void cfg(String json) throws Exception { Alerts.setCfg(new JSONObject(json)); }

    /** Uma leitura da conta 0, depois de o relógio dos avisos andar s segundos. */
    private static void le(int s, String json) throws Exception {
        // Moves the alert clock forward by s seconds before feeding the reading. For example, 301
        // crosses a 5-minute limit without any real wait.
        Alerts.skew += s * 1000L;
        Alerts.feed(0, new JSONObject(json));
    }

    @Test
    public void planoFreeSoDeixaOAvisoDeTesteEOffDesliga() throws Exception {
        // Three configs each get two readings at 10 of 100 life: free (empty config), a plan named
        // ouro, and pro with hp listed in off. None of them may raise anything, yet Alerts.test
        // still raises its test alert.
        for (String plano : new String[] { "{}", "{plan:'ouro'}", "{plan:'pro',off:['hp']}" }) {
            cfg(plano);
            Alerts.opened(0);
            le(0, "{hp:[10,100]}");
            le(0, "{hp:[10,100]}");
        }
        assertTrue(avisos.isEmpty());
        Alerts.test();
        assertEquals(List.of("test"), avisos);
    }

    @Test
    public void paradaDisparaUmaVezERearmaAoMatar() throws Exception {
        // With stopMin 5, 299 s without new kills stays silent, 301 s raises stop once, and 60 s
        // more does not repeat it. After the kill count goes from 10 to 11, stop comes again 301 s
        // later. The boss reading and the next hunting reading add none. Then 301 s with inHunt
        // false gives a third.
        cfg("{plan:'premium',stopMin:5}");
        le(0, "{inHunt:true,kills:10}");
        le(299, "{inHunt:true,kills:10}");
        assertTrue(avisos.isEmpty());
        le(2, "{inHunt:true,kills:10}");
        le(60, "{inHunt:true,kills:10}");
        assertEquals(List.of("stop"), avisos);
        le(0, "{inHunt:true,kills:11}");
        le(301, "{inHunt:true,kills:11}");
        le(0, "{inBoss:true,kills:11}");
        le(301, "{inHunt:true,kills:11}");
        assertEquals(List.of("stop", "stop"), avisos);
        le(0, "{inHunt:false}");
        le(301, "{inHunt:false}");
        assertEquals(List.of("stop", "stop", "stop"), avisos);
    }

    @Test
    public void morteEVidaBaixaEmDuasLeituras() throws Exception {
        // The hp limit is 25 percent. Readings of 20, 18 and 15 of 100 give one hp alert, and two
        // readings at 0 give one death. After a reading at 50, a single reading at 0 61 s later
        // raises death again.
        cfg("{plan:'premium',hp:25}");
        le(0, "{hp:[20,100]}");
        le(0, "{hp:[18,100]}");
        le(0, "{hp:[15,100]}");
        le(0, "{hp:[0,100]}");
        le(0, "{hp:[0,100]}");
        assertEquals(List.of("hp", "death"), avisos);
        le(0, "{hp:[50,100]}");
        le(61, "{hp:[0,100]}");
        assertEquals(List.of("hp", "death", "death"), avisos);
        // An hp limit of 0 switches the low-life alert off, so two readings at 5 of 100 add
        // nothing.
        cfg("{plan:'premium',hp:0}");
        le(61, "{hp:[5,100]}");
        le(0, "{hp:[5,100]}");
        assertEquals(3, avisos.size());
    }

    @Test
    public void staminaBolsaEDpRearmamComFolga() throws Exception {
        // Stamina 10 then 12 with stamMin 10, and cap 960 then 940 of 1000, give one stamina alert
        // and one cap alert. Stamina 13 and cap 890 rearm both, so the next readings, 9 and 970,
        // raise each again.
        cfg("{plan:'pro',stamMin:10,stopMin:5}");
        le(0, "{stamina:10,cap:[960,1000]}");
        le(61, "{stamina:12,cap:[940,1000]}");
        assertEquals(List.of("stamina", "cap"), avisos);
        le(0, "{stamina:13,cap:[890,1000]}");
        le(0, "{stamina:9,cap:[970,1000]}");
        assertEquals(List.of("stamina", "cap", "stamina", "cap"), avisos);
        avisos.clear();
        // The first depot stretch after the clear raises nothing, even 400 s in. After a depot
        // false reading, a new stretch is still silent at 299 s. The alert comes only with the
        // reading 400 s after the 300 s mark.
        le(0, "{depot:true}");
        le(400, "{depot:true}");
        assertTrue(avisos.isEmpty());
        le(0, "{depot:false}");
        le(0, "{depot:true}");
        le(0, "{depot:true}");
        le(299, "{depot:true}");
        assertTrue(avisos.isEmpty());
        // This reading is kept in a variable so the test can check that feed writes dpSince into
        // the same object.
        JSONObject snap = new JSONObject("{depot:true}");
        Alerts.skew += 1000;
        Alerts.feed(0, snap);
        le(400, "{depot:true}");
        assertEquals(List.of("depot"), avisos);
        assertTrue(snap.has("dpSince"));
    }

    @Test
    public void imbuementDescontaOTempoCacando() throws Exception {
        // Feed turns the single 13-minute slot into imbuLeft 13. Hunting time is expected to count
        // down toward imbuMin 10: 660 s with inHunt false raise nothing, and the next hunting
        // reading raises imbu. Neither a later reading nor one for another character name repeats
        // it.
        cfg("{plan:'premium',imbuMin:10,stopMin:0}");
        JSONObject snap = new JSONObject("{name:'Ella',inHunt:true,imbu:[{item:'Espada',slots:[{name:'Vampirism',min:13}]}]}");
        Alerts.feed(0, snap);
        assertEquals(13, snap.getInt("imbuLeft"));
        le(60, "{name:'Ella',inHunt:false}");
        le(600, "{name:'Ella',inHunt:false}");
        assertTrue(avisos.isEmpty());
        le(60, "{name:'Ella',inHunt:true}");
        assertEquals(List.of("imbu"), avisos);
        le(60, "{name:'Ella',inHunt:true}");
        le(60, "{name:'Outra',inHunt:true}");
        assertEquals(1, avisos.size());
    }

    @Test
    public void tvDesligadaAvisaDepoisDe90s() throws Exception {
        cfg("{plan:'premium'}");
        // An empty twitch list marks tv as none. After one non-empty list, an empty one starts the
        // wait: 89 s is silent and 95 s raises tv. When Games.noTw[0] is set, the reading reports
        // desl instead.
        JSONObject snap = new JSONObject("{twitch:[]}");
        Alerts.feed(0, snap);
        assertEquals("none", snap.getString("tv"));
        le(0, "{twitch:['+10% xp']}");
        le(0, "{twitch:[]}");
        le(89, "{twitch:[]}");
        assertTrue(avisos.isEmpty());
        le(6, "{twitch:[]}");
        assertEquals(List.of("tv"), avisos);
        Games.noTw[0] = true;
        snap = new JSONObject("{twitch:[]}");
        Alerts.feed(0, snap);
        assertEquals("desl", snap.getString("tv"));
    }

    @Test
    public void logGuardaOs60MaisNovos() {
        // 66 raises are made, the last one repeating the title aviso 64. The log keeps 60 entries,
        // and the newest comes first with id 65.
        for (int i = 0; i < 65; i++) Alerts.raise(0, "x", "!", "aviso " + i, "");
        Alerts.raise(0, "x", "!", "aviso 64", "");
        JSONArray log = Alerts.log();
        assertEquals(60, log.length());
        assertEquals("aviso 64", log.optJSONObject(0).optString("title"));
        assertEquals(65, log.optJSONObject(0).optInt("id"));
    }

    // ── Games ──

    @Test
    public void leituraExpiraDepoisDe60sSemResposta() throws Exception {
        // The name answer gives one read event. A null answer 3 s later adds none. Once 60 s have
        // passed, a plain string answer gives a second read event whose r is null.
        Ponte p = Ponte.comConta("face");
        p.responde(0, "{\"name\":\"Ella\"}");
        p.anda(3000);
        p.responde(0, "null");
        assertEquals(1, p.eventos("read").size());
        p.anda(60_000);
        p.responde(0, "\"texto\"");
        assertEquals(2, p.eventos("read").size());
        assertTrue(p.eventos("read").get(1).isNull("r"));
    }

    @Test
    public void retratoSoPngAte60000Caracteres() throws Exception {
        // Only a PNG data URL of at most 60000 characters gives a face event. A JPEG URL and a
        // 60001-character PNG are dropped. Sending the same 60000-character PNG twice yields a
        // single event.
        Ponte p = Ponte.comConta("face");
        String face = Ponte.RETRATO;
        String png = "data:image/png;base64,";
        p.responde(0, face, JSONObject.quote("data:image/jpeg;base64,AAAA"));
        p.responde(0, face, JSONObject.quote(png + "A".repeat(60_001 - png.length())));
        assertTrue(p.eventos("face").isEmpty());
        p.responde(0, face, JSONObject.quote(png + "A".repeat(60_000 - png.length())));
        p.responde(0, face, JSONObject.quote(png + "A".repeat(60_000 - png.length())));
        assertEquals(1, p.eventos("face").size());
        assertEquals(60_000, p.eventos("face").get(0).getString("url").length());
    }

    @Test
    public void telaTravadaReabreUmaVezEDepoisSoAvisa() throws Exception {
        // A screen that does not respond for Games.HUNG_MS is reopened once, with the alert shown
        // as Tela 1 for slot 0. The next hang only alerts that it hung again. A third hang adds no
        // alert, and the screen stays open.
        Ponte p = Ponte.comConta("face");
        p.anda(Games.HUNG_MS - 3000);
        assertTrue(p.eventos("alert").isEmpty());
        p.anda(6000);
        assertEquals("Tela 1 foi reaberta", p.eventos("alert").get(0).getString("title"));
        p.anda(Games.OPEN_GAP + 3000);
        assertTrue(Games.isOpen(0));
        p.anda(Games.HUNG_MS + 6000);
        assertEquals("Tela 1 travou de novo", p.eventos("alert").get(1).getString("title"));
        p.anda(Games.HUNG_MS + 6000);
        assertEquals(2, p.eventos("alert").size());
        assertTrue(Games.isOpen(0));
    }

    @Test
    public void codigosDeQuadrosPorTelasVisiveisEEco() throws Exception {
        // With eco on and auto off, two visible screens give slot 0 fps 15, __ifLite(1) and mini
        // true. When only slot 0 is in the layout, slot 1 gets fps 4 and __ifLite(2), and slot 0
        // gets fps 20 with mini false. Turning eco off sends fps 0 and __ifLite(0).
        Ponte p = new Ponte();
        p.chama("open", "slot", 0);
        p.chama("open", "slot", 1);
        p.anda(Games.OPEN_GAP + 100);
        p.chama("setEco", "on", true, "auto", false);
        p.chama("layout", "rects", new JSONArray().put(new JSONObject("{slot:0,x:0,y:0,w:100,h:100}"))
                .put(new JSONObject("{slot:1,x:100,y:0,w:100,h:100}")));
        assertTrue(ultimo(0).startsWith("window.__ifFps=15;window.__ifLite&&window.__ifLite(1);window.__ifMini&&window.__ifMini(true);"));
        p.chama("layout", "rects", new JSONArray().put(new JSONObject("{slot:0,x:0,y:0,w:100,h:100}")));
        assertTrue(ultimo(1).startsWith("window.__ifFps=4;window.__ifLite&&window.__ifLite(2);window.__ifMini&&window.__ifMini(false);"));
        assertTrue(ultimo(0).startsWith("window.__ifFps=20;window.__ifLite&&window.__ifLite(1);window.__ifMini&&window.__ifMini(false);"));
        p.chama("setEco", "on", false, "auto", false);
        assertTrue(ultimo(0).startsWith("window.__ifFps=0;window.__ifLite&&window.__ifLite(0);"));
    }

    /**
     * Scans every script recorded by SombraWebView for the slot's WebView and keeps the last
     * match. Returns null if nothing was sent to it.
     */
    private static String ultimo(int slot) throws Exception {
        String js = null;
        for (SombraWebView.Script s : SombraWebView.scripts) if (s.view == Ponte.tela(slot)) js = s.js;
        return js;
    }
}
