package com.gartezo.ebillmonitor.ebillmovilsofasaandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an invoice: it asks the service for the invoice link, then opens it in a WebView through
 * the Google Docs viewer.
 */
public class VisorFacturaActivity extends AppCompatActivity {

    // URL a la cual le debemos hacer la petición para traer la url de la factura:
    private static String url = "https://invoices.example/WCebillSofasa/ServiciosMovil.svc/json/ArchivoFactura/\\(nitEmpresaActual)/\\(numeroFacturaActual)/\\(prefijoActual)/\\(tokenActual)";

    String nitEmpresa;
    int numFactura;
    String prefijoFactura;
    String tokenEmpresa;
    String rutaPDFV;
    String linkFactura;
    WebView wvpdf;
    String idEmpresa;
    int idFactura;
    String fechaExpedicion;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visor_factura);
        final Activity activity = this;

        // The WebView is built in code, and setContentView(wvpdf) below makes it the whole screen,
        // replacing the layout set just above.
        wvpdf = new WebView(this);
        wvpdf.getSettings().setJavaScriptEnabled(true);
        wvpdf.setWebChromeClient(new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int progress)
            {
            }


        });
        wvpdf.setWebViewClient(new WebViewClient()
        {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();


            }

        });
        wvpdf.getSettings().setBuiltInZoomControls(true);
        setContentView(wvpdf);

        Intent iin = getIntent();
        Bundle b = iin.getExtras();
        if (b != null)
        {
            nitEmpresa = b.getString("nitEmpresa");
            numFactura = b.getInt("numFactura");
            prefijoFactura = b.getString("prefijoActual");
            tokenEmpresa = b.getString("TokenEmp");
            rutaPDFV = b.getString("rutaPDF");
            idEmpresa=b.getString("Id_empresa");
            idFactura=b.getInt("idFac");
            fechaExpedicion=b.getString("fechaExpedicion");
            // Expects fechaExpedicion as dd?mm?yyyy with any separators, and rewrites it as
            // yyyymmdd, so "dd/mm/yyyy" becomes "yyyymmdd".
            String dia=fechaExpedicion.substring(0,2);
            String mes=fechaExpedicion.substring(3,5);
            String año=fechaExpedicion.substring(6,10);
            fechaExpedicion=año+mes+dia;
        }

        // The path segment depends on whether rutaPDF is exactly "NA". Each branch overwrites the
        // static url before the task reads it.
        if (rutaPDFV.equals("NA"))
        {   url="https://invoices.example/WCebillSofasa/ServiciosMovil.svc/json/TraerLinkFactura/NA/"+idEmpresa+"/"+fechaExpedicion+"/"+nitEmpresa+"/"+numFactura+"/"+prefijoFactura+"/"+tokenEmpresa+"/"+idFactura;

        }
        else
        {
            url="https://invoices.example/WCebillSofasa/ServiciosMovil.svc/json/TraerLinkFactura/NA-eBillVIP-URLOK/"+idEmpresa+"/"+fechaExpedicion+"/"+nitEmpresa+"/"+numFactura+"/"+prefijoFactura+"/"+tokenEmpresa+"/"+idFactura;
        }
        //Una vez construido el URl, se invoca la clase tarea de tipo asincrono para hacer la peticion
        new GetLinkFactura().execute();

    }


    /* Este es el método que procesa el JSON que esta en la url, lo convierte en Objeto
    y luego arma el link del PDF para el visor de Google Docs*/

    private ArrayList<HashMap<String, String>> ParseJSON(String json)
    {   String linkPDFFactura="";
        if (json != null)
        {
            try {

                // This list is never filled. A non-null return only means the parse succeeded, and
                // the real result is the linkFactura field.
                ArrayList<HashMap<String, String>> resultado = new ArrayList<HashMap<String, String>>();

                //Creando un objeto JSONObject desde el resultado (result) que se tiene:
                JSONObject jsonObj = new JSONObject(json);

                // A missing key or an empty array throws JSONException. That is caught below, and
                // linkFactura is left as it was.
                JSONArray respuesta = jsonObj.getJSONArray("TraerLinkFacturaResult");
                 linkPDFFactura = respuesta.getJSONObject(0).getString("linkFactura");
                // Reset here, so that if encoding fails the viewer gets an empty url, not an
                // earlier link.
                linkFactura="";

                try
                {
                    // Encoding keeps the link's own '?', '&' and '/' inside the viewer's single
                    // url parameter.
                    linkFactura = URLEncoder.encode(linkPDFFactura, "UTF-8");

                }
                catch (Exception e) { }

                linkFactura = "https://docs.google.com/viewer?embedded=true&url=" + linkFactura;
                /*Esta linea hace el cambio a una url usada por el visor de
                 PDF de Google Docs */

                return resultado;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
        }

        return null;
    }


    /* Para poder realizar cualquier operacion que consuma un servicio web se debe
     usar una clase AsyncTask y la implementación propia de sus metodos para peticiones http */

    private class GetLinkFactura extends AsyncTask<Void, Void, Void>
    {
        ArrayList<HashMap<String, String>> resultado;

        //Este es un método propio de las tareas asíncronas, se invoca antes de ejecutar la tarea asincrona
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /* En segundo plano se construye un objeto WebRequest y se
        le envia la url que devuelve el JSON con el link de la factura */

        @Override
        protected Void doInBackground(Void... arg0) {
            WebRequest webreq = new WebRequest();

            String jsonStr = webreq.makeWebServiceCall(url, 1);

            Log.d("Response: ", "> " + jsonStr);

            /*Una vez invocado el servicio, se invoca el método "ParseJSON" para
            mapear el contenido del JSON y así obtener el arreglo de Hash Map (resultado)*/

            resultado = ParseJSON(jsonStr);
            return null;
        }

        @Override
        protected void onPostExecute(Void requestresult) {
            super.onPostExecute(requestresult);
            // Runs on the UI thread after doInBackground, so the linkFactura written by ParseJSON
            // is visible here.
            wvpdf.loadUrl(linkFactura);

        }
    }
}
