/*
 * Checks a user name and password against the web service and, on success, opens the invoice list.
 * Each tap on the button builds a URL from the two text boxes and starts GetValidateUser. The task
 * downloads the response in the background, and ParseJSON stores the first result entry in the
 * activity's fields. onPostExecute reads those fields and either starts FacListaActivity with the
 * user and company extras or shows an error toast.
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
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDActivity extends AppCompatActivity {
    private String  Username,email,idEmpresa;
    private String Valido,Name_empresa,Nit_empresa;
    EditText txtUser,txtPassword;
    Button btnIngresar;
    /**
     * Keys read from the first entry of the token response array.
     */
    private static final String TAG_VALIDO = "Valido";
    private static final String TAG_IDEMPRESA = "Id_empresa";

    private static final String TAG_METODO = "GetAllTokenMethodResult";

    /**
     * Set on every button tap, just before the task runs, because GetValidateUser reads the URL
     * from this field and not from a parameter.
     */
    private String urlGlobal = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_d);



       txtUser =(EditText)findViewById(R.id.txtUser);
        txtPassword=(EditText)findViewById(R.id.txtPassword);
        btnIngresar=(Button)findViewById(R.id.btnIngresar);

//************************* boton para validar el login *********************************************
        btnIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                String  username = txtUser.getText().toString();
                String  password = txtPassword.getText().toString();

                // Both credentials are sent as encoded path segments, so a slash or space in
                // either one does not change the path.
                String url ="https://facturas.example/WCServicios/ServiciosMovil.svc/json/Token/"+Uri.encode(username)+"/"+Uri.encode(password);



                urlGlobal = url;

                new GetValidateUser().execute();
            }
        });

    }


//**************************************** metodo para validar con el webservice **************************************
    private ArrayList<HashMap<String, String>> ParseJSON(String json) {
        // Reads only the first array entry, sets the activity fields as it goes, and returns a
        // one-entry list holding the company id and the validity flag. It returns null for a null
        // body, an empty array or any missing key. On an early failure, fields already set in this
        // call keep their new values.
        if (json != null) {
            try {
                ArrayList<HashMap<String, String>> list = new ArrayList<>();

                JSONObject jsonObj = new JSONObject(json);

                // Getting JSON Array node
                JSONArray usuarios = jsonObj.getJSONArray(TAG_METODO);

                // An empty array makes getJSONObject(0) throw JSONException, so the attempt is
                // treated as a failed login.
                JSONObject c = usuarios.getJSONObject(0);
                String id = c.getString(TAG_IDEMPRESA);
                Valido = c.getString(TAG_VALIDO);
                Name_empresa = c.getString("Name_empresa");
                Nit_empresa = c.getString("Nit_empresa");
                Username = c.getString("Username");
                email = c.getString("email");


                // idEmpresa is later passed on to the list and detail screens as the "Id_empresa"
                // extra.
                idEmpresa = id;
                // tmp hashmap for the user
                HashMap<String, String> usuario = new HashMap<>();

                // adding each child node to HashMap key => value
                usuario.put(TAG_IDEMPRESA, id);
                usuario.put(TAG_VALIDO, Valido);

                // adding the user to the list
                list.add(usuario);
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



    private class GetValidateUser extends AsyncTask<Void, Void, Void> {

        /**
         * A non-null list means the last response was parsed completely; only then is Valido
         * checked.
         */
        ArrayList<HashMap<String, String>> UserList;



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            WebRequest webreq = new WebRequest();

            // Making a request to url and getting response
            String jsonStr = webreq.makeWebServiceCall(urlGlobal, 1);

            Log.d("Response: ", "> " + (jsonStr != null ? jsonStr.length() : 0));

            UserList =ParseJSON(jsonStr);


            return null;
        }

        @Override
        protected void onPostExecute(Void requestresult) {
            super.onPostExecute(requestresult);

            try {
                // The null check comes first, so a Valido left over from an earlier attempt is
                // never trusted when this response failed to parse. Only the exact text "True"
                // counts as valid.
                if (UserList != null && Valido.equals("True")) {
                    // The extras carry what the user typed, not the Username field read from the
                    // response.
                    String Usuario = txtUser.getText().toString();
                    String Password = txtPassword.getText().toString();
                    Intent MenuP = new Intent(LoginDActivity.this, FacListaActivity.class);
                    MenuP.putExtra("Username", Usuario);
                    MenuP.putExtra("Password", Password);
                    MenuP.putExtra("Id_empresa",idEmpresa);
                    MenuP.putExtra("Name_empresa",Name_empresa);
                    MenuP.putExtra("Nit_empresa",Nit_empresa);
                    MenuP.putExtra("email",email);
                    startActivity(MenuP);


                } else {
                    Toast.makeText(getApplicationContext(), "Usuario o Contraseña Incorrectos.", Toast.LENGTH_SHORT).show();
                }
            }catch(Exception e){
                // Any unexpected exception while building the intent or starting the activity
                // shows the same message as wrong credentials.
                Toast.makeText(getApplicationContext(), "Usuario o Contraseña Incorrectos.", Toast.LENGTH_SHORT).show();
            }

        }

    }


}
