/*
 * Hosts the Capacitor bridge, registers the Games plugin and manages full-screen mode with a
 * rotation hint. While in full screen, an orientation sensor classifies how the device is held.
 * After 700 ms of a stable reading that disagrees with the display rotation, Games shows a rotate
 * prompt, and accepting it applies the stored orientation. Leaving full screen, or stopping the
 * activity, disables the sensor and hides the prompt. Lifecycle callbacks also tell Games about
 * background changes and forward intents carrying a slot to the plugin.
 */
package com.ellavex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.OrientationEventListener;

import androidx.activity.EdgeToEdge;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Orientação sugerida ao usuário, aplicada quando ele aceita (-1 = nada).
    private int want = -1;
    // Última orientação detectada pelo sensor (-1 = nenhuma).
    private int seen = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable suggest = () -> {
        // Em tela cheia, sugere girar quando a rotação atual não bate com a
        // orientação em que o aparelho está sendo segurado.
        int roda = rotationNow();
        // Maps the sensed orientation to the Surface rotation it would produce: landscape (0)
        // gives 1, reverse landscape (8) gives 3, and portrait gives 0. For example, holding the
        // device in landscape while the display sits at rotation 0 makes ori 1, which does not
        // match, so the prompt shows.
        int ori = seen == 0 ? 1 : seen == 8 ? 3 : 0;
        // No prompt appears outside full screen, before any sensor reading, or when the display
        // already matches how the device is held.
        if (!full || seen < 0 || ori == roda) return;
        want = seen;
        Games.showRotate(true);
    };
    private OrientationEventListener orient;

    // Tela cheia: barras do sistema escondidas.
    static boolean full = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The plugin must be registered before super.onCreate, which builds the bridge that loads
        // registered plugins.
        registerPlugin(GamesPlugin.class);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // Usuário aceitou a sugestão: aplica a orientação pendente.
        Games.rotateListener = () -> {
            if (want >= 0) setRequestedOrientation(want);
        };
        orient = new OrientationEventListener(this) {
            @Override public void onOrientationChanged(int o) { sensed(o); }
        };
    }

    // Rotação atual da tela (Surface.ROTATION_*).
    private int rotationNow() {
        try {
            // An activity's getDisplay exists from API 30. Earlier releases, a null display or any
            // error fall back to the default display.
            return (android.os.Build.VERSION.SDK_INT >= 30 && getDisplay() != null
                ? getDisplay() : getWindowManager().getDefaultDisplay()).getRotation();
        } catch (Throwable t) {
            return getWindowManager().getDefaultDisplay().getRotation();
        }
    }

    // Classifica o ângulo do sensor em orientação de Activity: 1 = retrato,
    // 0 = paisagem, 8 = paisagem invertida; ângulos intermediários são ignorados.
    private void sensed(int o) {
        if (o < 0) return;
        // Uses 30-degree bands: 330 to 30 is portrait, 240 to 300 landscape, and 60 to 120 reverse
        // landscape. For example, 275 gives 0, while 45 gives -1 and is ignored. Upside-down
        // portrait is never reported.
        int d = (o >= 330 || o <= 30) ? 1 : (o >= 240 && o <= 300) ? 0
              : (o >= 60 && o <= 120) ? 8 : -1;
        // Only a change of band restarts the timer, so jitter inside one band does not postpone
        // the hint.
        if (d < 0 || d == seen) return;
        seen = d;
        // Cancelling first means only a reading that holds for 700 ms produces a hint.
        handler.removeCallbacks(suggest);
        Games.showRotate(false);
        // Espera estabilizar antes de sugerir.
        handler.postDelayed(suggest, 700);
    }

    private void watch(boolean on) {
        if (orient == null) return;
        // If the sensor cannot detect orientation, an enable request takes the else branch and
        // resets state as if disabling.
        if (on && orient.canDetectOrientation()) orient.enable();
        else { orient.disable(); handler.removeCallbacks(suggest); seen = -1; Games.showRotate(false); }
    }

    // Rotação mudou: esconde a sugestão e reavalia depois de estabilizar.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handler.removeCallbacks(suggest);
        Games.showRotate(false);
        // The hint is re-evaluated only in full screen.
        if (full) handler.postDelayed(suggest, 700);
    }

    static void setFull(Activity a, boolean on) {
        full = on;
        WindowInsetsControllerCompat wc = WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView());
        if (on) {
            wc.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            wc.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            wc.show(WindowInsetsCompat.Type.systemBars());
            // Leaving full screen also drops any orientation applied from an accepted hint.
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // setFull is static and is called with the plugin's activity, so the sensor is toggled
        // only when that activity is this class.
        if (a instanceof MainActivity) ((MainActivity) a).watch(on);
    }

    // Reaplica a tela cheia quando a janela recupera o foco.
    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Hiding is repeated on every focus regain while the flag is set, since the bars may have
        // been shown in the meantime.
        if (focus && full) setFull(this, true);
    }

    // Intent com "slot" (ex.: tap na notificação) abre a conta indicada.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int slot = intent != null ? intent.getIntExtra("slot", -1) : -1;
        // GamesPlugin.inst is null until the plugin loads, and a slot arriving before then is
        // dropped.
        if (slot >= 0 && GamesPlugin.inst != null) GamesPlugin.inst.openSlot(slot);
    }

    // App foi pro segundo plano: para o sensor e avisa os jogos.
    @Override
    public void onStop() {
        super.onStop();
        watch(false);
        Games.setBackground(true);
    }

    // App voltou ao primeiro plano.
    @Override
    public void onStart() {
        super.onStart();
        // The sensor is re-enabled only in full screen, matching what setFull would do.
        if (full) watch(true);
        Games.setBackground(false);
    }
}
