/*
 * Drives RespuestaConsulta end to end against one StandInServer shared by every test. The app's
 * HTTP calls are routed to that server through JVM proxy properties, and the tests inspect its
 * request log and stored bodies. Helpers fill the real query form, wait by idling the main looper
 * and report download completion by hand. The server keeps state between tests, so counts are
 * taken before an action and compared after it.
 */
package com.jalbetro.alcaldiadeospinanarino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubs.StandInServer;

// RespuestaConsulta contra el servidor suplente de stubs/, al que apunta el proxy HTTP del dispositivo
@RunWith(RobolectricTestRunner.class)
public class RespuestaConsultaTest {
    /**
     * Created once for the class and never stopped, so requests, citizens and transactions pile up
     * across tests.
     */
    static StandInServer suplente;

    @BeforeClass
    public static void iniciarSuplente() throws Exception {
        // Port 0 lets the system choose a free port. The relative data path resolves against the
        // working directory.
        suplente = new StandInServer(0, Path.of("stubs/facturas.json"));
        // With these set, HttpURLConnection sends http requests to the local server whatever host
        // they name, and the server dispatches on the path alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(suplente.server.getAddress().getPort()));
    }

    // Llena el formulario de ConsultaImpuesto y abre RespuestaConsulta con lo que este envía
    static RespuestaConsulta abrir(String documento, String idImpuesto) {
        ConsultaImpuesto consulta = Robolectric.buildActivity(ConsultaImpuesto.class,
                new Intent().putExtra("IDImpuesto", idImpuesto)).setup().get();
        ((EditText) consulta.findViewById(R.id.etDatoConsulta)).setText(documento);
        ((EditText) consulta.findViewById(R.id.etCorreo)).setText("ana@example.com");
        ((EditText) consulta.findViewById(R.id.etTelefono)).setText("3001234567");
        consulta.findViewById(R.id.btnConsultar).performClick();
        return Robolectric.buildActivity(RespuestaConsulta.class, shadowOf(consulta).getNextStartedActivity()).setup().get();
    }

    static ListView listar(RespuestaConsulta actividad) throws InterruptedException {
        ListView lista = actividad.findViewById(R.id.lv_consulta);
        esperar(() -> lista.getAdapter() != null);
        return lista;
    }

    static View fila(ListView lista, int i) {
        // Asks the adapter for a row with no view to reuse, so the row is built off-screen rather
        // than taken from the list's children; clicks on it still reach any listeners getView
        // attached.
        return lista.getAdapter().getView(i, null, lista);
    }

    static void esperar(BooleanSupplier listo) throws InterruptedException {
        // Runs at most 200 rounds of 25 ms, about five seconds, idling the main looper each time
        // so that callbacks from background requests can run. On timeout it returns without
        // failing, and the caller's next assertion fails instead.
        for (int i = 0; i < 200 && !listo.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long atendidas(String ruta) {
        // Streaming a synchronized list does not lock it, so the list's own lock is held while
        // counting. The suffix match works because only paths are logged.
        synchronized (suplente.peticiones) {
            return suplente.peticiones.stream().filter(p -> p.endsWith(ruta)).count();
        }
    }

    static int codigo(String url) throws Exception {
        // The GET goes through the same proxy, so it also triggers the handler's side effects; the
        // test uses this to delete a file.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    @Test
    public void listaLasFacturasPendientesYRegistraAlCiudadanoEnGel() throws Exception {
        int antes = suplente.ciudadanos.size();
        ListView lista = listar(abrir("1085000001", "1"));
        assertEquals(2, lista.getAdapter().getCount());
        // Expected row format: one label per line, the value with comma thousands separators and
        // the due date with slashes.
        assertEquals("Entidad: Alcaldía de Ospina\nDocumento: 1085000001\nNombre: Ana María Rosero\n"
                        + "Impuesto: Impuesto Predial Unificado\nNúmero Factura: P-1001\nValor: $1,234,567\nFecha Vencimiento: 2099/12/31",
                ((TextView) fila(lista, 0).findViewById(R.id.tvData)).getText().toString());
        // The second invoice has value zero and must render as $0.
        assertTrue(((TextView) fila(lista, 1).findViewById(R.id.tvData)).getText().toString().contains("Número Factura: P-1002\nValor: $0\n"));
        assertEquals(View.VISIBLE, lista.getVisibility());

        // los registros de GEL de otras pruebas pueden llegar en medio: se busca el de este documento
        Supplier<Optional<JsonObject>> registrado = () -> new ArrayList<>(suplente.ciudadanos).stream().skip(antes)
                .filter(c -> c.get("NumeroDocumento").getAsString().equals("1085000001")).findFirst();
        esperar(() -> registrado.get().isPresent());
        JsonObject ciudadano = registrado.get().get();
        assertEquals("1085000001", ciudadano.get("NumeroDocumento").getAsString());
        assertEquals("Ana María Rosero", ciudadano.getAsJsonObject("DetalleContribuyente").get("RazonSocial").getAsString());
        assertEquals("ana@example.com", ciudadano.getAsJsonArray("Correos").get(0).getAsJsonObject().get("Email").getAsString());
    }

    @Test
    public void sinFacturasLoDice() throws Exception {
        TextView tvNulo = abrir("1085000002", "2").findViewById(R.id.tvNulo);
        // Waits for any text, then checks the exact message. This document has no invoices under
        // tax 2, although it has one under tax 1.
        esperar(() -> tvNulo.getText().length() > 0);
        assertEquals("El documento ingresado no cuenta con facturas pendientes", tvNulo.getText().toString());
    }

    @Test
    public void tocarUnaFilaMuestraSuTexto() throws Exception {
        ListView lista = listar(abrir("1085000001", "1"));
        View fila = fila(lista, 1);
        lista.performItemClick(fila, 1, 1);
        assertEquals(((TextView) fila.findViewById(R.id.tvData)).getText().toString(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinConexionAvisaYNoConsulta() throws Exception {
        ConnectivityManager conexion = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the activity is expected to treat as offline.
        shadowOf(conexion).setActiveNetworkInfo(null);
        long antes = atendidas("/GetImpuestos");
        abrir("1085000001", "1");
        // Fixed pause that gives a request time to reach the server before the counts are
        // compared.
        Thread.sleep(500);
        assertEquals("No se detecta conexión a internet, revise su conexión e ingrese nuevamente", ShadowToast.getTextOfLatestToast());
        assertEquals(antes, atendidas("/GetImpuestos"));
    }

    @Test
    public void atrasYSalirVuelvenALasPantallasAnteriores() throws Exception {
        RespuestaConsulta actividad = abrir("1085000001", "2");
        listar(actividad);
        actividad.findViewById(R.id.btnAtras).performClick();
        Intent atras = shadowOf(actividad).getNextStartedActivity();
        // The back key, like btnAtras, is expected to reopen the form with the same tax id.
        actividad.onBackPressed();
        Intent volver = shadowOf(actividad).getNextStartedActivity();
        actividad.findViewById(R.id.btnSalir).performClick();
        Intent salir = shadowOf(actividad).getNextStartedActivity();
        for (Intent intent : Arrays.asList(atras, volver)) {
            assertEquals(ConsultaImpuesto.class.getName(), intent.getComponent().getClassName());
            assertEquals("2", intent.getStringExtra("IDImpuesto"));
        }
        assertEquals(MainActivity.class.getName(), salir.getComponent().getClassName());
    }

    @Test
    public void pideElPermisoDeAlmacenamiento() throws Exception {
        RespuestaConsulta actividad = abrir("1085000001", "2");
        listar(actividad);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(actividad).getLastRequestedPermission().requestedPermissions);
    }

    // Toca PDF en la primera fila, da la descarga id por terminada y devuelve la dirección pedida al DownloadManager
    static String descargar(RespuestaConsulta actividad, long id) throws InterruptedException {
        fila(listar(actividad), 0).findViewById(R.id.btnPdf).performClick();
        ShadowDownloadManager descargas = shadowOf((DownloadManager) actividad.getSystemService(Context.DOWNLOAD_SERVICE));
        // Assumes that shadow request ids start at 0 and go up by one, so a count above id means
        // request number id has been enqueued.
        esperar(() -> descargas.getRequestCount() > id);
        Thread.sleep(200);
        // The shadow never changes a status on its own, so the download is marked successful here
        // for the activity's later query.
        shadowOf(descargas.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return shadowOf(descargas.getRequest(id)).getUri().toString();
    }

    static void completar(RespuestaConsulta actividad, long id) {
        actividad.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void descargaLaFacturaYLaBorraDelServidorAlCompletar() throws Exception {
        RespuestaConsulta actividad = abrir("1085000001", "1");
        long borradas = atendidas("/GetRemovePDF");
        // dos descargas seguidas: cada una abre su archivo una sola vez
        for (long id = 0; id < 2; id++) {
            String pdf = descargar(actividad, id);
            assertEquals("http://apidatamovil.example/Facturas/P-1001.pdf", pdf);
            try (InputStream archivo = new URL(pdf).openStream()) {
                // A PDF starts with these four bytes. The file is read before completion, while
                // the server still has it.
                assertEquals("%PDF", new String(archivo.readNBytes(4)));
            }

            completar(actividad, id);
            assertEquals("Descarga Completada", ShadowToast.getTextOfLatestToast());
            Intent visor = shadowOf(actividad).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, visor.getAction());
            assertEquals("application/pdf", visor.getType());
            // The viewer must point at the download's content URI ending in that same id.
            assertEquals("content://downloads/all_downloads/" + id, visor.getData().toString());
            Intent otro = shadowOf(actividad).getNextStartedActivity();
            assertTrue(otro == null || !Intent.ACTION_VIEW.equals(otro.getAction()));
            // Number of removals expected so far. With borradas 3, pass id 0 waits for 4 and pass
            // id 1 waits for 5.
            long hechas = borradas + id + 1;
            esperar(() -> atendidas("/GetRemovePDF") >= hechas);
            assertEquals(404, codigo(pdf));
        }

        // si el servidor ya no tiene el archivo, lo avisa
        descargar(actividad, 2);
        // Deletes P-1001 directly, so the app's own removal after completion gets a 404 from the
        // server.
        codigo("http://apidatamovil.example/api/ImpuestoEntidad/GetRemovePDF?fileName=P-1001");
        completar(actividad, 2);
        String aviso = "Error interno, comuniquese con la alcaldia municipal y reporte el error.";
        esperar(() -> aviso.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagaPorPseYAbreLaPasarela() throws Exception {
        RespuestaConsulta actividad = abrir("1085000001", "1");
        fila(listar(actividad), 0).findViewById(R.id.btnPse).performClick();
        // Waits until an intent with a component is queued, which the test expects only after
        // CrearTransaccion answers.
        esperar(() -> shadowOf(actividad).peekNextStartedActivity().getComponent() != null);
        Intent pasarela = shadowOf(actividad).getNextStartedActivity();
        JsonObject transaccion = suplente.transacciones.get(suplente.transacciones.size() - 1);
        assertEquals("P-1001", transaccion.get("referenciaApi").getAsString());
        assertEquals("1085000001", transaccion.get("identificacion").getAsString());
        assertEquals("Ana María Rosero", transaccion.get("nombre").getAsString());
        assertEquals("CC", transaccion.get("tipoDocumento").getAsString());

        PasarelaPago pago = Robolectric.buildActivity(PasarelaPago.class, pasarela).setup().get();
        WebView web = pago.findViewById(R.id.wvPasarela);
        // The server numbers transactions by list size starting at 1, so the nth stored body gets
        // a path ending in n.
        assertEquals("http://apidatamovil.example/Pasarela/" + suplente.transacciones.size(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void rechazaElPagoDeValorCeroYElVencido() throws Exception {
        int antes = suplente.transacciones.size();
        RespuestaConsulta actividad = abrir("1085000001", "1");
        // Row 1 is the zero-value invoice. The toast is asserted at once, with no wait for the
        // server.
        fila(listar(actividad), 1).findViewById(R.id.btnPse).performClick();
        assertEquals("El valor de su factura no puede ser cancelado, comuniquese con la alcaldía municipal", ShadowToast.getTextOfLatestToast());
        // Under tax 1, this document is expected to have only an overdue invoice, at row 0.
        RespuestaConsulta vencida = abrir("1085000002", "1");
        fila(listar(vencida), 0).findViewById(R.id.btnPse).performClick();
        assertEquals("Su factura se encuentra vencida y no es posible realizar el pago", ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        assertEquals(antes, suplente.transacciones.size());
    }
}
