/*
 * Turns each account's snapshot into game alerts. feed checks kills and hunting, life, stamina,
 * depot stops and bag capacity, then calls imbu, twitch and drops. Each check keeps armed and
 * fired flags in that slot's Slot, so an alert fires once and re-arms only after the reading
 * recovers. Every alert goes through raise, which drops repeats, prepends the alert to the
 * persisted log, posts a system notification and calls the listener. init must run first, because
 * the other methods use the preferences and context it sets.
 */
package com.ellavex.app;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Avisos do jogo.
 *
 * <p>Recebe o snapshot de cada conta ({@link #feed}) e dispara: vida baixa,
 * stamina acabando, parou de caçar, possível morte, TV da Twitch parou,
 * imbuement acabando, bolsa cheia, parada no DP, deslogada e drops. Os drops
 * novos também vão para a API (com o token da cfg).</p>
 *
 * <p>Tudo roda no celular e fica persistido em SharedPreferences: o plano, os
 * avisos desligados e os limites vêm na cfg.</p>
 *
 * <p>O estado por conta é {@code static}: sobrevive a uma rotação de tela da
 * MainActivity.</p>
 */
final class Alerts {

    /**
     * Base address for the drop POST; postDrops appends "/v2/drops" to it.
     */
    static final String API = "https://alerts-api.example";

    /**
     * Used both as the notification channel id and as the SharedPreferences file name.
     */
    private static final String CH = "avisos";
    /**
     * raise keeps the new alert plus at most 59 older ones.
     */
    private static final int MAX_LOG = 60;

    /** Escuta dos avisos pra UI. */
    interface Listener { void onAlert(JSONObject alert); }

    /** Estado por conta que não entra na cfg nem no log. */
    private static final class Slot {
        /**
         * Last name seen by feed; password uses it in the logout title and falls back to "Conta N"
         * while it is empty.
         */
        String name = "";
        /**
         * null means unknown, so password raises the logout alert only when this is TRUE.
         */
        Boolean loggedIn;                  // se já estava logado (pra não disparar "deslogou" de cara)
        /**
         * The one-letter prefix lets feed compare counts only when both come from the same source.
         */
        String kills;                      // "k<número>" (contagem) | "b<soma>" (best) | "out" (fora da caçada)
        /**
         * When kills last changed or was reset; the stop limit is measured from here.
         */
        long killsAt;
        boolean seenKill;                  // já viu a conta caçando
        boolean stop;                      // parou de matar (disparou; desarma ao voltar a matar)
        int lowHp;                         // leituras seguidas abaixo do limite
        boolean dead;                      // vida zerada (disparou)
        boolean stam;                      // stamina baixa (disparou)
        // DP: 2 leituras seguidas no depot, depois de ter saído dele, = parada no DP.
        int dp;
        boolean inDp;                      // está parada no DP
        boolean dpAlerted;                 // o alerta de parada já disparou
        long dpSince;                      // quando entrou no DP (pro contador)
        /**
         * Starts false in a fresh Slot, so an account that starts in the depot is not counted as
         * stopped until it has left once.
         */
        boolean away;                      // saiu do DP desde a última parada
        boolean cap;                       // bolsa quase cheia (disparou)
        boolean twHad;                     // a conta já mostrou bônus da Twitch
        long twOffSince;                   // desde quando a TV está desligada
        boolean twAlerted;
        /**
         * Matches imListAt of the list in use; when imListAt holds a different value, imbu resets
         * imHunt.
         */
        long imAt;                         // hora da lista de imbuements em uso
        long imHunt;                       // ms em caçada acumulados desde essa lista
        /**
         * Time of the previous imbu call, used to size the hunt-time slice added on each call.
         */
        long imLast;
        /** "item|nome" dos imbuements que já avisaram. */
        Set<String> imDone = new HashSet<>();
        /**
         * Until this is set, drops without a chat time are skipped.
         */
        boolean dropInit;                  // já passou pela primeira leitura de drops
    }

    /**
     * Also serves as the init guard: non-null means init already ran.
     */
    private static Context ctx;
    static Listener listener;
    /**
     * Keys read here: plan, off, stopMin, hp, stamMin, imbuMin, players, items, bosses and token.
     */
    private static JSONObject cfg = new JSONObject();   // plan, off[], limites, listas, token…
    private static JSONArray log = new JSONArray();
    /**
     * Persisted with the log, so alert ids keep growing across restarts.
     */
    private static int nextId = 1;
    private static SharedPreferences sp;
    /**
     * Indexed by idx (0 to 3); the entries are null until init fills them.
     */
    private static final Slot[] slots = new Slot[Games.SLOTS];
    // drops já vistos (chave "t|who|item|boss", FIFO de até 1500)
    private static final Set<String> dropSeen = new LinkedHashSet<>();
    /**
     * Drops older than this, minus 2 min, are never notified.
     */
    private static final long appStart = System.currentTimeMillis();
    static long skew = 0;                      // somado ao relógio do celular (ms)
    static boolean simulating;                 // simulação: não posta drops na API
    // Última lista de imbuements por slot (nem toda leitura traz a lista).
    private static final JSONArray[] imList = new JSONArray[Games.SLOTS];
    private static final long[] imListAt = new long[Games.SLOTS];
    private static final String[] imChar = new String[Games.SLOTS];

    /**
     * Every timestamp in alerts, the log and the drop windows comes from here, so skew shifts them
     * all.
     */
    static long now() {
        return System.currentTimeMillis() + skew;
    }

    /** Chame em todo startup; só a primeira chamada carrega as preferências e cria o canal. */
    static void init(Context c) {
        if (ctx != null) return;
        ctx = c.getApplicationContext();
        sp = ctx.getSharedPreferences(CH, Context.MODE_PRIVATE);
        // Stored JSON that fails to parse falls back to an empty cfg, which means the free plan
        // and default limits.
        try { cfg = new JSONObject(sp.getString("cfg", "{}")); } catch (Exception e) { cfg = new JSONObject(); }
        try { log = new JSONArray(sp.getString("log", "[]")); } catch (Exception e) { log = new JSONArray(); }
        nextId = sp.getInt("nextId", 1);
        // Slots are created only on the first call, so later calls keep each account's state.
        for (int i = 0; i < slots.length; i++) slots[i] = new Slot();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when missing, so a channel that already exists is left as it
        // is.
        if (nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "Avisos do jogo", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Vida baixa, parou de caçar, TV parou, drop de boss e os outros avisos.");
            nm.createNotificationChannel(ch);
        }
    }

    /** Grava a cfg (plano, avisos desligados, limites, listas, token). */
    static void setCfg(JSONObject next) {
        // null stores an empty cfg; apply writes asynchronously.
        cfg = next != null ? next : new JSONObject();
        sp.edit().putString("cfg", cfg.toString()).apply();
    }

    /** 0 = free · 1 = premium · 2 = pro — o gate de cada aviso. */
    private static int rank() {
        // Any value other than "pro" or "premium", including a missing one, ranks as free.
        String p = cfg.optString("plan", "free");
        if ("pro".equals(p)) return 2;
        if ("premium".equals(p)) return 1;
        return 0;
    }

    /** Avisos começam ligados; a cfg lista os desligados em "off". */
    private static boolean on(String feature) {
        JSONArray off = cfg.optJSONArray("off");
        if (off != null)
            for (int i = 0; i < off.length(); i++)
                if (feature.equals(off.optString(i))) return false;
        return true;
    }

    /**
     * Zero or negative falls back to the default, e.g. stamMin 0 gives 10. The hp and stopMin
     * reads use cfg.optInt directly, where 0 turns the check off instead.
     */
    private static int num(String key, int def) {
        int n = cfg.optInt(key, def);
        return n > 0 ? n : def;
    }

    /** Log persistido (mais recente primeiro). */
    static JSONArray log() { return log; }

    /**
     * nextId is not reset, so ids keep growing after a clear.
     */
    static void clearLog() {
        log = new JSONArray();
        sp.edit().putString("log", "[]").apply();
    }

    // ===== ciclo de vida =====

    static void opened(int idx) { slots[idx] = new Slot(); }
    /**
     * Resets all flags and timers for the slot; the imbuement lists in imList stay.
     */
    static void closed(int idx) { slots[idx] = new Slot(); }

    /**
     * Avalia o snapshot da conta e despacha os avisos. Também acrescenta ao
     * snapshot campos pro overlay (dpSince, imbuLeft, tv, tvOff).
     */
    static void feed(int idx, JSONObject snap) {
        Slot st = slots[idx];
        long now = now();
        String name = snap.optString("name", "Conta " + (idx + 1));
        st.name = name;
        // Any snapshot marks the slot logged in, so a later password(idx, true) can raise the
        // logout alert.
        st.loggedIn = true;
        // Every alert in feed needs premium or pro; on the free plan the flags still update, and
        // only raise is skipped.
        boolean on = rank() >= 1;
        // stopMin of 0 or less turns off the stop alert.
        int limMin = cfg.optInt("stopMin", 5);

        // atividade pela contagem de kills (ou pela soma do best), com limite de tempo sem mudar
        JSONArray best = snap.optJSONArray("best");
        // Sums each best entry's count, e.g. counts 3 and 4 give "b7".
        Integer bestSum = null;
        if (best != null && best.length() > 0) {
            int sum = 0;
            for (int i = 0; i < best.length(); i++)
                sum += best.optJSONObject(i).optInt("count", 0);
            bestSum = sum;
        }
        String kills = null;
        boolean killsShown = snap.optBoolean("killsShown", true);
        // A shown, non-null kill count wins over the best sum; killsShown false forces the best
        // sum.
        if (killsShown && !snap.isNull("kills") && snap.has("kills"))
            kills = "k" + snap.optLong("kills");
        else if (bestSum != null)
            kills = "b" + bestSum;
        // Three-valued: null when inHunt is missing or JSON null.
        Boolean inHunt = snap.isNull("inHunt") ? null : snap.optBoolean("inHunt", false);
        // em batalha de boss a contagem não vale: zera o relógio e não cobra parada
        boolean inBoss = snap.optBoolean("inBoss", false);
        // Clearing kills makes the first reading after the boss count as a change, which restarts
        // the clock.
        if (inBoss) {
            st.kills = null; st.killsAt = now; st.stop = false; st.seenKill = true;
        } else if (kills == null) {
            // With no count and inHunt false, the first such reading sets "out" and starts the
            // clock. Later readings raise stop once the limit passes, e.g. stopMin 5 fires on the
            // first reading more than 300000 ms after going out.
            if (Boolean.FALSE.equals(inHunt)) {
                if (!"out".equals(st.kills)) { st.kills = "out"; st.killsAt = now; }
                else if (limMin > 0 && st.seenKill && !st.stop && !st.inDp && now - st.killsAt > limMin * 60000L) {
                    st.stop = true;
                    if (on && on("stop"))
                        raise(idx, "stop", "⏸", name + " parou de caçar",
                                "Está fora da caçada há " + limMin + " min.");
                }
            } else { st.kills = null; st.killsAt = now;
                     if (Boolean.TRUE.equals(inHunt)) { st.seenKill = true; st.stop = false; } }
        } else {
            if (Boolean.TRUE.equals(inHunt)) st.seenKill = true;
            // mesma fonte (k ou b) e valor maior: matou algo
            boolean rose = false;
            // Compares only counts with the same prefix; a switch between k and b counts as a
            // change without setting seenKill.
            if (st.kills != null && st.kills.length() > 1 && st.kills.charAt(0) == kills.charAt(0)) {
                try {
                    // A parse failure leaves rose false.
                    long prev = Long.parseLong(st.kills.substring(1));
                    long cur = Long.parseLong(kills.substring(1));
                    rose = cur > prev;
                } catch (Exception ignore) {}
            }
            // Any change (rise, drop or switch of source) restarts the clock and re-arms stop;
            // only a rise in the same source sets seenKill.
            if (!kills.equals(st.kills)) {
                if (rose) st.seenKill = true;
                st.kills = kills; st.killsAt = now; st.stop = false;
            } else if (limMin > 0 && st.seenKill && !st.stop
                    && !st.inDp   // parada no DP tem aviso próprio
                    && now - st.killsAt > limMin * 60000L) { // limite de tempo sem matar
                // Stays latched until the count changes or the account is seen hunting again.
                st.stop = true;
                if (on && on("stop"))
                    raise(idx, "stop", "⏸", name + " parou de caçar",
                            "Não mata nada há " + limMin + " min.");
            }
        }

        // vida baixa (2 leituras seguidas) e possível morte (vida zerada)
        JSONArray hp = snap.optJSONArray("hp");
        // Requires max above 0, so pct never divides by zero.
        if (hp != null && hp.optInt(1) > 0) {
            int cur = hp.optInt(0), max = hp.optInt(1);
            double pct = cur * 100.0 / max;
            // Fires once on a zero reading; any non-zero reading re-arms it.
            if (cur == 0) {
                if (!st.dead) {
                    st.dead = true;
                    if (on && on("death"))
                        raise(idx, "death", "💀", name + " pode ter morrido", "Ficou com a vida zerada.");
                }
            } else st.dead = false;
            // A limit of 0 or less turns the low-life alert off.
            int lim = cfg.optInt("hp", 25);
            // Counts consecutive readings under the limit and resets on any reading at or above
            // it. The alert fires only when the count reaches exactly 2, e.g. limit 25 with
            // readings of 20%, 18% and 15% alerts once, on 18%.
            st.lowHp = (lim > 0 && pct < lim) ? st.lowHp + 1 : 0;
            if (st.lowHp == 2 && on && on("hp"))
                raise(idx, "hp", "❤", name + ": vida baixa (" + Math.round(pct) + "%)",
                        snap.optString("hunt", ""));
        }

        // stamina baixa; desarma com folga de 2 min
        if (!snap.isNull("stamina") && snap.has("stamina")) {
            int stam = snap.optInt("stamina");
            // Hysteresis, e.g. stamMin 10: a reading of 10 fires, 11 or 12 keep the flag set, and
            // 13 re-arms it.
            int stamMin = num("stamMin", 10);
            if (stam <= stamMin) {
                if (!st.stam) {
                    st.stam = true;
                    if (on && on("stamina"))
                        raise(idx, "stamina", "⏳", name + ": stamina acabando",
                                "Faltam " + stam + " min de stamina.");
                }
            } else if (stam > stamMin + 2) st.stam = false;
        }

        // parada no DP: depois de sair, 2 leituras seguidas no depot = entrou no DP
        if (!snap.isNull("depot") && snap.has("depot")) {
            // Any reading outside the depot marks the account away and clears every depot flag.
            if (!snap.optBoolean("depot", false)) {
                st.away = true; st.dp = 0; st.inDp = false; st.dpAlerted = false;
            } else if (st.away && ++st.dp == 2) {
                st.away = false; st.inDp = true; st.dpSince = now; st.dpAlerted = false;
            }
            // Unlike the stop alert, stopMin of 0 or less does not turn this off; it falls back to
            // 5 min.
            int idleMin = cfg.optInt("stopMin", 5) > 0 ? cfg.optInt("stopMin", 5) : 5;
            // Fires once per stay, e.g. with 5 min on the first reading at least 300000 ms after
            // dpSince.
            if (st.inDp && !st.dpAlerted && now - st.dpSince >= idleMin * 60000L) {
                st.dpAlerted = true;
                if (on && on("depot"))
                    raise(idx, "depot", "🏠", name + ": parada no DP",
                            "Está parada há " + idleMin + " min no DP.");
            }
        }
        // contador do overlay
        if (st.inDp) {
            // Written only while inDp, so the overlay counter shows only during a depot stop.
            try { snap.put("dpSince", st.dpSince); } catch (Exception ignore) {}
        }

        // bolsa quase cheia: <5% livre dispara, >10% livre desarma
        JSONArray cap = snap.optJSONArray("cap");
        // cap is [used, max]; the free fraction is (max - used) / max, e.g. 960 of 1000 gives 0.04
        // and fires. Readings between 5% and 10% keep the current state.
        if (cap != null && cap.optDouble(1) > 0) {
            double freeFrac = (cap.optDouble(1) - cap.optDouble(0)) / cap.optDouble(1);
            if (freeFrac < 0.05) {
                if (!st.cap) {
                    st.cap = true;
                    if (on && on("cap"))
                        raise(idx, "cap", "🎒", name + ": bolsa quase cheia",
                                Math.round(Math.max(0, cap.optDouble(1) - cap.optDouble(0))) + " oz livres.");
                }
            } else if (freeFrac > 0.10) st.cap = false;
        }

        // These run after the checks above, against the same snapshot, and may add overlay fields
        // to it.
        imbu(idx, snap, st, name, on);
        twitch(idx, snap, st, name, on, now);
        drops(idx, snap, st);
    }

    /**
     * Imbuements: cada item traz {item, slots:[{name,min}]}. O tempo restante
     * desconta o tempo em caçada desde que a lista chegou; avisa uma vez por
     * imbuement quando faltam até imbuMin minutos.
     */
    private static void imbu(int idx, JSONObject snap, Slot st, String name, boolean on) {
        long now = now();
        JSONArray list = snap.optJSONArray("imbu");
        // Only readings that carry a list replace the stored one; other readings reuse it.
        if (list != null) {
            imList[idx] = list;
            imListAt[idx] = now;
            imChar[idx] = name;
        }
        // Nothing runs with no list, or when the current character's name differs from the one the
        // list came with.
        if (imList[idx] == null || !name.equals(imChar[idx])) return;
        // The minutes in a list count from its arrival, so a new list restarts the accumulated
        // hunt time.
        if (imListAt[idx] != st.imAt) {
            st.imAt = imListAt[idx];
            st.imHunt = 0;
            st.imLast = now;
        }
        // sem inHunt conhecido, conta como em caçada
        if (!snap.has("inHunt") || snap.isNull("inHunt") || snap.optBoolean("inHunt"))
            st.imHunt += Math.min(now - st.imLast, 60000L);
        // Each call adds at most 60 s of hunt time since the last call, so a long gap between
        // readings counts as one minute. imLast moves on even when the account is not hunting.
        st.imLast = now;
        int imbuMin = num("imbuMin", 10);
        // Stays MAX_VALUE when no slot has minutes; then imbuLeft is not written.
        int minLeft = Integer.MAX_VALUE;
        for (int i = 0; i < imList[idx].length(); i++) {
            JSONObject item = imList[idx].optJSONObject(i);
            if (item == null) continue;
            JSONArray itemSlots = item.optJSONArray("slots");
            if (itemSlots == null) continue;
            for (int j = 0; j < itemSlots.length(); j++) {
                JSONObject im = itemSlots.optJSONObject(j);
                if (im == null || im.isNull("min")) continue;
                String key = item.optString("item") + "|" + im.optString("name");
                // Listed minutes minus hunted minutes, rounded, e.g. min 30 and imHunt 1200000 ms
                // (20 min) give 10.
                int left = (int) Math.round(im.optInt("min") - st.imHunt / 60000.0);
                minLeft = Math.min(minLeft, left);
                // Above imbuMin + 2 the key is forgotten, so a renewed imbuement can alert again.
                // The key is recorded from imbuMin + 2 down to -10 even when the alert is off or
                // the plan is free.
                if (left > imbuMin + 2) st.imDone.remove(key);
                else if (left >= -10 && !st.imDone.contains(key)) {
                    st.imDone.add(key);
                    if (on && on("imbu"))
                        raise(idx, "imbu", "✨", name + ": imbuement acabando",
                                im.optString("name", "imbuement")
                                        + (item.optString("item").isEmpty() ? "" : " (" + item.optString("item") + ")")
                                        + " — faltam ~" + Math.max(0, left) + " min.");
                }
            }
        }
        if (minLeft != Integer.MAX_VALUE) {
            // Overdue imbuements show as 0 on the overlay.
            try { snap.put("imbuLeft", Math.max(0, minLeft)); } catch (Exception ignore) {}
        }
    }

    /**
     * Estado da TV da Twitch no snapshot ("tv"): "desl" (Twitch desligada pro
     * slot), "on", "off" (com tvOff em ms), "none" (nunca mostrou) ou null.
     * Avisa quando fica desligada por mais de 90 s.
     */
    private static void twitch(int idx, JSONObject snap, Slot st, String name, boolean on, long now) {
        try {
            // While Games.noTw marks the slot, it reports "desl" and resets all TV state.
            if (idx >= 0 && idx < Games.noTw.length && Games.noTw[idx]) {
                st.twHad = false; st.twOffSince = 0; st.twAlerted = false;
                snap.put("tv", "desl");
                return;
            }
            // A missing or null twitch field leaves the off timer as it is.
            if (!snap.has("twitch") || snap.isNull("twitch")) {
                snap.put("tv", JSONObject.NULL);
                return;
            }

            JSONArray tw = snap.optJSONArray("twitch");
            // A non-empty list means the TV is on and clears the off timer and the alert.
            if (tw != null && tw.length() > 0) {
                st.twHad = true; st.twOffSince = 0; st.twAlerted = false;
                snap.put("tv", "on");
                return;
            }
            // An empty list before any bonus was ever seen reports "none" and starts no timer.
            if (!st.twHad) {
                snap.put("tv", "none");
                return;
            }
            // The first empty reading after bonuses were seen starts the timer; tvOff is the
            // elapsed ms.
            if (st.twOffSince == 0) st.twOffSince = now;
            snap.put("tv", "off");
            snap.put("tvOff", now - st.twOffSince);
            // Fires once per off period, e.g. readings at 0 s and 95 s after going off alert on
            // the 95 s reading.
            if (!st.twAlerted && now - st.twOffSince > 90000L) {
                st.twAlerted = true;
                if (on && on("tv"))
                    raise(idx, "tv", "📺", name + ": a TV parou",
                            "O jogo não mostra mais os bônus da Twitch. Abra a conta para conferir o player.");
            }
        } catch (Exception ignore) {}
    }

    /** Tela de senha: se a conta estava logada e voltou pro login, foi deslogada. */
    static void password(int idx, boolean loggedOut) {
        // Alerts only on the change from logged in; setting loggedIn false stops a repeat on later
        // login screens until feed marks the account logged in again.
        Slot st = slots[idx];
        if (loggedOut && Boolean.TRUE.equals(st.loggedIn))
            if (rank() >= 1 && on("logout"))
                raise(idx, "logout", "🔑", (st.name.isEmpty() ? "Conta " + (idx + 1) : st.name) + " foi deslogada",
                        "A conta voltou para a tela de login. Entre de novo para continuar.");
        st.loggedIn = !loggedOut;
    }

    /**
     * Horário "H:MM[:SS]" de um texto do chat, em epoch ms de hoje; mais de
     * 2 min no futuro vira ontem. null sem horário.
     */
    private static final Pattern DROP_CHAT_AT = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?");

    /**
     * Takes the first H:MM[:SS] match in the text. The date is today by the device clock, but it
     * is compared with now(), which includes skew. E.g. at 00:01, "23:59" lands more than 2 min
     * ahead and moves back to yesterday.
     */
    private static Long chatAt(String t) {
        Matcher mt = DROP_CHAT_AT.matcher(t == null ? "" : t);
        if (!mt.find()) return null;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(mt.group(1)));
        c.set(Calendar.MINUTE, Integer.parseInt(mt.group(2)));
        c.set(Calendar.SECOND, mt.group(3) != null ? Integer.parseInt(mt.group(3)) : 0);
        c.set(Calendar.MILLISECOND, 0);
        long at = c.getTimeInMillis();
        if (at > now() + 120000) at -= 24L * 3600000L;
        return at;
    }

    /** Dedupe de avisos: slot+tipo+título, 60 s. */
    private static final Map<String, Long> lastRaise = new HashMap<>();

    /** Se a lista {@code key} da cfg contém {@code name} (sem diferenciar maiúsculas). */
    private static boolean inList(String key, String name) {
        // A missing or non-array key matches nothing.
        JSONArray a = cfg.optJSONArray(key);
        if (a == null) return false;
        for (int i = 0; i < a.length(); i++)
            if (a.optString(i).equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * Drops novos: vão pra API e, se forem de jogador, item ou boss das listas
     * da cfg e recentes, viram aviso. Na primeira leitura só entram os que têm
     * horário no chat.
     */
    private static void drops(int idx, JSONObject snap, Slot st) {
        JSONArray all = snap.optJSONArray("drops");
        if (all == null) return;
        JSONArray fresh = new JSONArray();
        long now = now();
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.optJSONObject(i);
            if (d == null) continue;
            String who = d.optString("who"), item = d.optString("item"), boss = d.optString("boss");
            String t = d.optString("t");
            // Entries missing who, item or boss are skipped and never marked as seen.
            if (who.isEmpty() || item.isEmpty() || boss.isEmpty()) continue;
            String key = t + "|" + who + "|" + item + "|" + boss;
            // The key includes the chat text t, so the same drop with different time text counts
            // as new. A key stays marked as seen even when the entry is skipped below.
            if (!dropSeen.add(key)) continue;
            Long realAt = chatAt(t);
            // Uses the chat time when present; otherwise now, except on the slot's first drop
            // reading, where entries without a time are skipped for good.
            Long notifyAt = realAt != null ? realAt : (st.dropInit ? now : null);
            if (notifyAt == null) continue;
            // Every new drop with a time goes to the API, whatever the plan or the lists.
            try { fresh.put(new JSONObject().put("who", who).put("item", item).put("boss", boss).put("at", notifyAt)); }
            catch (Exception ignore) {}
            if (rank() < 1 || !on("drop")) continue;
            // só avisa drops dos últimos 15 min e não anteriores à abertura do app (folga de 2 min)
            if (notifyAt < Math.max(appStart, now - 900000L) - 120000) continue;
            boolean isTeam = inList("players", who), bigThing = inList("items", item) || inList("bosses", boss);
            if (!isTeam && !bigThing) continue;
            raise(idx, "drop", "💎", "Caiu " + item + "!",
                    (isTeam ? "👤 " : "🎯 ") + who + " · " + boss);
        }
        // Set after the loop, so the whole first reading uses the first-reading rule.
        st.dropInit = true;
        // FIFO: descarta os mais antigos
        while (dropSeen.size() > 1500) dropSeen.remove(dropSeen.iterator().next());
        if (fresh.length() > 0) postDrops(fresh);
    }

    /** POST dos drops em outra thread; sem token ou em simulação não manda nada. */
    private static void postDrops(JSONArray fresh) {
        String token = cfg.optString("token", "");
        // Nothing is sent without a token or while simulating, and the batch is not kept for
        // later.
        if (token.isEmpty() || simulating) return;
        // One thread per batch; the response code is read only so the request completes, and the
        // result is ignored.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(API + "/v2/drops").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                c.setRequestProperty("content-type", "application/json");
                c.setRequestProperty("authorization", "Bearer " + token);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(new JSONObject().put("drops", fresh).toString()
                            .getBytes(StandardCharsets.UTF_8));
                }
                c.getResponseCode();
            } catch (Exception ignore) {  // falhou: não tenta de novo
            } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }

    // ===== registro =====

    static void raise(int idx, String feature, String icon, String title, String detail) {
        long now = now();
        // The title is part of the key, so low-life alerts with different percentages are not
        // treated as repeats.
        String key = idx + ":" + feature + ":" + title;
        Long prev = lastRaise.get(key);
        // A repeat within 60 s is dropped completely: no log entry, notification or listener call.
        if (prev != null && now - prev < 60000L) return;
        lastRaise.put(key, now);
        JSONObject a = new JSONObject();
        try {
            a.put("id", nextId++).put("slot", idx).put("kind", feature)
                    .put("icon", icon).put("title", title).put("detail", detail).put("at", now);
        } catch (Exception ignore) {}
        JSONArray nl = new JSONArray();
        nl.put(a);
        // Rebuilds the log with the new alert first, followed by older entries until there are
        // MAX_LOG.
        for (int i = 0; i < log.length() && nl.length() < MAX_LOG; i++) nl.put(log.opt(i));
        log = nl;
        sp.edit().putString("log", log.toString()).putInt("nextId", nextId).apply();
        notify(a);
        // Reads the static field once, so the null check and the call use the same listener; it
        // runs on the caller's thread.
        Listener l = listener;
        if (l != null) l.onAlert(a);
    }

    /** Notificação do sistema; tocar abre a MainActivity no slot do aviso. */
    @SuppressLint("MissingPermission")
    private static void notify(JSONObject a) {
        // With notifications disabled, the alert is still logged and the listener still gets it.
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra("slot", a.optInt("slot", -1));
        // Gives each alert its own PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite
        // another alert's slot extra; ids repeat after 100000, e.g. id 7 gives 1007.
        int requestCode = (a.optInt("id") % 100000) + 1000;
        PendingIntent pi = PendingIntent.getActivity(ctx, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notify below uses a tag per slot and kind with the fixed id 2, so a newer alert of
        // the same slot and kind replaces the one still shown.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH)
                .setSmallIcon(R.drawable.ic_stat_ellavex)
                .setContentTitle(a.optString("icon") + " " + a.optString("title"))
                .setContentText(a.optString("detail"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(a.optString("detail")))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setWhen(a.optLong("at"));
        // sem a permissão de notificação o notify lança SecurityException: ignora
        try { NotificationManagerCompat.from(ctx).notify(
                String.format(Locale.ROOT, "aviso-%d-%s", a.optInt("slot"), a.optString("kind")), 2, b.build()); }
        catch (SecurityException ignore) {}
    }

    static void test() {
        // Slot -1 is never used to index slots on this path; the notification carries slot -1.
        raise(-1, "test", "🔔", "Teste de aviso", "É assim que os avisos vão chegar no celular.");
        // Clears the whole dedupe map, so every pending 60 s window on every slot resets too.
        lastRaise.clear();   // o teste não pode ficar mudo por dedupe
    }
}
