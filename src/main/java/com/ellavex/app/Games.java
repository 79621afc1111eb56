/*
 * Hosts up to four game WebViews, one per slot, opening them one at a time and stacking them on a
 * layer above the given web root at rectangles supplied by layout(), or moving them into a nearly
 * invisible overlay window while the screen is off or the app is in the background. init() must
 * run first, because open(), place() and the popup code return early while the activity or screen
 * layer is null. A tick on the main-looper handler runs a read script in each view every 3 or 6 s.
 * It forwards the parsed JSON to the listener and uses the answer times to close and reopen views
 * that stop loading or responding. A low-priority thread records main-thread stalls in shared
 * preferences, and diag() gathers those together with process exit reasons and per-slot state.
 * Every per-slot array is indexed 0..SLOTS-1 and is reset when openNow() creates a new view for
 * that slot.
 */
package com.ellavex.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.WebViewRenderProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Static-only holder for the slot state; the private constructor blocks instances.
 */
public final class Games {
    private Games() { }

    /**
     * Receives null instead of a read when the slot is closed or its reads have failed for over 60
     * s.
     */
    interface Listener { void onRead(int slot, JSONObject read); }
    /**
     * Called only when a slot's portrait PNG data URL differs from the one stored before.
     */
    interface FaceListener { void onFace(int slot, String dataUrl); }
    /**
     * Called when the floating handle label is tapped.
     */
    interface HandleListener { void onHandle(); }
    /**
     * Called when the rotate button is tapped, after it has hidden itself.
     */
    interface RotateListener { void onRotate(); }
    /**
     * The click handlers and sendRead copy each listener into a local before the null check, so
     * the value they test is the value they call.
     */
    static Listener listener;
    static FaceListener faceListener;
    static HandleListener handleListener;
    static RotateListener rotateListener;

    public static final int SLOTS = 4;
    /**
     * How long watch() waits for the answer to its "1" ping before it rescues the view.
     */
    static final long PING_MS = 5000L;
    /**
     * The watchdog counts a main-thread delay above this as a stall. Its loop sleeps 1 s, so a
     * healthy thread shows about 1000 ms, and this means roughly 2 s without an answer.
     */
    private static final long STALL_MS = 3000L;
    /**
     * Gap between moving one view into the overlay window and moving the next, or between bringing
     * them back one by one.
     */
    static final long STAGE_MS = 1200L;
    /**
     * Page that rescues and renderer crashes reopen, and that openNow() uses when the requested
     * URL is null or not https.
     */
    static final String HOME = "https://huntera.com.br/game";
    /**
     * Alert body shown after a rescue reopens a slot, and after a renderer that rescue()
     * terminated on purpose is reported gone.
     */
    private static final String RESCUE_TXT = "Ela ficou vazia ou parou de responder (internet lenta ou o celular sem mem\u00f3ria) e foi aberta de novo. Se voltou para a escolha de personagem, toque em Jogar para a Twitch voltar a contar.";
    
    /**
     * A view with progress under 100 for longer than this is rescued, but only once it has
     * finished at least one page.
     */
    static final long LOADING_MS = 180_000L;
    /**
     * A second rescue within 10 minutes of the previous one does not reopen the slot; it raises
     * one warning alert instead.
     */
    static final long RESCUE_GAP = 600_000L;
    /**
     * readAll() rescues a slot whose read script has gone unanswered for more than 2 minutes and
     * for at least 10 ticks.
     */
    static final long HUNG_MS = 120_000L;
    /**
     * Delay after creation before watch() checks that the page finished and that the view answers
     * JavaScript.
     */
    static final long WATCH_MS = 30_000L;

    // Últimas linhas de diagnóstico de cada tela (até 8).
    private static final ArrayDeque<String>[] dLog = new ArrayDeque[SLOTS];
    static { for (int i = 0; i < SLOTS; i++) dLog[i] = new ArrayDeque<>(); }

    /**
     * Null means the slot is closed. Callbacks compare their view against this entry, so calls
     * from a replaced or destroyed view are ignored.
     */
    private static final WebView[] views = new WebView[SLOTS];
    /**
     * Last width and height above 10 px for each slot, reused when the rectangle is hidden so an
     * off-screen view keeps its size.
     */
    private static final int[][] sizes = new int[SLOTS][];
    private static android.content.Context appCtx;
    /**
     * Pause after one queued open completes before pumpOpen() starts the next.
     */
    static final long OPEN_GAP    = 4_000L;
    /**
     * Longest wait for onPageFinished before the queue moves on anyway.
     */
    static final long OPEN_MAX    = 12_000L;
    /**
     * URL saved by open() and read when the slot reaches the front of the queue.
     */
    private static final String[] openUrl  = new String[SLOTS];
    /**
     * Completion for the open in flight. It is run once by opened(), by the OPEN_MAX timeout, or
     * straight away when no view was created.
     */
    private static final Runnable[] openNext = new Runnable[SLOTS];
    // Último uptimeMillis em que a thread principal respondeu ao vigia.
    private static volatile long pong = 0;

    // Vigia: outra thread que mede quanto a thread principal demora a
    // responder e grava as travas (mais de 3 s) nas preferências "vigia".
    private static Thread vigia;

    /**
     * Binds to the current activity. It can be called again after the activity is recreated: the
     * context wrappers of existing WebViews are re-pointed at the new activity, and a fresh screen
     * layer replaces the old one. The place() call at the end then moves each live view onto the
     * new layer, because its parent is no longer screen.
     */
    static void init(Activity act, View webRoot) {
        activity = act;
        appCtx = act.getApplicationContext();
        // Runs after appCtx is set, because startVigia() returns without starting the thread while
        // appCtx is null.
        startVigia();
        bridge = webRoot;
        // Wrappers of slots that are still open now report the new activity as their base context,
        // so their WebViews do not keep the old one.
        for (MutableContextWrapper ctx : ctxs) {
            if (ctx != null) ctx.setBaseContext(act);
        }

        // The screen layer goes into the same parent as webRoot and is added after it, so it is
        // drawn above the web root.
        ViewGroup parent = (ViewGroup) webRoot.getParent();
        if (screen != null && screen.getParent() != null) {
            ((ViewGroup) screen.getParent()).removeView(screen);
        }
        screen = new FrameLayout(act);
        screen.setClipChildren(true);
        parent.addView(screen, new ViewGroup.LayoutParams(-1, -1));

        // Density converts the dp sizes below to pixels. For example, 14 dp at density 3 gives 42
        // px of padding.
        float d = act.getResources().getDisplayMetrics().density;
        handle = new TextView(act);
        handle.setTextColor(Color.WHITE);
        handle.setTextSize(12f);
        handle.setTypeface(Typeface.DEFAULT_BOLD);
        handle.setPadding(Math.round(14 * d), Math.round(3 * d),
                Math.round(14 * d), Math.round(5 * d));
        GradientDrawable hb = new GradientDrawable();
        hb.setColor(0xCC0F1D36);
        hb.setStroke(Math.round(1 * d), 0xAAF5C451);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // two bottom corners are rounded.
        hb.setCornerRadii(new float[] { 0, 0, 0, 0, 12 * d, 12 * d, 12 * d, 12 * d });
        handle.setBackground(hb);
        // The raised Z, together with bringToFront() in place(), keeps the handle drawn above the
        // game views.
        handle.setTranslationZ(40 * d);
        // Stays hidden until place() finds handle text while the app is awake and in the
        // foreground.
        handle.setVisibility(View.GONE);
        handle.setOnClickListener(v -> {
            HandleListener cb = handleListener;
            if (cb != null) cb.onHandle();
        });
        screen.addView(handle, new FrameLayout.LayoutParams(-2, -2));

        rotate = new TextView(act);
        rotate.setText("\u27F3");
        rotate.setTextColor(Color.WHITE);
        rotate.setTextSize(24f);
        rotate.setGravity(android.view.Gravity.CENTER);
        GradientDrawable rb = new GradientDrawable();
        rb.setShape(GradientDrawable.OVAL);
        rb.setColor(0xDD0F1D36);
        rb.setStroke(Math.round(1.5f * d), 0xCCF5C451);
        rotate.setBackground(rb);
        rotate.setTranslationZ(41 * d);
        rotate.setVisibility(View.GONE);
        // Cancels the pending auto-hide so it cannot fire after the button has been shown again.
        rotate.setOnClickListener(v -> {
            handler.removeCallbacks(HIDE_ROTATE);
            rotate.setVisibility(View.GONE);
            RotateListener cb = rotateListener;
            if (cb != null) cb.onRotate();
        });
        // The rotate button is a 52 dp circle, kept 18 dp in from the bottom-end corner.
        int size = Math.round(52 * d);
        int margin = Math.round(18 * d);
        FrameLayout.LayoutParams rlp =
                new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
        rlp.setMargins(margin, margin, margin, margin);
        screen.addView(rotate, rlp);

        // Scripts are loaded once and kept across later init() calls. If the read script is
        // missing, readAll() does nothing; if the Twitch script is missing, it is simply not
        // injected.
        if (readJs == null) readJs = asset(act, "public/leitor.js");
        if (twitchJs == null) twitchJs = asset(act, "public/twitch-keep.js");
        Alerts.init(appCtx);
        // Attaches and positions any views that are already open.
        place();

        // Starts a single tick chain; later init() calls find ticking set and do not add a second
        // one.
        if (!ticking) {
            ticking = true;
            handler.postDelayed(tick, 3000L);
        }
    }

    /**
     * A single shared instance, so removeCallbacks() in showRotate() and in the click handler can
     * cancel the pending hide.
     */
    private static final Runnable HIDE_ROTATE = () -> {
        if (Games.rotate != null) Games.rotate.setVisibility(View.GONE);
    };

    /**
     * Reads the whole asset as UTF-8. Any failure, including a missing file, returns null.
     */
    private static String asset(android.content.Context ctx, String name) {
        try (java.io.InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns "chars" only while the slot's current URL contains the character-selection path.
     * Closed or out-of-range slots give an empty string.
     */
    static String page(int slot) {
        WebView wv = (slot >= 0 && slot < SLOTS) ? views[slot] : null;
        String url = wv != null ? wv.getUrl() : null;
        if (url != null && url.contains("huntera.com.br/characters")) return "chars";
        return "";
    }

    /**
     * A slot that is still waiting in the open queue counts as not open.
     */
    static boolean isOpen(int slot) {
        return slot >= 0 && slot < SLOTS && views[slot] != null;
    }
    static int openCount() {
        int n = 0;
        for (WebView wv : views) if (wv != null) n++;
        return n;
    }
    /**
     * Overlay permission. place() needs it before it uses the floating window, and readAll() needs
     * it before it applies hang timers in the background.
     */
    static boolean canOverlay(android.content.Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }

    /**
     * Ignored for out-of-range slots, before init(), and for slots that are already open or
     * queued, so repeated calls cannot open a slot twice. For example, open(0) then open(1) opens
     * slot 0 now, and slot 1 opens 4 s after slot 0 finishes loading, or at most 12 s plus 4 s
     * later.
     */
    static void open(int slot, String url) {
        if (slot < 0 || slot >= SLOTS || activity == null || views[slot] != null
                || openQ.contains(slot)) return;
        openUrl[slot] = url;
        openQ.add(slot);
        pumpOpen();
    }

    /**
     * True from the start of one open until OPEN_GAP after it completes; during that time
     * pumpOpen() leaves the queue alone.
     */
    private static boolean openBusy = false;
    /**
     * Takes the next queued slot, creates its view, and arms a completion that frees the queue
     * after OPEN_GAP. The completion fires on the first page finish, on close, or after OPEN_MAX.
     */
    private static void pumpOpen() {
        if (openBusy) return;
        Integer next = openQ.poll();
        if (next == null) return;
        final int slot = next;
        // Slots opened some other way, or a missing activity, are skipped by recursing to the next
        // entry.
        if (views[slot] != null || activity == null) { pumpOpen(); return; }
        openBusy = true;
        // Several triggers can call the completion; this flag lets only the first one release the
        // queue.
        final boolean[] done = { false };
        final Runnable complete = () -> {
            if (done[0]) return;
            done[0] = true;
            // Clears the slot's pending completion, so later page finishes in opened() find
            // nothing to run.
            if (openNext[slot] != null) openNext[slot] = null;
            handler.postDelayed(() -> { openBusy = false; pumpOpen(); }, OPEN_GAP);
        };
        openNext[slot] = complete;
        handler.postDelayed(complete, OPEN_MAX);
        openNow(slot, openUrl[slot]);
        // openNow() created no view, so the queue is released at once instead of waiting 12 s.
        if (views[slot] == null) complete.run();
    }

    /**
     * Called on every page finish and on close. It has an effect only while an open for that slot
     * is still pending.
     */
    private static void opened(int slot) {
        Runnable r = (slot >= 0 && slot < SLOTS) ? openNext[slot] : null;
        if (r != null) r.run();
    }

    /**
     * Removes query strings, meaning each '?' up to the next whitespace or quote, and then
     * truncates. For example, "x?a=1 y" becomes "x y"; with n=3, "abcdef" becomes "abc…".
     */
    private static String clip(String s, int n) {
        if (s == null) return "";
        String limpo = s.replaceAll("\\?[^\\s'\"]*", "");
        return limpo.length() > n ? limpo.substring(0, n) + "…" : limpo;
    }

    /**
     * Shortens a URL for diagnostics. The game's own host is left out, its subdomains keep up to 4
     * path segments, other hosts keep 3, and each segment is cut to 24 characters. For example,
     * another host with segments a/b/c/d gives "host/a/b/c/…". Parse failures give an empty
     * string.
     */
    private static String path(String url) {
        try {
            android.net.Uri u = android.net.Uri.parse(url);
            String host = u.getHost() == null ? "" : u.getHost();
            java.util.List<String> segs = u.getPathSegments();
            StringBuilder out = new StringBuilder(host.equals("huntera.com.br") ? "" : host);
            int max = host.endsWith("huntera.com.br") ? 4 : 3;
            for (int i = 0; i < segs.size() && i < max; i++) {
                String s = segs.get(i);
                out.append('/').append(s.length() > 24 ? s.substring(0, 24) + "…" : s);
            }
            if (segs.size() > max) out.append("/…");
            // A URL with neither a kept host nor any path segments is shown as "/".
            return out.length() == 0 ? "/" : out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Appends a timestamped line of at most 160 characters to the slot's diagnostic log and drops
     * the oldest lines beyond 8.
     */
    private static void dAdd(int slot, String linha) {
        ArrayDeque<String> linhas = dLog[slot];
        linhas.addLast(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())
                + " " + clip(linha, 160));
        while (linhas.size() > 8) linhas.removeFirst();
    }

    /**
     * Starts the watchdog at most once, and only after appCtx is known. Each second it reads how
     * old the main thread's last pong is and posts a new pong update. While the main thread is
     * blocked, that update cannot run, so the measured delay keeps growing. For example, after a
     * block starting at t=0 the delay reads about 1, 2, 3 and then 4 s, and the stall is recorded
     * at the reading above 3000 ms.
     */
    static void startVigia() {
        if (vigia != null || appCtx == null) return;
        final android.content.SharedPreferences ds = appCtx.getSharedPreferences("vigia", 0);
        final Thread ui = Looper.getMainLooper().getThread();
        // Starting fresh keeps the first reading from including time from before the thread
        // existed.
        pong = SystemClock.uptimeMillis(); // começa limpo
        vigia = new Thread(() -> {
            JSONObject travado = null;
            long inicio = 0;
            for (;;) {
                // Interrupting the thread ends it; nothing else stops the loop.
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                long agora = SystemClock.uptimeMillis();
                long atraso = agora - pong;
                handler.post(() -> pong = SystemClock.uptimeMillis());
                try {
                    if (atraso > STALL_MS && travado == null) {
                        // Entrou em pane: o retorno do relógio só chega quando o
                        // app volta, então a duração começa a contar do momento
                        // em que ele foi visto parado, não de agora.
                        inicio = agora - atraso;
                        travado = new JSONObject();
                        // Wall-clock estimate of when the main thread last answered, i.e. when the
                        // stall began.
                        travado.put("at", System.currentTimeMillis() - atraso);
                        travado.put("bg", background);
                        travado.put("sleep", sleeping);
                        boolean vivo = false;
                        // "back" records whether any slot was waiting to return from the overlay
                        // window when the stall started.
                        for (boolean h : held) vivo |= h;
                        travado.put("back", vivo);
                        // Onde a thread principal está parada agora (até 12 quadros).
                        org.json.JSONArray tr = new org.json.JSONArray();
                        int n = 0;
                        // The stack is sampled when the stall is detected, which can be a few
                        // seconds after it began.
                        for (StackTraceElement e : ui.getStackTrace()) {
                            if (n++ >= 12) break;
                            String cl = e.getClassName();
                            // Shortens Chromium class names by dropping the leading "org.".
                            if (cl.startsWith("org.chromium.")) cl = cl.substring(4);
                            tr.put(cl + "." + e.getMethodName()
                                    + (e.getLineNumber() > 0 ? ":" + e.getLineNumber() : ""));
                        }
                        travado.put("trace", tr);
                        travado.put("ms", atraso);
                        // A new stall appends an entry instead of replacing the previous one.
                        salvarTrava(ds, travado, true);
                    } else if (travado != null) {
                        if (atraso > STALL_MS) {
                            // Ainda parado: a duração cresce e a entrada é
                            // regravada a cada ~5 s.
                            long ms = agora - inicio;
                            travado.put("ms", ms);
                            // ms grows by about 1000 per pass, so this is true about once in each
                            // 5 s window. For example, 10,300 ms saves and 11,300 ms does not.
                            if (ms % 5000L < 1000)
                                salvarTrava(ds, travado, false);
                        } else {
                            // After recovery, atraso is the time since the main thread answered
                            // again. The final duration therefore runs from inicio to that answer,
                            // not to now.
                            travado.put("ms", agora - inicio - atraso);
                            salvarTrava(ds, travado, false);
                            travado = null;
                        }
                    }
                } catch (Exception e) { /* diagnóstico nunca atrapalha o app */ }
            }
        }, "if-vigia");
        // Daemon, so the watchdog never keeps the process alive by itself.
        vigia.setDaemon(true);
        vigia.setPriority(Thread.MIN_PRIORITY + 1); // baixa
        vigia.start();
    }

    // Guarda as últimas 5 travas. Com comAviso=false a última entrada, ainda
    // sendo medida, é substituída em vez de somada.
    private static void salvarTrava(android.content.SharedPreferences ds,
                                    JSONObject registro, boolean comAviso) {
        try {
            org.json.JSONArray arq = new org.json.JSONArray(
                    ds.getString("lista", "[]"));
            org.json.JSONArray novo = new org.json.JSONArray();
            // When replacing, the last stored entry is the one still being measured for this
            // stall.
            if (!comAviso && arq.length() > 0) arq.remove(arq.length() - 1);
            arq.put(new JSONObject(registro.toString()));
            // Keeps the 5 newest. For example, 5 stored plus 1 new gives indices 1..5.
            for (int i = Math.max(0, arq.length() - 5); i < arq.length(); i++)
                novo.put(arq.get(i));
            ds.edit().putString("lista", novo.toString()).apply();
        } catch (Exception ignore) { }
    }

    // Travas gravadas pelo vigia.
    static JSONArray stalls() {
        // Returns an empty array before init() or when the stored text cannot be parsed.
        try {
            if (appCtx == null) return new org.json.JSONArray();
            return new org.json.JSONArray(appCtx.getSharedPreferences("vigia", 0)
                    .getString("lista", "[]"));
        } catch (Exception e) {
            return new org.json.JSONArray();
        }
    }

    /**
     * Turns an exit reason code into a short Portuguese label; unknown codes show their number.
     */
    private static String exitWhy(int r) {
        switch (r) {
            case ApplicationExitInfo.REASON_ANR:              return "travou (não respondia)";
            case ApplicationExitInfo.REASON_CRASH:            return "erro no app";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:     return "erro no app (nativo)";
            case ApplicationExitInfo.REASON_LOW_MEMORY:       return "falta de memória";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:return "permissão mudou";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "uso excessivo de bateria/CPU";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
            case ApplicationExitInfo.REASON_USER_STOPPED:     return "fechado pela pessoa";
            case ApplicationExitInfo.REASON_SIGNALED:         return "fechado pelo sistema";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "falhou ao abrir";
            case ApplicationExitInfo.REASON_EXIT_SELF:        return "fechou sozinho";
            case ApplicationExitInfo.REASON_FREEZER:          return "congelado pelo sistema";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:  return "atualização do app";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:  return "uma parte do app caiu";
            default:                                          return "outro motivo (" + r + ")";
        }
    }

    /**
     * Needs API 30 or later. It asks for up to 16 past exits of this package, keeps only records
     * for the main process, and stops after 4. Any failure returns what was collected so far.
     */
    private static JSONArray exits() {
        JSONArray out = new JSONArray();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || appCtx == null) return out;
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    appCtx.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            java.util.List<ApplicationExitInfo> list =
                    am.getHistoricalProcessExitReasons(appCtx.getPackageName(), 0, 16);
            boolean temANR = false;
            for (ApplicationExitInfo e : list) {
                if (!appCtx.getPackageName().equals(e.getProcessName())) continue;
                if (out.length() >= 4) break;
                JSONObject o = new JSONObject();
                o.put("at", e.getTimestamp());
                o.put("why", exitWhy(e.getReason()));
                // Importance values at or below IMPORTANCE_VISIBLE mean the process was visible
                // when it died.
                o.put("front", e.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
                // PSS is reported in kilobytes; dividing by 1024 gives whole megabytes.
                o.put("mb", e.getPss() / 1024);
                // Nome do processo, quando não é o principal.
                String pn = e.getProcessName();
                if (pn != null && !pn.equals(appCtx.getPackageName()))
                    o.put("proc", pn.replace(appCtx.getPackageName(), ""));
                String desc = e.getDescription();
                if (desc != null) {
                    if (desc.length() > 140) desc = desc.substring(0, 140) + "…";
                    o.put("desc", desc);
                }
                // Only the first ANR in the list gets its main-thread stack read.
                if (e.getReason() == ApplicationExitInfo.REASON_ANR && !temANR) {
                    o.put("trace", anrMain(e));
                    temANR = true;
                }
                out.put(o);
            }
        } catch (Exception ignore) { }
        return out;
    }

    // Pilha da thread main tirada do relatório de ANR do sistema (até 12 linhas).
    private static JSONArray anrMain(ApplicationExitInfo info) {
        JSONArray t = new JSONArray();
        try (java.io.InputStream in = info.getTraceInputStream()) {
            if (in == null) return t;
            java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            String linha;
            boolean na = false;
            int n = 0;
            while ((linha = br.readLine()) != null && n++ < 20000) {
                if (!na) {
                    // A thread principal se chama "main"; pelo nome sai certo.
                    if (linha.startsWith("\"main\"")) { na = true; t.put(linha.length() > 90
                            ? linha.substring(0, 90) : linha); }
                    continue;
                }
                if (linha.trim().isEmpty() || t.length() >= 12) break;
                String l = linha.trim();
                if (l.startsWith("at ") || l.startsWith("- ") || l.startsWith("native:") || l.startsWith("| state="))
                    t.put(l.length() > 110 ? l.substring(0, 110) : l);
            }
        } catch (Exception ignore) { }
        return t;
    }

    interface DiagDone { void done(JSONObject diag); }

    /**
     * Builds a diagnostic report and calls cb exactly once. With no views open it calls at once.
     * Otherwise it waits until every open view has answered a probe script or 2.5 s have passed,
     * whichever comes first. Slots that never answered keep responde=false and have no page
     * object.
     */
    static void diag(DiagDone cb) {
        JSONObject raiz = new JSONObject();
        JSONArray slots = new JSONArray();
        final boolean[] feito = { false };
        final int[] pend = { 0 };
        // The feito flag makes sure cb runs only once, whether the last probe or the 2.5 s timeout
        // comes first.
        Runnable envia = () -> {
            if (feito[0]) return;
            feito[0] = true;
            try { raiz.put("slots", slots); } catch (Exception ignore) { }
            cb.done(raiz);
        };
        try {
            raiz.put("device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
            raiz.put("android", android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")");
            android.content.pm.PackageInfo wv = appCtx != null
                    ? WebViewCompat.getCurrentWebViewPackage(appCtx) : null;
            raiz.put("webview", wv == null ? "?" : wv.packageName + " " + wv.versionName);
            raiz.put("profiles", WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE));
            raiz.put("overlay", appCtx != null && canOverlay(appCtx));
            raiz.put("background", background);
            raiz.put("sleeping", sleeping);
            raiz.put("eco", ecoOn());
            raiz.put("queue", openQ.toString());
            raiz.put("busy", openBusy);
            android.util.DisplayMetrics dm = appCtx != null
                    ? appCtx.getResources().getDisplayMetrics() : null;
            if (dm != null)
                raiz.put("screen", dm.widthPixels + "x" + dm.heightPixels + " @" + dm.density);
            raiz.put("exits", exits());
            raiz.put("stalls", stalls());
        } catch (Exception ignore) { }
        long agora = System.currentTimeMillis();
        for (int i = 0; i < SLOTS; i++) {
            JSONObject s = new JSONObject();
            slots.put(s);
            WebView wv = views[i];
            try {
                s.put("open", wv != null);
                s.put("queued", openQ.contains(i));
                s.put("gone", dGone[i]);
                if (wv == null) continue;
                s.put("age", (agora - dCreated[i]) / 1000);
                s.put("url", path(String.valueOf(wv.getUrl())));
                s.put("progress", wv.getProgress());
                s.put("rescues", rescues[i]);
                s.put("twOff", noTw[i]);
                long l = lastAt[i];
                s.put("readAgo", l > 0 ? (agora - l) / 1000 : -1);
                // Reported only after more than one consecutive unanswered tick; a single pending
                // read shows 0.
                s.put("wait", waitSince[i] > 0 && waitN[i] > 1 ? (up() - waitSince[i]) / 1000 : 0);
                s.put("rescueWhy", dRescue[i] != null ? dRescue[i] : "");
                s.put("pop", pops[i] != null);
                s.put("held", held[i]);
                // Copies the log so the report does not hold the live deque.
                s.put("log", new JSONArray(new ArrayList<String>(dLog[i])));
                s.put("w", wv.getWidth());
                s.put("h", wv.getHeight());
                s.put("tx", (int) wv.getTranslationX());
                s.put("ty", (int) wv.getTranslationY());
                s.put("parent", wv.getParent() == null ? "nenhum"
                        : wv.getParent() == screen ? "tela" : "fundo");
                s.put("shown", wv.isShown());
                s.put("hw", wv.isHardwareAccelerated());
                s.put("responde", false);
            } catch (Exception ignore) { }
            if (wv != null) {
                pend[0]++;
                try {
                    wv.evaluateJavascript(PROBE_JS, r -> {
                        try {
                            s.put("responde", true);
                            // The callback receives the probe's string as JSON text. Wrapping it
                            // in brackets and taking element 0 unescapes it, and the inner text is
                            // then parsed as an object.
                            s.put("page", new JSONObject(new JSONArray("[" + r + "]").getString(0)));
                        } catch (Exception ignore) { }
                        if (--pend[0] == 0) envia.run();
                    });
                } catch (Exception e) {
                    // A probe that could not be sent is not counted, so the report does not wait
                    // for it.
                    pend[0]--;
                }
            }
        }
        // No probes are pending, so the report is sent now; otherwise the timer sends it if the
        // probes are slow.
        if (pend[0] <= 0) envia.run();
        else handler.postDelayed(envia, 2500);
    }

    /**
     * Uptime clock used for the hang and loading timers; unlike wall-clock time it is not changed
     * when the user sets the clock.
     */
    private static long up() { return SystemClock.uptimeMillis(); }

    /**
     * Clears rescue history, so the next rescue of this slot reopens it instead of only warning.
     */
    static void resetRescue(int slot) {
        if (slot < 0 || slot >= SLOTS) return;
        rescues[slot] = 0;
        rescueAt[slot] = 0;
        warned[slot] = false;
        dRescue[slot] = null;
    }

    /**
     * 30 s after creation, a view that has not finished a page is rescued. A view that has
     * finished is pinged with "1", and if no answer arrives within 5 s it is rescued. Both checks
     * stop if the slot now holds a different view.
     */
    private static void watch(int slot, WebView wv) {
        handler.postDelayed(() -> {
            if (views[slot] != wv) return;
            if (!loaded[slot]) {
                rescue(slot, wv, "não carregou em 30 s");
                return;
            }
            final boolean[] vivo = { false };
            try { wv.evaluateJavascript("1", r -> vivo[0] = true); }
            catch (Exception e) { return; }
            handler.postDelayed(() -> {
                if (!vivo[0] && views[slot] == wv)
                    rescue(slot, wv, "sem responder depois de abrir");
            }, PING_MS);
        }, WATCH_MS);
    }

    /**
     * Reopens a stuck slot. If the previous rescue was under 10 minutes ago, it only records and
     * raises a single warning. Otherwise it tries to terminate the renderer, so that
     * onRenderProcessGone closes and reopens the slot. If that is not supported or fails, it
     * closes the slot now and reopens the home page after 1 s.
     */
    private static void rescue(int slot, WebView wv, String why) {
        if (views[slot] != wv) return;
        long agora = System.currentTimeMillis();
        String quando = new SimpleDateFormat("HH:mm:ss", Locale.US)
                .format(new Date(agora));
        if (rescueAt[slot] > 0 && agora - rescueAt[slot] < RESCUE_GAP) {
            if (!warned[slot]) {
                warned[slot] = true;
                dRescue[slot] = quando + " travou de novo (" + why + "), não reabriu";
                Alerts.raise(slot, "reload", "⚠",
                        "Tela " + (slot + 1) + " travou de novo",
                        "Feche e abra a tela " + (slot + 1)
                        + ". Se acontecer sempre, mande o \uD83D\uDCCB Diagnóstico (\u2699 \u2192 Ajuda) no ticket do Discord.");
            }
            return;
        }
        rescueAt[slot] = agora;
        warned[slot] = false;
        rescues[slot]++;
        dRescue[slot] = quando + " " + why;
        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
                && WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_RENDERER)
                && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_TERMINATE)) {
            try {
                WebViewRenderProcess r = WebViewCompat.getWebViewRenderProcess(wv);
                // Set before terminate(), because the renderer-gone handler reads it to choose
                // RESCUE_TXT for the alert.
                killing[slot] = true;
                // A successful terminate hands the reopen to onRenderProcessGone, so nothing more
                // is done here.
                if (r != null && r.terminate()) return;
            } catch (Exception ignore) { }
            killing[slot] = false;
        }
        close(slot);
        handler.postDelayed(() -> open(slot, HOME), 1000L);
        Alerts.raise(slot, "reload", "\uD83D\uDD04",
                "Tela " + (slot + 1) + " foi reaberta",
                RESCUE_TXT);
    }

    /**
     * Serves a page's window.open by creating a login WebView in the slot's profile. It is shown
     * in a full-screen box with a title bar and a close button on the screen layer. Returning
     * false tells the opener no window was created.
     */
    private static boolean openPopup(int slot, Message msg) {
        if (activity == null || screen == null) return false;
        if (msg == null || !(msg.obj instanceof WebView.WebViewTransport)) return false;
        // One popup per slot; any previous one is torn down first.
        closePopup(slot);
        final WebView pw = new WebView(ctxs[slot] != null ? ctxs[slot] : activity);
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
                WebViewCompat.setProfile(pw, "conta" + (slot + 1));
            }
            WebSettings s = pw.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(pw, true);
            pw.setWebViewClient(new WebViewClient() {
                // A crashed popup renderer removes only this popup. Returning true keeps the app
                // process alive.
                @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                    if (pops[slot] == v) {
                        pops[slot] = null;
                        FrameLayout box = popBox[slot];
                        popBox[slot] = null;
                        if (box != null) detach(box);
                    }
                    detach(v);
                    v.destroy();
                    return true;
                }
            });
            pw.setWebChromeClient(new WebChromeClient() {
                @Override public void onCloseWindow(WebView w) {
                    // Lets the page close its own popup through window.close().
                    if (pops[slot] == w) closePopup(slot);
                }
            });
            pw.setBackgroundColor(Color.WHITE);
            float d = activity.getResources().getDisplayMetrics().density;
            final int bar = Math.round(46 * d);
            // Top padding equal to the web root's top offset keeps the title bar below whatever
            // sits above the web root.
            int topo = bridge != null ? bridge.getTop() : 0;
            final FrameLayout box = new FrameLayout(activity);
            box.setBackgroundColor(0xFF0B1630);
            // Clickable, so taps on the box do not pass through to the game views underneath.
            box.setClickable(true);
            box.setPadding(0, topo, 0, 0);
            TextView titulo = new TextView(activity);
            titulo.setText("\uD83D\uDD12 Entrar na conta \u00B7 Tela " + (slot + 1));
            titulo.setTextColor(Color.WHITE);
            titulo.setTextSize(15f);
            titulo.setTypeface(Typeface.DEFAULT_BOLD);
            titulo.setGravity(Gravity.CENTER_VERTICAL);
            titulo.setPadding(Math.round(16 * d), 0, Math.round(56 * d), 0);
            box.addView(titulo, new FrameLayout.LayoutParams(-1, bar));
            TextView fechar = new TextView(activity);
            fechar.setText("\u2715");
            fechar.setTextColor(Color.WHITE);
            fechar.setTextSize(20f);
            fechar.setGravity(Gravity.CENTER);
            fechar.setOnClickListener(v -> closePopup(slot));
            FrameLayout.LayoutParams fp =
                    new FrameLayout.LayoutParams(bar, bar);
            fp.gravity = Gravity.END | Gravity.TOP;
            box.addView(fechar, fp);
            FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(-1, -1);
            wp.topMargin = bar;
            box.addView(pw, wp);
            ((WebView.WebViewTransport) msg.obj).setWebView(pw);
            msg.sendToTarget();
            // Added last and brought to front; place() also raises it on each pass so game views
            // never cover it.
            screen.addView(box, new FrameLayout.LayoutParams(-1, -1));
            box.bringToFront();
            pops[slot] = pw;
            popBox[slot] = box;
            dAdd(slot, "janela de login aberta");
            return true;
        } catch (Exception e) {
            dAdd(slot, "janela de login: " + e.getClass().getSimpleName());
            closePopup(slot);
            try { pw.destroy(); } catch (Exception ignore) { }
            return false;
        }
    }

    /**
     * Clears the fields before detaching, so the popup's callbacks see the slot as empty. It does
     * nothing for out-of-range slots or when no popup is open.
     */
    static void closePopup(int slot) {
        if (slot < 0 || slot >= SLOTS) return;
        WebView pw = pops[slot];
        FrameLayout box = popBox[slot];
        pops[slot] = null;
        popBox[slot] = null;
        if (box != null) detach(box);
        if (pw != null) {
            detach(pw);
            try { pw.destroy(); } catch (Exception ignore) { }
        }
    }

    /**
     * Creates and starts a slot's view. A fresh MutableContextWrapper lets init() re-point it at a
     * new activity later. The inset listener consumes window insets so the page gets no system-bar
     * padding. The profile name, "conta1" for slot 0, keeps cookies and storage separate per slot
     * where profiles are supported.
     */
    private static void openNow(int slot, String url) {
        if (slot < 0 || slot >= SLOTS || activity == null || views[slot] != null) return;
        ctxs[slot] = new MutableContextWrapper(activity);
        WebView webView = new WebView(ctxs[slot]);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(
                webView, (v, insets) -> androidx.core.view.WindowInsetsCompat.CONSUMED);

        if (WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
            try { WebViewCompat.setProfile(webView, "conta" + (slot + 1)); }
            catch (Exception ignore) { }
        }

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        // Multiple windows must be allowed for onCreateWindow, and so for the login popup.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Document-start scripts are limited by origin: the Twitch keep-alive script to the player
        // origin, and the frame limiter and style helpers to the game's origin and subdomains.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                if (twitchJs != null) WebViewCompat.addDocumentStartJavaScript(
                        webView, twitchJs, new HashSet<>(Arrays.asList("https://player.twitch.tv")));
                WebViewCompat.addDocumentStartJavaScript(webView, HUNTERA_JS,
                        new HashSet<>(Arrays.asList("https://huntera.com.br", "https://*.huntera.com.br")));
            } catch (Exception e) { }
        }

        webView.setWebViewClient(new WebViewClient() {
            // Ignores stale views. The first finish marks the slot loaded, which arms the 3-minute
            // loading rescue and the watch check, and it completes the queued open.
            @Override public void onPageFinished(WebView v, String url) {
                if (views[slot] != v) return;
                loaded[slot] = true;
                opened(slot);
            }
            // While Twitch is off for the slot, requests to the blocked hosts get an empty 403.
            // Returning null lets every other request load normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                if (noTw[slot] && r != null && r.getUrl() != null && twBlocked(r.getUrl().getHost())) {
                    return new WebResourceResponse("text/plain", "utf-8", 403, "Twitch desligada",
                            null, new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }
            // Finds which slot owns the dead renderer. An orphan view is destroyed; a current one
            // is counted, closed and reopened with the home page after 1.5 s. The alert text
            // depends on whether rescue() caused the kill. Returning true keeps the app process
            // alive.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                int goneSlot = -1;
                for (int i = 0; i < SLOTS; i++) {
                    if (views[i] == v) goneSlot = i;
                }
                if (goneSlot < 0) {
                    detach(v);
                    v.destroy();
                    return true;
                }
                dGone[goneSlot]++;
                close(goneSlot);
                // The flag is read and cleared, so a later crash of the new view reports memory
                // loss instead.
                boolean porResgate = killing[goneSlot];
                killing[goneSlot] = false;
                Alerts.raise(goneSlot, "reload", "\uD83D\uDD04",
                        "Tela " + (goneSlot + 1) + " foi reaberta",
                        porResgate ? RESCUE_TXT
                        : "O celular ficou sem memória e fechou a página do jogo. Se ela voltou para a escolha de personagem, toque em Jogar.");
                final int reabre = goneSlot;
                handler.postDelayed(() -> open(reabre, HOME), 1500);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean user, Message msg) {
                // Only the slot's current view may open a popup.
                return views[slot] == v && openPopup(slot, msg);
            }
        });
        webView.setBackgroundColor(0xFF081224);
        // Resets the per-slot timers and log for the new view, so no state from a previous view
        // triggers a rescue.
        views[slot] = webView;
        loaded[slot] = false;
        waitSince[slot] = 0;
        waitN[slot] = 0;
        loadingSince[slot] = 0;
        dCreated[slot] = System.currentTimeMillis();
        dLog[slot].clear();
        watch(slot, webView);
        // Null or non-https URLs fall back to the home page.
        webView.loadUrl(url != null && url.startsWith("https://") ? url : HOME);
        Alerts.opened(slot);
        KeepAliveService.update(activity.getApplicationContext());
        place();
    }

    /**
     * Case-insensitive. It matches three exact hosts, plus any host that ends with either of the
     * two suffixes.
     */
    static boolean twBlocked(String host) {
        if (host == null) return false;
        host = host.toLowerCase();
        return host.equals("player.twitch.tv")
                || host.equals("embed.twitch.tv")
                || host.equals("clips.twitch.tv")
                || host.endsWith("ttvnw.net")
                || host.endsWith("jtvnw.net");
    }

    /**
     * Does nothing when the state does not change. Requests are filtered from the next request on;
     * reload=true also reloads the page so resources already loaded stop too.
     */
    static void setTwitch(int slot, boolean enabled, boolean reload) {
        if (slot < 0 || slot >= SLOTS || noTw[slot] == !enabled) return;
        noTw[slot] = !enabled;
        if (reload && views[slot] != null) views[slot].reload();
    }

    /**
     * Removes any queued open and runs the pending completion first, so the queue is not held for
     * a slot that is going away. Then it tears down the popup and the view, and tells the listener
     * with a null read.
     */
    static void close(int slot) {
        if (slot >= 0 && slot < SLOTS) { openQ.remove(Integer.valueOf(slot)); opened(slot); }
        closePopup(slot);
        WebView v = slot >= 0 && slot < SLOTS ? views[slot] : null;
        if (v == null) return;
        detach(v);
        views[slot] = null;
        last[slot] = null;
        faces[slot] = null;
        v.destroy();
        Alerts.closed(slot);
        sendRead(slot, null);
        KeepAliveService.update(activity.getApplicationContext());
        place();
    }

    /**
     * home=true loads the home page; false reloads whatever page is current.
     */
    static void reload(int slot, boolean home) {
        WebView v = slot >= 0 && slot < SLOTS ? views[slot] : null;
        if (v == null) return;
        if (home) v.loadUrl(HOME);
        else v.reload();
    }

    /**
     * Each entry is {x, y, width, height} relative to the web root. A null entry, or a width or
     * height of 10 px or less, hides that slot.
     */
    static void layout(int[][] rects) {
        lastRects = rects;
        place();
    }

    /**
     * Takes effect on the next place(); null text hides the handle. x is the label's centre and y
     * its top, both relative to the web root.
     */
    static void setHandle(String texto, int x, int y) {
        handleText = texto;
        handleX = x;
        handleY = y;
    }

    /**
     * A shown button hides itself after 6 s unless showRotate() is called again.
     */
    static void showRotate(boolean show) {
        if (rotate == null) return;
        handler.removeCallbacks(HIDE_ROTATE);
        rotate.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            rotate.bringToFront();
            handler.postDelayed(HIDE_ROTATE, 6000);
        }
    }

    // Tela desligada: leituras mais espaçadas, fps no mínimo e as telas vão
    // para a janela flutuante quando há permissão.
    static void setSleeping(boolean dormindo) {
        sleeping = dormindo;
        place();
    }
    static boolean isSleeping() { return sleeping; }

    // App em segundo plano: as telas seguem abertas; com holdReads ligado as
    // leituras não são repassadas ao listener.
    static void setBackground(boolean bg) {
        background = bg;
        place();
    }

    private static void sendRead(int slot, JSONObject read) {
        Listener l = listener;
        // While the app is in the background with holdReads set, even the null reads that mark a
        // closed slot are not delivered.
        if (l != null && !(background && holdReads)) l.onRead(slot, read);
    }

    /**
     * Runs once per tick. For each open view, it either tracks loading time or tracks how long the
     * last read script has gone unanswered, then sends the frame settings plus the read script.
     * Every 45 s, starting with the first tick, it also checks for a visible password field and
     * refreshes the portrait.
     */
    private static void readAll() {
        if (readJs == null) return;
        long agora = System.currentTimeMillis();
        boolean checar = agora - pwAt > 45_000L;
        if (checar) pwAt = agora;
        for (int slot = 0; slot < SLOTS; slot++) {
            WebView v = views[slot];
            if (v == null) continue;
            // Em segundo plano só conta demora de carga ou de resposta se a
            // janela flutuante pode estar no ar.
            boolean vivo = !background
                    || (appCtx != null && canOverlay(appCtx));
            long agoraMs = up();
            if (v.getProgress() < 100) {
                waitSince[slot] = 0;
                waitN[slot] = 0;
                // While the timers are not armed, or while the app is in the background without
                // overlay permission, the loading start is reset each tick, so the 3-minute count
                // starts over.
                if (vivo && loadingSince[slot] != 0) {
                    if (loaded[slot]
                            && agoraMs - loadingSince[slot] > LOADING_MS) {
                        loadingSince[slot] = 0;
                        rescue(slot, v, "carregando há 3 min");
                    }
                } else {
                    loadingSince[slot] = agoraMs;
                }
                continue;
            }
            loadingSince[slot] = 0;
            if (vivo && waitSince[slot] != 0) {
                // The wait flag is set when a script is sent and cleared when it answers. A flag
                // still set at the next tick counts one miss. Both 10 misses and 2 minutes are
                // needed, so at 3 s ticks the 2 minutes, about 41 ticks, decide it.
                if (++waitN[slot] >= 10 && agoraMs - waitSince[slot] > HUNG_MS) {
                    waitSince[slot] = 0;
                    waitN[slot] = 0;
                    rescue(slot, v, "2 min sem responder");
                    continue;
                }
            } else {
                waitSince[slot] = agoraMs;
                waitN[slot] = 0;
            }
            final int s = slot;
            // The frame settings are sent again before every read, so a page that reloaded gets
            // its limits back without waiting for place() to see a change.
            v.evaluateJavascript(fpsJs(fpsNow[slot]) + readJs, result -> {
                if (views[s] == v) { waitSince[s] = 0; waitN[s] = 0; }
                got(s, result);
            });
            if (checar) {
                v.evaluateJavascript(PW_JS, result -> {
                    // evaluateJavascript returns the boolean as JSON text, so the literal "true"
                    // is compared.
                    if (views[s] != null) Alerts.password(s, "true".equals(result));
                });
            }
            // A portrait is also fetched at once when none is stored, for example after the
            // character changed.
            if (checar || faces[slot] == null) {
                v.evaluateJavascript(FACE_JS, result -> gotFace(s, result));
            }
        }
    }

    /**
     * Only a result that starts with "{" is parsed. Image data in "pics" is dropped before the
     * read is stored or forwarded. When reads keep failing, the last one is kept for 60 s. For
     * example, with a read at 0 s and failures after it, the first tick after 60 s clears it and
     * sends null.
     */
    private static void got(int slot, String result) {
        if (views[slot] == null) return;
        JSONObject read = null;
        if (result != null && result.startsWith("{")) {
            try { read = new JSONObject(result); } catch (Exception ignore) { }
        }
        long agora = System.currentTimeMillis();
        if (read != null) {
            try {
                read.remove("pics");
                read.put("at", agora);
                Alerts.feed(slot, read);
            } catch (Exception ignore) { }
            JSONObject ant = last[slot];
            // A change of character name clears the portrait, so the next tick fetches a new one.
            if (ant != null && !ant.optString("name").equals(read.optString("name")))
                faces[slot] = null;
            last[slot] = read;
            lastAt[slot] = agora;
            sendRead(slot, read);
            KeepAliveService.refresh(appCtx);
        } else if (last[slot] != null && agora - lastAt[slot] > 60_000) {
            last[slot] = null;
            sendRead(slot, null);
        }
    }

    /**
     * The result is a JSON-encoded string and is decoded with JSONTokener. Only PNG data URLs of
     * at most 60,000 characters are accepted, and a portrait equal to the stored one is not sent
     * again.
     */
    private static void gotFace(int slot, String result) {
        if (views[slot] == null || result == null) return;
        String dataUrl;
        try {
            Object parsed = new JSONTokener(result).nextValue();
            dataUrl = parsed instanceof String ? (String) parsed : "";
        } catch (Exception e) {
            return;
        }
        if (!dataUrl.startsWith("data:image/png;base64,") || dataUrl.length() > 60_000) return;
        if (dataUrl.equals(faces[slot])) return;
        faces[slot] = dataUrl;
        FaceListener l = faceListener;
        if (l != null) l.onFace(slot, dataUrl);
    }

    /**
     * An empty string stands for a slot with no portrait.
     */
    static JSONArray lastFaces() {
        JSONArray out = new JSONArray();
        for (int i = 0; i < SLOTS; i++) out.put(faces[i] != null ? faces[i] : "");
        return out;
    }

    /**
     * JSON null stands for a slot with no current read.
     */
    static JSONArray lastReads() {
        JSONArray out = new JSONArray();
        for (int i = 0; i < SLOTS; i++) out.put(last[i] != null ? last[i] : JSONObject.NULL);
        return out;
    }

    /**
     * Counts hunting and bonus slots among open slots that have a read. For example, 3 open, 2
     * read, 1 hunting and 1 bonus gives a text with 1 hunting of 3 and 1 with the Twitch bonus.
     * Open slots with no reads at all give the open-count text, and nothing open gives "".
     */
    static String summary() {
        int open = 0, hunting = 0, bonus = 0, read = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (views[i] == null) continue;
            open++;
            JSONObject r = last[i];
            if (r == null) continue;
            read++;
            if (r.optBoolean("inHunt", false) || r.optBoolean("inBoss", false)) hunting++;
            if ("on".equals(r.optString("tv"))) bonus++;
        }
        if (open == 0) return "";
        if (read == 0)
            return open + (open == 1 ? " conta aberta" : " contas abertas")
                    + " \u00B7 o jogo e a Twitch continuam rodando";
        return hunting + " de " + open + " ca\u00E7ando \u00B7 \uD83D\uDCFA "
                + bonus + " com b\u00F4nus da Twitch";
    }

    private static void detach(View v) {
        ViewGroup vg = (ViewGroup) v.getParent();
        if (vg != null) vg.removeView(v);
    }

    /**
     * Applies the current mode to every view. It first decides whether the views go to the overlay
     * window and starts staged moves when that changes. Then it sends each view's frame code,
     * attaches or moves each view, removes an empty overlay window, and raises popups and the
     * handle. Most setters call it again after changing state.
     */
    static void place() {
        if (activity == null || screen == null) return;
        android.content.Context app = activity.getApplicationContext();

        // Com a tela apagada ou o app em segundo plano, as telas vão para uma
        // janela flutuante quase invisível, se houver permissão.
        boolean hostado = (sleeping || background) && canOverlay(app);
        // Entering the overlay window clears the return markers, and returning clears the entry
        // markers, so a quick switch cancels the moves still pending in the other direction.
        if (hostado) {
            if (!wasHost) stageEnter();
            Arrays.fill(held, false);
        } else {
            if (wasHost) stageReturn();
            Arrays.fill(toHost, false);
        }
        wasHost = hostado;
        android.util.DisplayMetrics dm = app.getResources().getDisplayMetrics();
        int lx = bridge != null ? bridge.getLeft() : 0;
        int ly = bridge != null ? bridge.getTop() : 0;
        // Quantas telas aparecem agora.
        int visiveis = 0;
        for (int i = 0; i < SLOTS; i++) {
            int[] r0 = lastRects != null && i < lastRects.length ? lastRects[i] : null;
            if (views[i] != null && r0 != null && r0[2] > 10 && r0[3] > 10) visiveis++;
        }
        // Tela visível sozinha: sem limite (20 fps no econômico); várias
        // visíveis: 15 fps e modo mínimo; escondida: 4 fps e camada mais leve.
        for (int i = 0; i < SLOTS; i++) {
            WebView v = views[i];
            if (v == null) continue;
            int[] r0 = lastRects != null && i < lastRects.length ? lastRects[i] : null;
            boolean focada = !sleeping && !background
                    && r0 != null && r0[2] > 10 && r0[3] > 10;
            boolean eco = ecoOn();
            // Hidden views get 4 fps. One visible view is unlimited, or 20 fps in eco mode.
            // Several visible views get 15 fps, which stays 15 in eco because min(15, 20) is 15.
            // For example, two visible views in eco mode give 15*10 + 1000 + 1 = 1151, and a
            // hidden view gives 42.
            int fps = !focada ? HIDDEN_FPS
                    : (visiveis > 1
                            ? (eco ? Math.min(FPS_SIDE, ECO_FPS) : FPS_SIDE)
                            : (eco ? ECO_FPS : 0));
            int code = fps * 10 + (focada && visiveis > 1 ? 1000 : 0)
                    + (!focada ? 2 : (eco ? 1 : 0));
            // The code is sent only when it changes; readAll() resends it with every read anyway.
            if (fpsNow[i] == code) continue;
            fpsNow[i] = code;
            v.evaluateJavascript(fpsJs(code), null);
        }
        for (int i = 0; i < SLOTS; i++) {
            WebView v = views[i];
            if (v == null) continue;
            int[] r = lastRects != null && i < lastRects.length ? lastRects[i] : null;
            if (r != null && r[2] > 10 && r[3] > 10) sizes[i] = new int[] { r[2], r[3] };
            int[] sz = sizes[i];
            int w = sz != null ? sz[0] : dm.widthPixels;
            // Without a remembered size, the view defaults to the full screen width and half its
            // height.
            int h = sz != null ? sz[1] : dm.heightPixels / 2;

            if (hostado) {
                // Still waiting its turn for the overlay window, so the view stays on the screen
                // layer, pushed off to the left.
                if (toHost[i] && v.getParent() != host) {
                    // Ainda na fila para a janela flutuante: fica fora da tela.
                    v.setTranslationX(-w - 4000);
                    v.setTranslationY(0);
                } else {
                    // host() returns the screen layer if the overlay window could not be added, so
                    // the views still have a parent.
                    FrameLayout host = host(app);
                    if (v.getParent() != host) {
                        detach(v);
                        host.addView(v, new FrameLayout.LayoutParams(w, h));
                    }
                }
                continue;
            }
            // Ainda na janela flutuante, esperando a vez de voltar.
            if (held[i] && host != null && v.getParent() == host) continue;
            if (v.getParent() != screen) {
                detach(v);
                screen.addView(v, new FrameLayout.LayoutParams(w, h));
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            // Only sleep hides the view here. In the background without overlay permission, the
            // views keep their positions.
            boolean on = r != null && !sleeping && r[2] > 10 && r[3] > 10;
            lp.width = w;
            lp.height = h;
            v.setLayoutParams(lp);
            if (on) {
                v.setTranslationX(r[0] + lx);
                v.setTranslationY(r[1] + ly);
            } else {
                // Moving the view left by its width plus 4000 px keeps it attached and sized while
                // off screen.
                v.setTranslationX(-w - 4000);
                v.setTranslationY(0);
            }
        }
        // dropHost() removes the overlay window only when it is empty, so views waiting to return
        // keep it alive.
        if (!hostado) dropHost(app);
        for (FrameLayout box : popBox) {
            // A box still on the layer of an older activity moves onto this one.
            if (box != null && box.getParent() != screen) {
                detach(box);
                screen.addView(box, new FrameLayout.LayoutParams(-1, -1));
            }
            if (box != null) box.bringToFront();
        }
        if (handle != null) {
            boolean on = handleText != null && !sleeping && !background;
            handle.setVisibility(on ? View.VISIBLE : View.GONE);
            if (on) {
                // Sets the text only when it changed, which avoids needless relayout.
                if (!handleText.contentEquals(handle.getText()))
                    handle.setText(handleText);
                // An unspecified measure gives the label's natural width, so it can be centred on
                // handleX.
                handle.measure(0, 0);
                handle.setTranslationX(lx + handleX - handle.getMeasuredWidth() / 2f);
                handle.setTranslationY(ly + handleY);
                handle.bringToFront();
            }
        }
    }

    // Volta da janela flutuante: marca as telas que estão nela e as traz de
    // volta uma por vez, as visíveis primeiro.
    private static void stageReturn() {
        // The new generation stops any enterStep chain still running.
        int gen = ++stageGen;
        boolean algum = false;
        for (int i = 0; i < SLOTS; i++) {
            held[i] = views[i] != null && host != null && views[i].getParent() == host;
            algum |= held[i];
        }
        // The first view returns after 200 ms; the rest follow at STAGE_MS intervals.
        if (algum) handler.postDelayed(() -> stageStep(gen), 200L);
    }

    // Ida para a janela flutuante: a primeira tela visível vai na hora e as
    // demais seguem uma a cada STAGE_MS.
    private static void stageEnter() {
        // For example, with slots 0 and 2 open and only slot 2 visible, slot 2 moves in the same
        // place() pass and slot 0 moves 1.2 s later. With none visible, the lowest open slot goes
        // first.
        int gen = ++stageGen;
        int primeira = -1;
        int fila = 0;
        for (int i = 0; i < SLOTS; i++) {
            toHost[i] = views[i] != null && (host == null || views[i].getParent() != host);
            if (toHost[i]) {
                fila++;
                int[] r = lastRects != null && i < lastRects.length ? lastRects[i] : null;
                if (primeira < 0 && r != null && r[2] > 10 && r[3] > 10) primeira = i;
            }
        }
        for (int i = 0; i < SLOTS; i++)
            if (primeira < 0 && toHost[i]) primeira = i;
        if (primeira >= 0) {
            toHost[primeira] = false;
            fila--;
        }
        if (fila > 0) handler.postDelayed(() -> enterStep(gen), STAGE_MS);
    }

    /**
     * Releases the lowest-index view still waiting, lets place() move it, and schedules the next.
     * The chain ends when none are left or when a newer transition has changed stageGen.
     */
    private static void enterStep(int gen) {
        if (gen != stageGen) return;
        int alvo = -1;
        for (int i = 0; i < SLOTS && alvo < 0; i++) if (toHost[i]) alvo = i;
        if (alvo < 0) return;
        toHost[alvo] = false;
        place();
        handler.postDelayed(() -> enterStep(gen), STAGE_MS);
    }

    /**
     * Returns one view at a time, visible ones first and then by index. It stops when none are
     * held or when stageGen has moved on.
     */
    private static void stageStep(int gen) {
        if (gen != stageGen) return;
        int alvo = -1;
        for (int i = 0; i < SLOTS && alvo < 0; i++) {
            int[] r = lastRects != null && i < lastRects.length ? lastRects[i] : null;
            if (held[i] && r != null && r[2] > 10 && r[3] > 10) alvo = i;
        }
        for (int i = 0; i < SLOTS && alvo < 0; i++) if (held[i]) alvo = i;
        if (alvo < 0) return;
        held[alvo] = false;
        place();
        handler.postDelayed(() -> stageStep(gen), STAGE_MS);
    }

    /**
     * Creates the overlay window on first use: 1x1 px, not focusable, not touchable, at alpha
     * 0.01, with no layout limits so children keep their size. If adding it fails, host stays null
     * and the screen layer is returned instead.
     */
    private static FrameLayout host(android.content.Context app) {
        if (host != null) return host;
        WindowManager wm = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        host = new FrameLayout(app);
        host.setClipChildren(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                1, 1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = 0;
        lp.y = 0;
        // Quase invisível, mas não 0.
        lp.alpha = 0.01f;
        try {
            wm.addView(host, lp);
        } catch (Exception e) {
            host = null;
            return screen;
        }
        return host;
    }

    /**
     * Removes the overlay window only when it holds no views; errors are ignored and host is
     * cleared either way.
     */
    private static void dropHost(android.content.Context app) {
        if (host == null || host.getChildCount() > 0) return;
        try {
            ((WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE)).removeView(host);
        } catch (Exception ignore) { }
        host = null;
    }

    private static final int FPS_SIDE   = 15;
    private static final int HIDDEN_FPS = 4;

    /**
     * Probe for diag(): returns a JSON string with ready state, visibility, body text length,
     * canvas count and size, viewport, the page's frame limit and online state. Errors come back
     * as {err}.
     */
    private static final String PROBE_JS =
            "(function(){try{var c=document.querySelectorAll('canvas'),b=document.body;"
          + "return JSON.stringify({rs:document.readyState,vis:document.visibilityState,"
          + "txt:b?b.innerText.length:-1,cv:c.length,cvw:c[0]?c[0].width+'x'+c[0].height:'',"
          + "iw:innerWidth,ih:innerHeight,fps:window.__ifFps,on:navigator.onLine})"
          + "}catch(e){return JSON.stringify({err:String(e)})}})()";

    /**
     * Latest rectangles from layout(), indexed by slot.
     */
    private static int[][] lastRects = new int[SLOTS][];
    private static android.widget.TextView handle;
    /**
     * Handle position, relative to the web root's top-left.
     */
    private static int handleX, handleY;
    private static String handleText;
    private static android.widget.TextView rotate;
    private static String readJs;
    private static String twitchJs;
    private static Activity activity;
    /**
     * The web root; its left and top offsets are added to every rectangle.
     */
    private static View bridge;
    /**
     * Layer above the web root that holds the game views, the handle, the rotate button and the
     * login popups.
     */
    private static FrameLayout screen;
    /**
     * One wrapper per slot, re-pointed at the current activity by init().
     */
    private static final MutableContextWrapper[] ctxs = new MutableContextWrapper[SLOTS];
    private static boolean sleeping = false;
    private static boolean background = false;
    /**
     * Overlay window layer while it exists; otherwise null.
     */
    private static FrameLayout host;
    /**
     * Mode from the previous place(), used to run stageEnter() or stageReturn() only on a change.
     */
    private static boolean wasHost = false;
    /**
     * Marks views that are in the overlay window and waiting to come back to the screen layer.
     */
    private static final boolean[] held = new boolean[SLOTS];
    /**
     * Marks views that are waiting their turn to enter the overlay window.
     */
    private static final boolean[] toHost = new boolean[SLOTS];
    /**
     * Generation counter; each transition increments it so older step chains stop.
     */
    private static int stageGen = 0;

    /**
     * All delayed work, and the watchdog's pong, runs through this main-looper handler.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    // Leitura periódica: a cada 3 s, ou 6 s com a tela apagada ou em segundo plano.
    private static final Runnable tick = new Runnable() {
        @Override public void run() {
            // Errors are swallowed so the tick is always rescheduled.
            try { readAll(); } catch (Exception ignore) { }
            handler.postDelayed(this, !sleeping && !background ? 3000L : 6000L);
        }
    };
    /**
     * Last parsed read per slot; cleared on close or after 60 s of failed reads.
     */
    private static final JSONObject[] last = new JSONObject[SLOTS];
    /**
     * Wall-clock time of the last successful read, used for the 60 s expiry and the diagnostic
     * readAgo.
     */
    private static final long[] lastAt = new long[SLOTS];
    /**
     * Time of the last password and portrait check, spaced 45 s apart.
     */
    private static long pwAt = 0;
    private static final String[] faces = new String[SLOTS];
    /**
     * Frame code last sent to each view. It starts at 0, so an unlimited single view gets no extra
     * call from place().
     */
    private static final int[] fpsNow = new int[SLOTS];
    private static boolean ticking = false;
    /**
     * Slots waiting to be opened, in request order.
     */
    private static final java.util.ArrayDeque<Integer> openQ = new java.util.ArrayDeque<>();
    private static final long[] dCreated = new long[SLOTS];
    /**
     * Renderer-gone count per slot, kept across reopenings for diag().
     */
    private static final int[] dGone = new int[SLOTS];
    /**
     * True once the current view has finished a page; it arms the loading and watch checks.
     */
    private static final boolean[] loaded = new boolean[SLOTS];
    /**
     * Rescue count per slot; resetRescue() clears it.
     */
    static final int[] rescues = new int[SLOTS];
    /**
     * Wall-clock time of the last rescue, used for the 10-minute throttle.
     */
    private static final long[] rescueAt = new long[SLOTS];
    /**
     * Uptime when an unanswered read began; 0 means none is pending.
     */
    private static final long[] waitSince = new long[SLOTS];
    /**
     * Uptime when the view was first seen loading; 0 means not loading.
     */
    private static final long[] loadingSince = new long[SLOTS];
    /**
     * Consecutive ticks that found the read still unanswered.
     */
    private static final int[] waitN = new int[SLOTS];
    /**
     * Set while rescue() terminates a renderer, so the crash handler can tell that kill apart from
     * one caused by low memory.
     */
    private static final boolean[] killing = new boolean[SLOTS];
    /**
     * Whether the repeat-stall warning has already been raised since the last rescue.
     */
    private static final boolean[] warned = new boolean[SLOTS];
    /**
     * Last rescue reason with its time, for diagnostics.
     */
    private static final String[] dRescue = new String[SLOTS];
    /**
     * Login popup view per slot and the box that frames it.
     */
    private static final WebView[] pops = new WebView[SLOTS];
    private static final FrameLayout[] popBox = new FrameLayout[SLOTS];
    /**
     * True while Twitch requests are blocked for the slot.
     */
    static final boolean[] noTw = new boolean[SLOTS];
    /**
     * On by default: reads are held back from the listener while the app is in the background.
     */
    static boolean holdReads = true;
    /**
     * Injected at document start into the top frame of game pages. It removes a session flag and
     * installs the frame limiter once per page, guarded by __ifRaf. The limiter runs all queued
     * animation callbacks in one batch per frame, and a callback that throws is rethrown
     * asynchronously so the rest still run. When fps is set and the frame comes early, it waits
     * with a timeout. For example, at 15 fps (66.7 ms) with 16 ms elapsed it waits max(0, 66.7 -
     * 16 - 12) = 38.7 ms before asking for the next frame.
     */
    private static final String HUNTERA_JS =
"if (window.top === window) {"
+ " try { sessionStorage.removeItem('tibia-web.twitchAutoOpened'); } catch (e) {}"
// Limita o requestAnimationFrame da página a window.__ifFps quadros por
// segundo (0 = sem limite).
+ " if (!window.__ifRaf) { (function () {"
+ " var raf = window.requestAnimationFrame.bind(window), queue = new Map(),"
+ "  seq = 0, scheduled = false, last = 0;"
+ " window.__ifFps = window.__ifFps || 0;"
+ " var pump = function (t) {"
+ "  scheduled = false; var fps = +window.__ifFps || 0;"
+ "  if (fps > 0 && t - last < 1000 / fps - 2) { scheduled = true;"
+ "   setTimeout(function () { raf(pump); }, Math.max(0, 1000 / fps - (t - last) - 12)); return; }"
+ "  last = t; var list = queue; queue = new Map();"
+ "  list.forEach(function (cb) { try { cb(t); } catch (e) { setTimeout(function () { throw e; }); } }); };"
+ " window.requestAnimationFrame = function (cb) { var id = ++seq; queue.set(id, cb);"
+ "  if (!scheduled) { scheduled = true; raf(pump); } return id; };"
+ " window.cancelAnimationFrame = function (id) { queue.delete(id); };"
+ " window.__ifRaf = true; })(); }"
// __ifLite(m): 1 tira o backdrop-filter; 2 tira também sombras, filtros,
// animações e transições; 0 volta ao normal.
+ " window.__ifLite = function (m) { var el = document.getElementById('__if-lite');"
+ " var css = m === 2 ? '*,*::before,*::after{box-shadow:none!important;text-shadow:none!important;filter:none!important;backdrop-filter:none!important;-webkit-backdrop-filter:none!important;animation-duration:0s!important;animation-delay:0s!important;transition-duration:0s!important;transition-delay:0s!important}'"
+ "  : m === 1 ? '*,*::before,*::after{backdrop-filter:none!important;-webkit-backdrop-filter:none!important}' : '';"
+ " if (!css) { if (el) el.remove(); return; } if (!el) { el = document.createElement('style');"
+ "  el.id = '__if-lite'; (document.head || document.documentElement).appendChild(el); }"
+ " if (el.textContent !== css) el.textContent = css; };"
+ " window.__ifMini = function (on) { var el = document.getElementById('__if-mini');"
+ " if (!on) { if (el) el.remove(); return; } if (!el) { el = document.createElement('style');"
+ "  el.id = '__if-mini'; (document.head || document.documentElement).appendChild(el);"
// __ifMini: deixa a interface em volta do jogo transparente e sem toque, e
// #game ocupando a tela inteira.
+ "  el.textContent = "
+ "'app-game-shell>header,app-game-shell>header>*,nav.vertical-bottom-nav,nav.vertical-pinned-bar,.vertical-chat-dock,.vertical-analyzer-strip'"
+ "+',app-vertical-party-tabs,app-vertical-bestiary-tabs,.vertical-hud-button,.vocation-backdrop'"
+ "+',section[class*=\"-window\"]:not([class*=\"twitch\"]),section.vertical-actions-panel'"
+ "+',section.action-conditions,section.vertical-combat-settings,.footer-hud,section.chat-panel'"
+ "+'{opacity:0!important;pointer-events:none!important}'"
+ "+'#game{position:fixed!important;inset:0!important;width:auto!important;height:auto!important}';"
+ " } }; }";
    /**
     * True when any password input on the page has a non-zero width, meaning a login form is
     * showing.
     */
    private static final String PW_JS =
"!!Array.from(document.querySelectorAll('input[type=password]')).find(x => x.offsetWidth > 0)";
    /**
     * Returns the portrait canvas as a PNG data URL, or "" when it is missing, has no width, or
     * cannot be exported.
     */
    private static final String FACE_JS =
"(function(){var c=document.querySelector('#header-portrait canvas');"
+ "if(!c||!c.width)return '';try{return c.toDataURL('image/png')}catch(e){return ''}})()";

    // Unidade = nível da camada leve (0-2), dezenas = fps da aba.
    private static String fpsJs(int code) {
        // For example, 1151 sets __ifFps to 1151 % 1000 / 10 = 15, light level 1, and the minimal
        // mode on. The && guards make this a no-op on pages where the game script did not define
        // the helpers.
        return "window.__ifFps=" + (code % 1000 / 10) + ";"
             + "window.__ifLite&&window.__ifLite(" + (code % 10) + ");"
             // A partir de 1000 liga o modo mínimo.
             + "window.__ifMini&&window.__ifMini(" + (code >= 1000) + ");";
    }

    // Modo econômico: o manual segue o usuário; o automático liga com a
    // bateria baixa.
    private static boolean ecoManual = false;
    /**
     * Automatic eco mode is on by default, so a low battery alone turns eco mode on.
     */
    private static boolean ecoAuto = true;
    private static boolean batLow = false;
    /**
     * Frame cap in eco mode; it is also the frame rate of a single visible view while eco mode is
     * on.
     */
    private static final int ECO_FPS = 20;
    static boolean ecoOn() { return ecoManual || (ecoAuto && batLow); }
    static boolean batteryLow() { return batLow; }
    /**
     * Re-runs place() so the new eco state changes the frame codes at once.
     */
    static void setEco(boolean manual, boolean auto) {
        ecoManual = manual;
        ecoAuto = auto;
        place();
    }
    // Devolve true só quando o estado mudou.
    static boolean setBattery(boolean low) {
        // An unchanged battery state neither calls place() nor reports a change.
        if (low == batLow) return false;
        batLow = low;
        place();
        return true;
    }
}
