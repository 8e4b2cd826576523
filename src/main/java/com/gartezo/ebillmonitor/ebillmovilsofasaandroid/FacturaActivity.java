/*
 * Shows the detail of one invoice that the user picked in the list. onCreate reads the user name,
 * list position and company id from the intent and starts GetFactura. GetFactura downloads the
 * user's whole invoice list again and, through ParseJSON, keeps only the entry at that position,
 * storing its values in the activity's fields. onPostExecute then calls llenarCamposfac to copy
 * those fields into the views. The two buttons read the same fields: one opens the payment link in
 * another app, and the other opens VisorFacturaActivity with the data that screen needs to show
 * the PDF.
 */
package com.gartezo.ebillmonitor.ebillmovilsofasaandroid;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacturaActivity extends AppCompatActivity {
    /**
     * Placeholder only: onCreate sets the real URL before GetFactura reads this static field.
     */
    private static String url = " ";
    String Username,idEmpresa,FechaExpedicion,FechaLimite,EstadoFactura,EmisorFactura,ReferenciaFactura,linkPagoD,nit_empresa,tokenEmpresa,SaldoTotal,valorTotal,prefixFactura,rutaPDF;
    int numFactura,posicionFac,idFactura;
    TextView txtNumFactura,txtPrefijoFactura,txtValorTotal,txtSaldoTotal,txtFechaLimite,txtFechaExpedicion,txtEstadoFactura,txtEmisorFactura,txtReferenciaFactura;
    Button btnPagarFactura,btnVerFactura;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factura);

        txtNumFactura = (TextView)findViewById(R.id.txtnumeroFacDetalle);
        txtPrefijoFactura = (TextView)findViewById(R.id.txtprefijoFacDetalle);
        txtValorTotal = (TextView)findViewById(R.id.txtValorTotalFacDetalle);
        txtSaldoTotal = (TextView)findViewById(R.id.txtsaldoFacDetalle);
        txtFechaLimite = (TextView)findViewById(R.id.txtfechaLimiteFacDetalle);
        txtFechaExpedicion = (TextView)findViewById(R.id.txtfechaExpedicionFacDetalle);
        txtEstadoFactura = (TextView)findViewById(R.id.txtestadoFacDetalle);
        txtEmisorFactura = (TextView)findViewById(R.id.txtEmisorFacDetalle);
        txtReferenciaFactura = (TextView)findViewById(R.id.txtreferenciafacDetalle);
        btnVerFactura = (Button)findViewById(R.id.btnVerFactura);
        btnPagarFactura = (Button)findViewById(R.id.btnPagarFactura);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Username = extras.getString("Username");
            // Bundle.getInt returns 0 when the key is missing, so a launch without a position
            // shows the first invoice.
            posicionFac = extras.getInt("pocision");
            idEmpresa = extras.getString("Id_empresa");

        }

        // This is the same list endpoint that FacListaActivity calls; the position picks the
        // invoice on the client side.
        url = "https://facturas.example/WCServicios/ServiciosMovil.svc/json/facturasXusuario/"+Uri.encode(Username);

        new GetFactura().execute();

//************************** boton para pagar la factura ********************************************

        btnPagarFactura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // linkPagoD stays null until the download has been parsed, so a tap before then,
                // or after a failed parse, does nothing.
                if (linkPagoD == null) return;

                // ACTION_VIEW hands the link to whatever installed app handles its scheme, usually
                // a browser.
                Uri uri = Uri.parse(linkPagoD);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });

//*************************** boton para ver la factura pdf ****************************************
        btnVerFactura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // rutaPDF is set only by a successful parse, so the viewer cannot be opened
                // without the invoice data it needs.
                if (rutaPDF == null) return;

                Intent MenuP = new Intent(FacturaActivity.this, VisorFacturaActivity.class);
                MenuP.putExtra("nitEmpresa", nit_empresa);
                MenuP.putExtra("numFactura", numFactura);
                MenuP.putExtra("prefijoActual", prefixFactura);
                MenuP.putExtra("TokenEmp", tokenEmpresa);
                MenuP.putExtra("rutaPDF", rutaPDF);
                MenuP.putExtra("idFac", idFactura);
                MenuP.putExtra("Id_empresa", idEmpresa);
                // Passes the expedition date as it is shown on screen, already formatted as
                // dd/MM/yyyy, and as a CharSequence rather than a String.
                MenuP.putExtra("fechaExpedicion",txtFechaExpedicion.getText());
                startActivity(MenuP);
            }
        });



    }



    /**
     * Must run on the UI thread after ParseJSON. After a failed parse the string fields are still
     * null, so their views show no text, the number shows "0" and the pay button is disabled.
     */
    public void llenarCamposfac(){

        txtNumFactura.setText(String.valueOf(numFactura));
        txtPrefijoFactura.setText(prefixFactura);
        txtValorTotal.setText(valorTotal);
        txtSaldoTotal.setText(SaldoTotal);
        txtFechaLimite.setText(FechaLimite);
        txtFechaExpedicion.setText(FechaExpedicion);
        txtEstadoFactura.setText(EstadoFactura);
        txtEmisorFactura.setText(EmisorFactura);
        txtReferenciaFactura.setText(ReferenciaFactura);

        // "NA" from the service means there is no payment link. The button is only ever disabled
        // here, never enabled again.
        if (linkPagoD == null || linkPagoD.equals("NA")){
            btnPagarFactura.setEnabled(false);
        }


    }


    /**
     * Called for its side effects: on success it fills the activity fields and returns an empty
     * list, which callers use only as a success marker. It returns null when the body is null or a
     * JSONException occurs.
     */
    private ArrayList<HashMap<String, String>> ParseJSON(String json) {
        if (json != null) {
            try {
                ArrayList<HashMap<String, String>> list = new ArrayList<>();

                JSONObject jsonObj = new JSONObject(json);

                // Getting JSON Array node
                JSONArray facturas = jsonObj.getJSONArray("GetAllFacturasXUsuarioResult");

                 // A position at or beyond the array length throws JSONException, so ParseJSON
                 // returns null and the screen stays empty.
                 JSONObject c = facturas.getJSONObject(posicionFac);

                                    String fechaExpedicion = DateToString(c.getString("fechaExpedicion"));
                                    String fechaVencimiento = DateToString(c.getString("fechaVencimiento"));
                                    String nombreEmpresaEmisor = c.getString("nombreEmpresa");
                                    int numeroFactura = c.getInt("numeroFactura");
                                    String prefijoFactura = c.getString("prefijoFactura");
                                    String estadoFactura = estadoFactoString(c.getInt("estadoFactura"));
                                    double totalFactura = c.getDouble("valorFactura");
                                    double saldoFactura = c.getDouble("saldoFactura");
                                    String referenciaFactura = c.getString("referencia");
                                    // The payment link is taken from the "barrioSucursal" key of
                                    // the response.
                                    String linkPago = c.getString("barrioSucursal");
                                    String nitEmpresa = c.getString("nitEmpresa");
                                    String TokenEmp = c.getString("tokenEmpresa");
                                    String rutaPDFS = c.getString("rutaPDF");
                                    // A missing or non-integer "IdFac" fails the whole parse, even
                                    // though every field before it was read successfully.
                                    int idFacturaD  = c.getInt("IdFac");

                                //*** formatear total factura ***
                                NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
                                // Same currency formatting as the list screen: setCurrency first,
                                // then the "$" symbol override, and zero minimum fraction digits.
                                nf.setCurrency(Currency.getInstance("COP"));
                                DecimalFormat df = (DecimalFormat) nf;
                                DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();

                                decimalFormatSymbols.setCurrencySymbol("$");
                                nf.setMinimumFractionDigits(0);
                                df.setDecimalFormatSymbols(decimalFormatSymbols);

                                String totalFacturaString = nf.format(totalFactura).trim();
                                // The balance uses the same formatter, so both amounts come out
                                // with the same symbol and digit rules.
                                String totalSaldoActualString = nf.format(saldoFactura).trim();

                                // store the selected invoice's details in the fields

                                numFactura= numeroFactura;
                                prefixFactura = prefijoFactura;
                                valorTotal = totalFacturaString;
                                SaldoTotal = totalSaldoActualString;
                                FechaLimite = fechaVencimiento;
                                FechaExpedicion = fechaExpedicion;
                                EstadoFactura = estadoFactura;
                                EmisorFactura = nombreEmpresaEmisor;
                                ReferenciaFactura = referenciaFactura;
                                linkPagoD = linkPago;
                                nit_empresa = nitEmpresa;
                                tokenEmpresa = TokenEmp;
                                rutaPDF = rutaPDFS;
                                idFactura = idFacturaD;

                return list;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            Log.e("ServiceHandler", "Couldn't get any data from the url");
            return null;
        }
    }


    public  String DateToString(String date)
    {
        // Same parsing as in FacListaActivity: 13 epoch-millisecond digits starting at index 6,
        // for example "/Date(1500000000000)/". Other shapes throw exceptions that ParseJSON does
        // not catch.
        String data1 = date.substring(6, 19);

        long longg = Long.parseLong(data1);
        DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date dated = new Date(longg);
        String dia = sdf.format(dated);
        return dia;

    }

    /**
     * Same code-to-label table as the list screen; unknown codes give "Sin estado".
     */
    public String estadoFactoString(int estadofactura){

        String text = "Sin estado";

        switch (estadofactura){

            case 1:
                text = "creada";
                break;

            case 2:
                text = "modificada";
                break;

            case 3:
                text = "entregada";
                break;

            case 4:
                text = "aceptada";
                break;

            case 5:
                text = "rechazada";
                break;

            case 6:
                text = "Ajustada not. credito";
                break;

            case 7:
                text = "anulada";
                break;

            case 8:
                text = "pagada";
                break;

            case 9:
                text = "pendiente";
                break;

            default:
                text = "Sin estado";
                break;
        }


        return text;

    }


    /**
     * Downloads and parses on a background thread. onPostExecute then runs on the UI thread and
     * fills the views from the fields that ParseJSON set.
     */
    private class GetFactura extends AsyncTask<Void, Void, Void> {

        ArrayList<HashMap<String, String>> resultado;



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            WebRequest webreq = new WebRequest();

            // Making a request to url and getting response
            String jsonStr = webreq.makeWebServiceCall(url, 1);

            Log.d("Response: ", "> " + (jsonStr != null ? jsonStr.length() : 0));

            // resultado is null on failure and an empty list on success; only that null check is
            // used later.
            resultado =ParseJSON(jsonStr);


            return null;
        }

        @Override
        protected void onPostExecute(Void requestresult) {
            super.onPostExecute(requestresult);
            // The fields are filled even after a failure, so the views are cleared to empty or
            // zero values instead of keeping layout defaults.
            if (resultado == null) { Toast.makeText(getApplicationContext(),"No hay datos para mostrar",Toast.LENGTH_SHORT).show(); }
            llenarCamposfac();
        }

    }


}
