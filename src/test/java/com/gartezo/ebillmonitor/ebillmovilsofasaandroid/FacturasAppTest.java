/*
 * Runs the app's screens under Robolectric, one test per job, and chains real activities: each
 * helper builds the next activity from the Intent the one before it started. A later step
 * therefore runs only after the earlier step's web call has answered. The HTTPS server from
 * stubs/ServicioFacturas is started once for the class on stubs/datos.txt and is shared by the
 * tests. esperar polls the main looper because the activities load their data in the background.
 * The helpers nest: ingresar feeds lista, lista feeds detalle, and detalle feeds visor.
 */
package com.gartezo.ebillmonitor.ebillmovilsofasaandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.ServicioFacturas;

/** Each job of the app, from the activity that starts it, against the web service stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class FacturasAppTest {

    private static HttpServer servicio;

    @BeforeClass
    public static void iniciarServicio() throws Exception {
        // iniciar binds port 443, so a failed bind or an unreadable data file throws here and
        // fails the whole class before any test runs.
        servicio = ServicioFacturas.iniciar("stubs/datos.txt");
    }

    @AfterClass
    public static void detenerServicio() {
        // stop(0) closes the server without waiting for any exchange still in progress.
        servicio.stop(0);
    }

    /** Idles the main looper until the value shows, at most ten seconds. */
    private static <T> T esperar(Supplier<T> valor) {
        // 500 rounds of 20 ms sleep give the ten-second limit, not counting the time spent idling.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = valor.get();
            // A Supplier<Boolean> that answers false keeps the loop polling, so a condition can be
            // waited on the same way as a value that is still null.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // fail throws, so the return below is never reached, but the compiler still needs it.
        fail("no result from the web service");
        return null;
    }

    private static Intent siguiente(Activity a) {
        // getNextStartedActivity is null until the activity starts something, and it removes the
        // Intent it returns, so each Intent is handed out only once.
        return esperar(() -> shadowOf(a).getNextStartedActivity());
    }

    private static String texto(View pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    private static LoginDActivity ingresar(String usuario, String clave) {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher Intent is read from the manifest, so the test starts from the app's real
        // entry point and not from a hand-made Intent.
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginDActivity.class.getName(), lanzador.getComponent().getClassName());
        return enviar(Robolectric.buildActivity(LoginDActivity.class, lanzador).setup().get(), usuario, clave);
    }

    private static LoginDActivity enviar(LoginDActivity login, String usuario, String clave) {
        ((EditText) login.findViewById(R.id.txtUser)).setText(usuario);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(clave);
        login.findViewById(R.id.btnIngresar).performClick();
        return login;
    }

    private static ListView lista(String usuario, String clave) {
        Intent aLista = siguiente(ingresar(usuario, clave));
        FacListaActivity lista = Robolectric.buildActivity(FacListaActivity.class, aLista).setup().get();
        ListView filas = lista.findViewById(R.id.listaFacturas);
        // The adapter is set only once the invoices have arrived, so the count checks that follow
        // cannot see an empty list that is still loading.
        esperar(() -> filas.getAdapter());
        return filas;
    }

    private static FacturaActivity detalle(int fila) {
        // This always signs in as ana, so fila indexes ana's invoices: row 0 is invoice 1001 and
        // row 1 is invoice 2045.
        ListView filas = lista("ana", "clave123");
        shadowOf(filas).performItemClick(fila);
        // The ListView's context is the FacListaActivity that handles the item click, so it is the
        // one that starts the detail screen.
        Intent aDetalle = siguiente((Activity) filas.getContext());
        FacturaActivity factura = Robolectric.buildActivity(FacturaActivity.class, aDetalle).setup().get();
        // The invoice number text stays empty until the detail data is bound, so the checks on the
        // other fields wait for it.
        esperar(() -> texto(factura.getWindow().getDecorView(), R.id.txtnumeroFacDetalle).length() > 0);
        return factura;
    }

    private static String visor(int fila) {
        FacturaActivity factura = detalle(fila);
        factura.findViewById(R.id.btnVerFactura).performClick();
        VisorFacturaActivity visor = Robolectric.buildActivity(VisorFacturaActivity.class, siguiente(factura)).setup().get();
        // getLastLoadedUrl stays null until the WebView is given a URL.
        return esperar(() -> shadowOf(visor.wvpdf).getLastLoadedUrl());
    }

    @Test
    public void signInFromTheLauncherOpensTheListWithTheUsersData() {
        LoginDActivity login = ingresar("ana", "clave123");
        assertNotNull(login.getSupportActionBar());
        Intent aLista = siguiente(login);
        assertEquals(FacListaActivity.class.getName(), aLista.getComponent().getClassName());
        assertEquals("ana", aLista.getStringExtra("Username"));
        // All extras are Strings, so the company id is compared as "7" and not as a number.
        assertEquals("7", aLista.getStringExtra("Id_empresa"));
        assertEquals("Comercializadora Andina SAS", aLista.getStringExtra("Name_empresa"));
        assertEquals("luis", siguiente(ingresar("luis", "luis#2026")).getStringExtra("Username"));
    }

    @Test
    public void anUnknownUserOrAWrongPasswordShowsTheToastAndOpensNothing() {
        LoginDActivity login = ingresar("ana", "clave123");
        // This consumes the Intent from the good sign-in, so the assertNull at the end covers only
        // the two failed attempts.
        siguiente(login);
        enviar(login, "pedro", "clave123");
        // The toast count adds up within a test: 1 after the unknown user and 2 after the wrong
        // password.
        esperar(() -> ShadowToast.shownToastCount() == 1);
        enviar(login, "ana", "otra");
        esperar(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Usuario o Contraseña Incorrectos.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theListShowsOneRowPerInvoiceWithItsFormattedFields() {
        ListView filas = lista("ana", "clave123");
        assertEquals(2, filas.getAdapter().getCount());
        // populateItems makes the ListView create its row views, and without it getChildAt(0)
        // would give nothing to read.
        shadowOf(filas).populateItems();
        View fila = filas.getChildAt(0);
        // The service sends the dates as /Date(ms-0500)/ values at noon UTC, so the expected day
        // does not shift with the time zone.
        assertEquals("02/11/2026", texto(fila, R.id.txtfechaFacLista));
        assertEquals("02/12/2026", texto(fila, R.id.txtfechaLimiteFacLista));
        assertEquals("Distribuidora del Valle SA", texto(fila, R.id.txtEmpresaFacLista));
        assertEquals("1001", texto(fila, R.id.txtnumeroFacLista));
        assertEquals("aceptada", texto(fila, R.id.txtEstadoFacLista));
        // The amounts show a dollar sign and comma grouping, for example 1250000 shown as
        // $1,250,000.
        assertEquals("$1,250,000", texto(fila, R.id.txtValorTotalFacLista));
    }

    @Test
    public void aUserWithoutInvoicesGetsTheNoDataToast() {
        ListView filas = lista("luis", "luis#2026");
        assertEquals(0, filas.getAdapter().getCount());
        // luis's sign-in succeeds but matches no invoice rows, so the adapter holds 0 rows and the
        // no-data toast is the last one shown.
        assertEquals("No hay datos para mostrar", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowTapShowsThatInvoiceWithPagarOffWhenItsLinkIsNA() {
        FacturaActivity factura = detalle(1);
        View pantalla = factura.getWindow().getDecorView();
        assertEquals("2045", texto(pantalla, R.id.txtnumeroFacDetalle));
        assertEquals("STL", texto(pantalla, R.id.txtprefijoFacDetalle));
        assertEquals("$480,500", texto(pantalla, R.id.txtValorTotalFacDetalle));
        assertEquals("$0", texto(pantalla, R.id.txtsaldoFacDetalle));
        assertEquals("15/12/2026", texto(pantalla, R.id.txtfechaLimiteFacDetalle));
        assertEquals("15/11/2026", texto(pantalla, R.id.txtfechaExpedicionFacDetalle));
        assertEquals("pagada", texto(pantalla, R.id.txtestadoFacDetalle));
        assertEquals("Servicios Tecnicos Ltda", texto(pantalla, R.id.txtEmisorFacDetalle));
        assertEquals("OC-778", texto(pantalla, R.id.txtreferenciafacDetalle));
        // Invoice 2045 has a stored link of NA, and that turns Pagar off.
        assertFalse(factura.findViewById(R.id.btnPagarFactura).isEnabled());
    }

    @Test
    public void pagarOpensThePaymentLink() {
        FacturaActivity factura = detalle(0);
        View pagar = factura.findViewById(R.id.btnPagarFactura);
        assertTrue(pagar.isEnabled());
        pagar.performClick();
        Intent pago = siguiente(factura);
        assertEquals(Intent.ACTION_VIEW, pago.getAction());
        // The link arrives in the invoice's data, and the activity opens it as an ACTION_VIEW
        // Intent for some other app to handle.
        assertEquals("https://pagos.example/pagar?factura=1001", pago.getDataString());
    }

    @Test
    public void pagarAndVerBeforeTheInvoiceLoadsOpenNothing() {
        // A no-op executor drops every AsyncTask, so the invoice never loads and both buttons are
        // pressed with no data behind them.
        ShadowPausedAsyncTask.overrideExecutor(tarea -> { });
        FacturaActivity factura = Robolectric.buildActivity(FacturaActivity.class,
                new Intent().putExtra("Username", "ana")).setup().get();
        factura.findViewById(R.id.btnPagarFactura).performClick();
        factura.findViewById(R.id.btnVerFactura).performClick();
        assertNull(shadowOf(factura).getNextStartedActivity());
    }

    @Test
    public void verFacturaLoadsTheServiceBuiltLinkWhenRutaPdfIsNA() {
        // The service builds this link from the NIT, the issue date as yyyyMMdd (20261102) and
        // prefix plus number (FEV1001). The app then encodes the whole link as the viewer's url
        // parameter.
        assertEquals("https://docs.google.com/viewer?embedded=true&url=https%3A%2F%2Finvoices.example"
                + "%2FWCebillSofasa%2FFacturas%2F890300123-1%2F20261102%2FFEV1001.pdf", visor(0));
    }

    @Test
    public void verFacturaLoadsTheStoredRutaPdf() {
        // The stored link's own query string is encoded too (? as %3F, = as %3D, & as %26), so it
        // stays inside the viewer's url parameter.
        assertEquals("https://docs.google.com/viewer?embedded=true&url="
                + "https%3A%2F%2Farchivos.example%2Ffacturas%2FSTL2045.pdf%3Fv%3D1%26tipo%3Dpdf", visor(1));
    }
}
