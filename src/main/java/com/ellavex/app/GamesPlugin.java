/*
 * Exposes native control of up to four game slots to the web layer as a Capacitor plugin named
 * Games. Most JS calls read their arguments, hop to the main thread through ui(), delegate to the
 * static Games or Alerts helpers and then resolve. In the other direction, load() installs
 * callbacks on Games and Alerts that turn reads, account photos, handle events and alerts into JS
 * events via notifyListeners. A sticky battery receiver keeps batPct and batPlug current and
 * pushes a battery event when Games flags a change. The remaining methods open permission screens,
 * return a hashed device id, and download and install an update APK after a package and signature
 * check.
 */
package com.ellavex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "Games")
public class GamesPlugin extends Plugin {

    /**
     * Set in load(). MainActivity reaches the plugin through it, and it stays null until the
     * plugin has loaded.
     */
    static GamesPlugin inst;
    // Última carga lida da bateria (-1 = desconhecida) e se está na tomada.
    private int batPct = -1;
    private boolean batPlug = false;
    private android.content.BroadcastReceiver batReceiver;

    @Override
    public void load() {
        inst = this;
        // Games.init needs the activity and the bridge's WebView and touches views, so it is
        // posted to the UI thread like every other view change here.
        getActivity().runOnUiThread(() -> Games.init(getActivity(), getBridge().getWebView()));

        // Leituras de cada slot repassadas ao JS.
        Games.listener = (slot, r) -> {
            JSObject d = new JSObject();
            d.put("slot", slot);
            // A missing read is sent as JSON null, so the JS side still receives an r key instead
            // of finding the key absent.
            d.put("r", r == null ? org.json.JSONObject.NULL : r);
            notifyListeners("read", d);
        };

        Games.handleListener = () -> notifyListeners("handle", new JSObject());

        // Foto de uma conta: repassa a url ao JS.
        Games.faceListener = (slot, path) -> {
            JSObject d = new JSObject();
            d.put("slot", slot);
            d.put("url", path);
            notifyListeners("face", d);
        };

        // Alertas avisam o JS direto.
        Alerts.listener = ev -> {
            try {
                // Converting the event can throw. The exception is swallowed so a bad alert
                // payload does not escape into Alerts.
                notifyListeners("alert", JSObject.fromJSONObject(ev));
            } catch (Exception ignored) {}
        };


        // Bateria: o broadcast sticky já traz o estado atual no registro.
        Intent b = getContext().getApplicationContext().registerReceiver(
            batReceiver = new android.content.BroadcastReceiver() {
                public void onReceive(Context c, Intent i) { battery(i); }
            }, new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
        // Handles the returned sticky intent at once, so batPct is known before the first change
        // broadcast. A null return means no battery state has been broadcast yet.
        if (b != null) battery(b);
    }

    // Um plugin carregado de novo (tela recriada) registra o seu; o antigo sai aqui.
    @Override
    protected void handleOnDestroy() {
        getContext().getApplicationContext().unregisterReceiver(batReceiver);
    }

    private void battery(Intent i) {
        int lv = i.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
        int sc = i.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
        // Scales the raw level to a percentage. For example, level 45 on scale 50 gives
        // round(45*100/50f) = 90. A negative level or a non-positive scale leaves -1 (unknown),
        // which also keeps low false.
        batPct = (lv >= 0 && sc > 0) ? Math.round(lv * 100f / sc) : -1;
        // Na tomada nunca conta como bateria baixa.
        batPlug = i.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) != 0;
        // Low means a known percentage of 20 or less while unplugged. For example, 20% unplugged
        // is low, but 21%, or any level while plugged, is not.
        boolean low = batPct >= 0 && batPct <= 20 && !batPlug;
        ui(() -> {
            // The event is sent only when Games.setBattery returns true, so repeated broadcasts
            // that it does not flag produce no JS event.
            if (Games.setBattery(low)) {
                JSObject d = new JSObject();
                d.put("low", low);
                d.put("pct", batPct);
                notifyListeners("battery", d);
            }
        });
    }

    @PluginMethod
    public void setEco(PluginCall call) {
        boolean on = call.getBoolean("on", false);
        boolean auto = call.getBoolean("auto", true);
        ui(() -> {
            // Eco mode is switched first, so the answer carries Games' updated low flag together
            // with the last read percentage and plug state.
            Games.setEco(on, auto);
            JSObject d = new JSObject();
            d.put("low", Games.batteryLow());
            d.put("pct", batPct);
            d.put("plugged", batPlug);
            call.resolve(d);
        });
    }

    @PluginMethod
    public void setFullscreen(PluginCall call) {
        boolean on = call.getBoolean("on", false);
        ui(() -> { MainActivity.setFull(getActivity(), on); call.resolve(); });
    }

    // Pede ao JS que abra o slot indicado (vindo de um intent).
    void openSlot(int slot) {
        JSObject d = new JSObject();
        d.put("slot", slot);
        notifyListeners("openSlot", d, true); // retém se o JS ainda não escuta
    }

    // Tudo que mexe em view roda na thread principal.
    private void ui(Runnable r) { getActivity().runOnUiThread(r); }

    @PluginMethod
    public void open(PluginCall call) {
        int slot = call.getInt("slot", 0);
        // Without a url argument, a built-in default address is opened.
        String url = call.getString("url", Games.HOME);
        ui(() -> { Games.open(slot, url); call.resolve(); });
    }

    @PluginMethod
    public void setTwitch(PluginCall call) {
        int slot = call.getInt("slot", 0);
        boolean on = call.getBoolean("on", true);
        boolean reloadNow = call.getBoolean("reload", false);
        ui(() -> { Games.setTwitch(slot, on, reloadNow); call.resolve(); });
    }

    @PluginMethod
    public void close(PluginCall call) {
        int slot = call.getInt("slot", 0);
        ui(() -> {
            // resetRescue is called only for slots 0 to 3, while Games.close receives whatever
            // slot value was passed.
            if (slot >= 0 && slot < Games.SLOTS) Games.resetRescue(slot);
            Games.close(slot); call.resolve();
        });
    }

    @PluginMethod
    public void reload(PluginCall call) {
        int slot = call.getInt("slot", 0);
        boolean toLogin = call.getBoolean("home", false);
        ui(() -> { Games.reload(slot, toLogin); call.resolve(); });
    }

    // rects: [{slot,x,y,w,h}] em CSS px do webview. handle: {text,x,y} ou null.
    @PluginMethod
    public void layout(PluginCall call) {
        JSArray arr = call.getArray("rects");
        // Density converts CSS pixels to physical pixels. For example, at density 2.75 a rect at
        // x=100 becomes round(275.0) = 275.
        float d = getContext().getResources().getDisplayMetrics().density;
        // Indexed by slot. A slot with no entry stays null in the array handed to Games.layout.
        int[][] rects = new int[Games.SLOTS][];
        try {
            for (int i = 0; arr != null && i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                int s = o.getInt("slot");
                // Out-of-range slots are skipped silently, and a repeated slot overwrites the
                // earlier entry.
                if (s < 0 || s >= Games.SLOTS) continue;
                rects[s] = new int[] {
                    Math.round((float) o.getDouble("x") * d),
                    Math.round((float) o.getDouble("y") * d),
                    Math.round((float) o.getDouble("w") * d),
                    Math.round((float) o.getDouble("h") * d)
                };
            }
        } catch (Exception e) {
            // Any missing or malformed field rejects the whole call before anything reaches Games,
            // so a layout is never partly applied.
            call.reject("rects inválidos");
            return;
        }
        JSObject ho = call.getObject("handle", null);
        // With no handle object, text is null and the position is 0,0, and these are the values
        // Games.setHandle receives.
        String hText = ho != null ? ho.optString("text", null) : null;
        int hx = ho != null ? Math.round((float) ho.optDouble("x", 0) * d) : 0;
        int hy = ho != null ? Math.round((float) ho.optDouble("y", 0) * d) : 0;
        // The handle is set before the rects are laid out, both inside one UI-thread task.
        ui(() -> { Games.setHandle(hText, hx, hy); Games.layout(rects); call.resolve(); });
    }

    // Modo soneca: liga/desliga e atualiza o serviço em primeiro plano.
    @PluginMethod
    public void sleep(PluginCall call) {
        boolean on = call.getBoolean("on", true);
        ui(() -> {
            Games.setSleeping(on);
            // Re-evaluated after the sleep flag changes. update() starts or stops the service from
            // the open-slot count, and the notification text depends on the sleep flag.
            KeepAliveService.update(getContext().getApplicationContext());
            call.resolve();
        });
    }

    @PluginMethod
    public void state(PluginCall call) {
        // Lê o estado das contas na thread principal.
        ui(() -> {
            JSObject ret = new JSObject();
            ret.put("reads", Games.lastReads());
            JSArray op = new JSArray();
            // open and pages are arrays indexed by slot, 0 to 3.
            for (int s = 0; s < Games.SLOTS; s++) op.put(Games.isOpen(s));
            ret.put("open", op);
            JSArray pg = new JSArray();
            for (int s = 0; s < Games.SLOTS; s++) pg.put(Games.page(s));
            ret.put("pages", pg);
            ret.put("faces", Games.lastFaces());
            ret.put("alerts", Alerts.log());
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void setAlerts(PluginCall call) {
        // A missing cfg is applied as an empty config object rather than rejecting the call.
        JSObject cfg = call.getObject("cfg", new JSObject());
        ui(() -> { Alerts.setCfg(cfg); call.resolve(); });
    }

    @PluginMethod
    public void simulate(PluginCall call) {
        call.reject("só no APK de teste");
    }

    // Aplica uma leitura simulada com o relógio dos alertas adiantado.
    private static void applySimulation(long skew, PluginCall call, int slot, JSObject read, Boolean password) {
        Alerts.skew += skew;
        Alerts.simulating = true;
        try {
            if (call.getBoolean("reset", false)) {
                Alerts.opened(slot);
                Alerts.skew = 0L;
            }
            if (read != null) Alerts.feed(slot, read);
            if (password != null) Alerts.password(slot, password);
        } finally {
            Alerts.simulating = false;
        }
        call.resolve();
    }


    // Relatório de diagnóstico dos alertas.
    @PluginMethod
    public void diag(PluginCall call) {
        // Games.diag answers through its callback, so the call is resolved or rejected from there,
        // not when diag returns.
        ui(() -> Games.diag(r -> {
            try {
                call.resolve(JSObject.fromJSONObject(r));
            } catch (Exception e) {
                call.reject("diag");
            }
        }));
    }

    @PluginMethod
    public void clearAlerts(PluginCall call) {
        ui(() -> { Alerts.clearLog(); call.resolve(); });
    }

    // Dispara um alerta de teste.
    @PluginMethod
    public void testAlert(PluginCall call) {
        ui(() -> { Alerts.test(); call.resolve(); });
    }

    // Abre um link https no navegador.
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");
        // Only https links are forwarded. Any other scheme, or a missing url, is rejected before
        // an intent is built.
        if (!url.startsWith("https://")) { call.reject("url"); return; }
        // NEW_TASK is added because the intent is started from the plugin's context rather than
        // directly from an activity.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(it);
            call.resolve();
        } catch (Exception e) {
            // startActivity throws when no app can handle the view intent, and that becomes a
            // rejection instead of a crash.
            call.reject("sem navegador");
        }
    }

    // ── Diagnóstico + permissões reais (notificação/overlay/bateria) ──
    @PluginMethod
    public void perms(PluginCall call) {
        Context ctx = getContext();
        JSObject r = new JSObject();
        r.put("overlay", Games.canOverlay(ctx));
        android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Becomes true once the user exempts the app from battery optimizations, which is the
        // screen askBattery leads to.
        r.put("battery", pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        r.put("notify", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        // Lets JS tell which permissions apply, for example the notification permission that
        // askNotify requests only from API 33.
        r.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(r);
    }

    @PluginMethod
    public void askOverlay(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Resolves right after opening the settings screen without waiting for the outcome, so JS
        // must call perms again to learn whether overlay was granted.
        getContext().startActivity(i);
        call.resolve();
    }

    // ID do aparelho + versão atual.
    @PluginMethod
    public void deviceId(PluginCall call) {
        JSObject r = new JSObject();
        String aid = Settings.Secure.getString(getContext().getContentResolver(),
            Settings.Secure.ANDROID_ID);
        // 9774d56d682e549c se repete em vários aparelhos: sem ID único, devolve
        // vazio. Só o hash sai do aparelho, nunca o ID cru.
        if (aid == null || aid.isEmpty() || "9774d56d682e549c".equals(aid)) {
            r.put("id", "");
        } else {
            // The ID is prefixed, hashed with SHA-256 and cut to the first 40 of its 64 hex
            // characters, so the result is "and-" followed by 40 characters.
            r.put("id", "and-" + sha256("ellavex:" + aid).substring(0, 40));
        }
        try {
            android.content.pm.PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            r.put("versionName", pi.versionName);
            // getLongVersionCode exists from API 28 and is narrowed to int there. Older releases
            // read the deprecated int field.
            r.put("versionCode", android.os.Build.VERSION.SDK_INT >= 28
                ? (int) pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception ignored) {}
        call.resolve(r);
    }

    private static String sha256(String s) {
        try {
            byte[] h = java.security.MessageDigest.getInstance("SHA-256")
                .digest(s.getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64
            // characters.
            for (byte x : h) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { return ""; }
    }

    // ── Auto-atualização ──
    // Só baixa/instala de domínio nosso.
    private static boolean nosso(String u) {
        // checkUpdate and update both refuse null and any URL outside this single https prefix.
        return u != null && u.startsWith("https://updates.example/");
    }

    @PluginMethod
    public void checkUpdate(PluginCall call) {
        String url = call.getString("url");
        if (!nosso(url)) { call.reject("url"); return; }
        // Blocking network I/O runs on its own thread, and the call is resolved or rejected from
        // that thread.
        new Thread(() -> {
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url
                    + "?t=" + System.currentTimeMillis()).openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(10000);
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                try (java.io.InputStream in = c.getInputStream()) {
                    while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                }
                // The whole body is decoded as UTF-8 and returned as text, and any parsing is left
                // to JS.
                JSObject r = new JSObject(); r.put("text", b.toString("UTF-8"));
                call.resolve(r);
            } catch (Exception e) { call.reject("rede"); }
        }).start();
    }

    @PluginMethod
    public void update(PluginCall call) {
        String url = call.getString("url");
        if (!nosso(url)) { call.reject("url"); return; }
        Context ctx = getContext();
        // Without permission to install packages, the call only opens the settings screen and
        // resolves with perm=true. JS has to call update again after the user grants it.
        if (!ctx.getPackageManager().canRequestPackageInstalls()) {
            // Primeira vez: leva pra conceder "instalar apps desta origem".
            Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.getPackageName()));
            s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(s);
            JSObject r = new JSObject(); r.put("perm", true);
            call.resolve(r);
            return;
        }
        new Thread(() -> {
            try {
                File dir = ctx.getCacheDir();
                // Uses a fixed name in the cache dir, so each download overwrites the previous
                // file.
                File apk = new File(dir, "EllaVex-novo.apk");
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(30000);
                byte[] buf = new byte[65536]; int n;
                try (java.io.InputStream in = c.getInputStream();
                     java.io.FileOutputStream out = new java.io.FileOutputStream(apk)) {
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                // Só instala se for o mesmo app, assinado com o mesmo certificado.
                if (!mesmaAssinatura(ctx, apk)) {
                    // The file that fails the check is deleted before the call is rejected, so it
                    // is never handed to the installer.
                    apk.delete();
                    call.reject("baixar");
                    return;
                }
                // The installer needs a content URI. The authority is the package name plus
                // ".fileprovider", and getUriForFile throws, ending in the "baixar" rejection, if
                // no such provider covers the file.
                android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    ctx, ctx.getPackageName() + ".fileprovider", apk);
                Intent it = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Only launches the system installer. The call resolves as soon as it is started,
                // not when installation finishes.
                ctx.startActivity(it);
                call.resolve();
            } catch (Exception e) { call.reject("baixar"); }
        }).start();
    }

    // O APK baixado tem o nosso pacote e o(s) certificado(s) do app instalado.
    private static boolean mesmaAssinatura(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String me = ctx.getPackageName();
            // API 28 and later read signing certificates, including rotation history. Older
            // releases fall back to the legacy signatures field.
            int fl = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            android.content.pm.PackageInfo novo = pm.getPackageArchiveInfo(apk.getPath(), fl);
            // The archive must parse and declare exactly this app's package name.
            if (novo == null || !me.equals(novo.packageName)) return false;
            java.util.Set<String> n = assinaturas(novo);
            java.util.Set<String> a = assinaturas(pm.getPackageInfo(me, fl));
            // Every certificate of the installed app must appear in the download. An empty set on
            // either side fails, so an archive with no readable signer never matches.
            return !n.isEmpty() && !a.isEmpty() && n.containsAll(a);
        } catch (Exception e) { return false; }
    }

    private static java.util.Set<String> assinaturas(android.content.pm.PackageInfo pi) {
        java.util.Set<String> s = new java.util.HashSet<>();
        android.content.pm.Signature[] sig;
        if (Build.VERSION.SDK_INT >= 28) {
            android.content.pm.SigningInfo si = pi.signingInfo;
            if (si == null) return s;
            // With several signers, the current signer set is collected. With a single signer, its
            // whole certificate history is collected.
            sig = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
        } else {
            sig = pi.signatures;
        }
        // Certificates are compared by their hex string form inside a set, so order and duplicates
        // do not matter.
        if (sig != null) for (android.content.pm.Signature x : sig) s.add(x.toCharsString());
        return s;
    }

    @PluginMethod
    public void askBattery(PluginCall call) {
        Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + getContext().getPackageName()));
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(it);
        } catch (Exception e) {
            // alguns aparelhos não aceitam o pedido direto: tela geral de bateria
            Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(fallback);
        }
        // Resolves without waiting for the user's choice, and perms reports the outcome
        // afterwards.
        call.resolve();
    }

    // Android 13+ só entrega notificação depois de POST_NOTIFICATIONS.
    @PluginMethod
    public void askNotify(PluginCall call) {
        // Below API 33 nothing is requested and the call simply resolves.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                // The request is fire-and-forget. The call resolves at once and the grant result
                // is not reported back through it.
                ActivityCompat.requestPermissions(getActivity(),
                    new String[]{"android.permission.POST_NOTIFICATIONS"}, 7001);
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void holdReads(PluginCall call) { call.reject("só no APK de teste"); }

    @PluginMethod
    public void travar(PluginCall call) { call.reject("só no APK de teste"); }

    private static void pause(int ms) {
        SystemClock.sleep(ms);
    }
}
