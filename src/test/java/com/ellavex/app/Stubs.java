/*
 * Starts the node stub server once per JVM and collects its output lines for tests to wait on.
 * liga starts the process with stderr merged into stdout. A daemon thread copies each line to the
 * console and to saida, then wakes any waiters. liga returns only after a line containing "stubs:
 * ouvindo" appears within 10 s, and desliga also runs from a shutdown hook.
 */
package com.ellavex.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Liga o servidor de stubs/ (node stubs/servidor.js) e junta o que ele imprime. */
final class Stubs {

    private static Process proc;
    static final List<String> saida = new ArrayList<>();

    static synchronized void liga() throws Exception {
        // A live process is reused, so calls from many tests start one server.
        if (proc != null && proc.isAlive()) return;
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/servidor.js",
                "target/stubs/chave.pem", "target/stubs/cert.pem").redirectErrorStream(true);
        pb.environment().put("ATUALIZACOES", "target/stubs/atualizacoes");
        proc = pb.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8));
        Thread t = new Thread(() -> {
            try {
                for (String l; (l = in.readLine()) != null; ) {
                    System.out.println("[stubs] " + l);
                    synchronized (saida) { saida.add(l); saida.notifyAll(); }
                }
            } catch (Exception ignore) { }
        });
        t.setDaemon(true);
        t.start();
        Runtime.getRuntime().addShutdownHook(new Thread(Stubs::desliga));
        if (espera("stubs: ouvindo", 10000) == null) throw new AssertionError("stubs não subiram: " + saida);
    }

    /** A primeira linha impressa que contém o texto, esperando até ms. */
    static String espera(String texto, long ms) throws InterruptedException {
        long fim = System.currentTimeMillis() + ms;
        synchronized (saida) {
            while (true) {
                // The whole list is rescanned on each wake-up, so a line printed earlier also
                // counts as a match.
                for (String l : saida) if (l.contains(texto)) return l;
                long falta = fim - System.currentTimeMillis();
                // Returns null once time runs out or the process is gone, since no more lines can
                // arrive.
                if (falta <= 0 || proc == null || !proc.isAlive()) return null;
                // Waits at most the time left; notifyAll from the reader thread ends the wait
                // early.
                saida.wait(falta);
            }
        }
    }

    static synchronized void desliga() {
        if (proc != null) proc.destroy();
        proc = null;
    }
}
