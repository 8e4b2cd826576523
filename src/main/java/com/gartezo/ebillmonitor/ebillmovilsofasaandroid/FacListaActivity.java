/*
 * Shows the signed-in user's invoices in a list. onCreate reads the user name and company id from
 * the launching intent, builds the service URL and starts GetFacturas. GetFacturas downloads the
 * JSON on a background thread and turns each invoice into a map of display strings through
 * ParseJSON, DateToString and estadoFactoString. On the UI thread it binds those maps to the
 * ListView. Tapping a row opens FacturaActivity with that row's index, and the detail screen
 * fetches the same list again and picks the invoice at that position.
 */
package com.gartezo.ebillmonitor.ebillmovilsofasaandroid;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

public class FacListaActivity extends AppCompatActivity {
    /**
     * Placeholder only: onCreate overwrites this static field before the task starts, and
     * GetFacturas reads the URL from here.
     */
    private static String url = "http://facturas.example/WCServicios/ServiciosMovil.svc/json/facturasXusuario/\\(Username)";
    String Username,idEmpresa,fechaExpedicion,fechaVencimiento,nombreEmpresa;
    double valorFactura;
    int numeroFactura,estadoFactura;
    /**
     * Rows accumulate in this field, and ParseJSON returns this same list, so each parse appends
     * to rows already present.
     */
    ArrayList<HashMap<String, Object>> listafacturas = new ArrayList<>();
    HashMap<String, Object> datosfacturas = new HashMap<String, Object>();
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fac_lista);
        listView = (ListView) findViewById(R.id.listaFacturas);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras, Username and idEmpresa stay null and are used as they are in the URL and
        // in the detail intent.
        if (extras != null) {
            Username = extras.getString("Username");
            idEmpresa = extras.getString("Id_empresa");
        }

        // Uri.encode escapes reserved characters, so a user name with spaces or slashes stays a
        // single path segment.
        url = "https://facturas.example/WCServicios/ServiciosMovil.svc/json/facturasXusuario/"+Uri.encode(Username);
        // The download must not run on the main thread; the list is filled later in onPostExecute.
        new GetFacturas().execute();

    }

    /**
     * Returns the filled row list, or null when the body is null or any expected key is missing or
     * mistyped (JSONException). Exceptions thrown by DateToString are not JSONException, so they
     * are not caught here.
     */
    private ArrayList<HashMap<String, Object>> ParseJSON(String json) {
        if (json != null) {
            try {
                JSONObject jsonObj = new JSONObject(json);

                JSONArray facturas = jsonObj.getJSONArray("GetAllFacturasXUsuarioResult");

                for (int i = 0; i < facturas.length(); i++) {
                    // A fresh map for each invoice; reusing one map would make every row show the
                    // last invoice.
                    datosfacturas = new HashMap<String, Object>();
                    JSONObject c = facturas.getJSONObject(i);
                    String fechaExpedicion = DateToString(c.getString("fechaExpedicion"));
                    String fechaVencimiento = DateToString(c.getString("fechaVencimiento"));
                    String nombreEmpresa = c.getString("nombreEmpresa");
                    int numeroFactura = c.getInt("numeroFactura");
                    String estadoFactura = estadoFactoString(c.getInt("estadoFactura"));
                    double totalFactura = c.getDouble("valorFactura");
                    // *** formatear total factura ***
                    NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
                    // setCurrency also resets the currency symbol, so the "$" override below has
                    // to come after it.
                    nf.setCurrency(Currency.getInstance("COP"));
                    DecimalFormat df = (DecimalFormat) nf;
                    // getDecimalFormatSymbols returns a copy, so the edited symbols take effect
                    // only through setDecimalFormatSymbols.
                    DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();

                    decimalFormatSymbols.setCurrencySymbol("$");
                    // With a minimum of zero fraction digits, a whole amount such as 150000 prints
                    // without a decimal part. Grouping still follows the device locale.
                    nf.setMinimumFractionDigits(0);
                    df.setDecimalFormatSymbols(decimalFormatSymbols);

                    // trim drops the padding that some locales put between the symbol and the
                    // number.
                    String totalFacturaString = nf.format(totalFactura).trim();

                    // adding each child node to HashMap key => value

                    datosfacturas.put("fechaExpedicion", fechaExpedicion);
                    datosfacturas.put("fechaVencimiento", fechaVencimiento);
                    datosfacturas.put("nombreEmpresa", nombreEmpresa);
                    datosfacturas.put("numeroFactura", numeroFactura);
                    datosfacturas.put("estadoFactura", estadoFactura);
                    datosfacturas.put("totalFacturaString", totalFacturaString);

                    // adding invoice to invoice list
                    listafacturas.add(datosfacturas);
                }
                return listafacturas;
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
        // Expects text like "/Date(1500000000000)/": the six characters before index 6 are skipped
        // and the next 13 digits are read as epoch milliseconds. A shorter string throws
        // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
        String data1 = date.substring(6, 19);

        long longg = Long.parseLong(data1);
        // The date is formatted in the device's default time zone and locale.
        DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date dated = new Date(longg);
        String dia = sdf.format(dated);
        return dia;

    }

    /**
     * Maps the service's numeric state codes 1 to 9 to Spanish labels; any other value, including
     * 0 or a negative code, gives "Sin estado".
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
     * Fetches and parses the list off the main thread, then builds the adapter on the main thread.
     * factLista passes the result between the two steps.
     */
    private class GetFacturas extends AsyncTask<Void, Void, Void> {

        ArrayList<HashMap<String, Object>> factLista;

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

            // Parsing runs here as well, so the date and currency formatting never happen on the
            // UI thread.
            factLista = ParseJSON(jsonStr);


            return null;
        }

        @Override
        protected void onPostExecute(Void requestresult) {
            super.onPostExecute(requestresult);

            // A failed fetch or parse is treated as an empty list, so the adapter is still set and
            // the toast below appears.
            if (factLista == null) {
                factLista = new ArrayList<>();
            }

            // The key array and the view id array are paired by position, so reordering one
            // without the other shows values in the wrong views. The Integer numeroFactura is
            // shown through its text form.
            ListAdapter adapter = new SimpleAdapter(getApplicationContext(),
                    factLista, R.layout.celdas_lista, new String[]{ "fechaExpedicion", "fechaVencimiento",
                                         "nombreEmpresa", "numeroFactura", "estadoFactura",
                                         "totalFacturaString"}, new int[]{R.id.txtfechaFacLista,
                                         R.id.txtfechaLimiteFacLista, R.id.txtEmpresaFacLista,
                                         R.id.txtnumeroFacLista, R.id.txtEstadoFacLista,
                                         R.id.txtValorTotalFacLista});

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent MenuP = new Intent(FacListaActivity.this, FacturaActivity.class);
                    MenuP.putExtra("Username", Username);
                    // The detail screen uses this index against a fresh download, so it points to
                    // the same invoice only if the service returns the invoices in the same order.
                    MenuP.putExtra("pocision", i);
                    MenuP.putExtra("Id_empresa", idEmpresa);
                    startActivity(MenuP);
                }
            });

            // The toast appears for an empty result as well as for a failed request.
            if ( factLista.size()==0 ){ Toast.makeText(getApplicationContext(),"No hay datos para mostrar",Toast.LENGTH_SHORT).show(); }

        }

    }
}
