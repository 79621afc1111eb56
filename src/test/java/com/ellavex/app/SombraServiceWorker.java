/*
 * Makes ServiceWorkerController.getInstance return one shared controller under Robolectric. The
 * controller has no settings and only stores the client the app sets, in the static cliente, where
 * tests can read it.
 */
package com.ellavex.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** O Robolectric não tem o provedor do WebView: um ServiceWorkerController que só guarda o cliente. */
@Implements(ServiceWorkerController.class)
public class SombraServiceWorker {

    private static final ServiceWorkerController UNICO = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { cliente = client; }
    };
    static ServiceWorkerClient cliente;

    @Implementation
    protected static ServiceWorkerController getInstance() { return UNICO; }
}
