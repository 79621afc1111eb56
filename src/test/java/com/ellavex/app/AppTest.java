package com.ellavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Os trabalhos do app, pela MainActivity e pela ponte do Capacitor, como a página os chama. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void inicioSobePonteComGamesEPagina() {
        Ponte p = new Ponte();
        assertNotNull(p.tela.get().getBridge().getPlugin("Games"));
        assertNotNull(GamesPlugin.inst);
        assertEquals("https://localhost", p.web.getUrl());
    }
}
