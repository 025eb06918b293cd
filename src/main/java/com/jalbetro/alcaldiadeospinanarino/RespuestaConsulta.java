/*
 * Activity that takes query values from its launching Intent, posts them as JSON to a tax lookup
 * service on a background task, and shows each returned invoice as a formatted text row. Each row
 * has two buttons. The PDF button asks another service for the invoice's file path and downloads
 * it with DownloadManager; a broadcast receiver then opens the file and asks the server to remove
 * it. The payment button checks the amount and due date, then posts a transaction and opens the
 * returned URL in another activity. Listing rows and tapping pay also start a task that logs in to
 * a further service and posts taxpayer details. The tasks share state through activity fields:
 * `lista` holds the parsed invoice array whose indexes match the list rows, and `archivoFactura`
 * carries the file path from the download task to the receiver and the deletion task.
 */
package com.jalbetro.alcaldiadeospinanarino;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RespuestaConsulta extends AppCompatActivity {
    private ListView lv_consulta;
    private TextView tvNulo;
    private ProgressBar progressBar;
    /**
     * Query values copied from the launching Intent extras in onCreate; any of them may be null if
     * the caller did not set that extra.
     */
    String campoConsulta;
    String datoConsulta;
    String IDImpuestos;
    String documento;
    String correo;
    String telefono;
    /**
     * Display strings, one per invoice, in the same order as `lista`, so row position i in the
     * adapter also indexes `lista`. Rows are only appended; nothing in this class clears the list.
     */
    public  ArrayList data = new ArrayList();
    /**
     * The "Informacion" array from the lookup response; the row button handlers re-read fields
     * from it by the row's position.
     */
    public JSONArray lista;
    JSONObject json_data;
    /**
     * Endpoint constants for the payment transaction, the invoice lookup and the PDF request, each
     * called by a different AsyncTask below.
     */
    final String urlPasarela = "http://apidatamovil.example/api/Pasarela/CrearTransaccion";
    final String urlAPIData = "http://apidatamovil.example/api/ImpuestoEntidad/GetImpuestos";
    final String urlAPIFactura = "http://apidatamovil.example/api/ImpuestoEntidad/GetDownloadPDF";
    /**
     * Scratch fields overwritten by whichever row button was last tapped, then read when building
     * the request for that row.
     */
    String referencia,entidad,codigoEntidad,nombre,valor,impuesto,facturad,archivoFactura;
    /**
     * fechaHoy is today's date in the same "yyyy/MM/dd" pattern used to parse due dates, so the
     * two strings can be compared directly.
     */
    String fechaRecibida,fechaHoy;
    Calendar cal;
    /**
     * Fixed destination name in the public Downloads folder; every invoice download uses this same
     * name.
     */
    String fileName = "Factura.pdf";
    /**
     * hoy is the moment the activity was created, in epoch millis; fechaVencimiento is the last
     * due date parsed by a payment tap, starting at 0.
     */
    long hoy;
    long fechaVencimiento;
    String idmunicipio;
    String datos;
    /**
     * Sets up the views, reads the extras, and starts the lookup task only if a network is
     * connected. Without a connection it shows a toast and returns, so the list stays hidden and
     * the progress bar keeps spinning.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_respuesta_consulta);
        lv_consulta = (ListView) findViewById(R.id.lv_consulta);
        tvNulo = (TextView) findViewById(R.id.tvNulo);
        // The list stays hidden until generateListContent fills it; the progress bar covers the
        // wait.
        lv_consulta.setVisibility(View.GONE);
        // init assigns progressBar, so it must run before the next line uses it.
        init();
        progressBar.setVisibility(View.VISIBLE);
        getSupportActionBar().hide();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        cal = Calendar.getInstance();
        hoy = cal.getTimeInMillis();
        fechaHoy = new SimpleDateFormat("yyyy/MM/dd").format(hoy);
        // Asks for storage permission without waiting for the answer; the boolean result is not
        // used here, and the download path does not check it again.
        isStoragePermissionGranted();
        //obtengo los datos
        campoConsulta = getIntent().getStringExtra("CampoConsulta");
        datoConsulta = getIntent().getStringExtra("DatoConsulta");
        IDImpuestos = getIntent().getStringExtra("IDImpuesto");
        documento = getIntent().getStringExtra("documento");
        correo = getIntent().getStringExtra("correo");
        telefono = getIntent().getStringExtra("telefono");

        lv_consulta = (ListView) findViewById(R.id.lv_consulta);
        tvNulo= (TextView) findViewById(R.id.tvNulo);
        //con esto veo que tipo de dato o conexion tengo a internet wifi o mobile
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which sends control
        // to the else branch below.
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null) {
            NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean isWifiConn = wifiInfo != null && wifiInfo.isConnected();
            boolean isMobileConn = mobileInfo != null && mobileInfo.isConnected();
            // Any one of the three connected flags is enough. If none holds, nothing is started
            // and no message is shown.
            if (isWifiConn || isMobileConn || activeInfo.isConnected()){
                Toast.makeText(RespuestaConsulta.this, "PASO 2", Toast.LENGTH_LONG).show();
                try {
                    //Ingreso los parametros recibidos en el Intent
                    String identificador = "8000991156";
                    // Integer.parseInt throws NumberFormatException if the extra is missing or not
                    // numeric; the catch below swallows it and no request is sent.
                    int codigoImpuesto = Integer.parseInt(IDImpuestos);
                    // Parameters in the order the task reads them: entity code, query value, query
                    // field, tax code, and an empty invoice number.
                    new InvocarServicioObtenerConsulta().execute(identificador,datoConsulta,campoConsulta,String.valueOf(codigoImpuesto),"");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        } else {
            Toast.makeText(RespuestaConsulta.this, "No se detecta conexión a internet, revise su conexión e ingrese nuevamente", Toast.LENGTH_LONG).show();
        }
    }

    private void init(){
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    /**
     * Posts the query on a worker thread and hands the raw response body to generateListContent,
     * which onPostExecute runs on the UI thread.
     */
    private class InvocarServicioObtenerConsulta extends AsyncTask<String, Void, String> {

        private String resp;


        @Override
        protected void onPreExecute() {}

        protected String doInBackground(String... params) {
            // Stays "" when the call fails or returns a non-success status. generateListContent
            // then fails on new JSONObject("") and shows its "Error cargar lista" toast.
            String result = "";
            try {
                String codigoEntidad = params[0];
                String datoConsulta = params[1];
                String campoConsulta = params[2];
                int codigoImpuesto = Integer.parseInt(params[3]);
                String factura = params[4];
                Impuesto.oDatosConsulta parametosConsulta = new Impuesto.oDatosConsulta(codigoEntidad,datoConsulta,campoConsulta,codigoImpuesto,factura);
                // Gson turns the query object's fields into the JSON request body.
                String cadena = new Gson().toJson(parametosConsulta);
                // Connect, write and read timeouts are each 60 seconds, so a stalled server can
                // hold the progress bar for about a minute per phase.
                OkHttpClient.Builder builder = new OkHttpClient().newBuilder().connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS);
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                OkHttpClient building = builder.build();
                RequestBody body = RequestBody.create(JSON, cadena);
                Request request = new Request.Builder().url(urlAPIData)
                        .post(body)
                        .build();
                try{
                    // execute() blocks, which is allowed here only because doInBackground runs off
                    // the main thread.
                    Response response = building.newCall(request).execute();
                    if(response.isSuccessful()){
                        result = response.body().string();
                    }else{
                        // Toasts must be shown on the UI thread, hence runOnUiThread from the
                        // worker.
                        runOnUiThread(() -> Toast.makeText(RespuestaConsulta.this, "En el momento no es posible realizar transaccion, comuniquese con la alcaldia municipal y reporte el error.", Toast.LENGTH_LONG).show());

                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            catch(Exception ex) {
                runOnUiThread(() -> Toast.makeText(RespuestaConsulta.this, "Error:" + ex.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            generateListContent(result);
        }
    }

    /**
     * Runs on the UI thread. It either shows the no-invoices message or builds one text row per
     * invoice and attaches the adapter. Any JSON or number error jumps to the catch at the end;
     * the progress bar then stays visible and the list stays hidden.
     */
    private void generateListContent(String result) {
        try{
            //Arreglo está compuesto por objetos JSON, entonces, capturamos
            JSONObject respuestaJSON = new JSONObject(result);//Creamos un objeto JSONObject
            // optJSONArray returns null when "Informacion" is absent or not an array, which
            // selects the no-pending-invoices branch.
            lista = respuestaJSON.optJSONArray("Informacion");//Obtenemos y extraemos un JSonArray
            // Uses the default locale's separators, with at most two fraction digits and no
            // trailing zeros. In a locale with comma grouping, "1234567.5" becomes "1,234,567.5"
            // and "2500" becomes "2,500".
            DecimalFormat formateador = new DecimalFormat("###,###.##");
            if (lista == null){
                tvNulo.setText("El documento ingresado no cuenta con facturas pendientes");
                lv_consulta.setVisibility(View.GONE);
                // The spinner is hidden after a one second delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                },1000);
            }else {
                // getString throws if any key is missing. The loop then stops, earlier rows remain
                // in data, and the adapter is never set.
                for(int i=0;i<lista.length();i++) {
                    JSONObject jsonChildNode = lista.getJSONObject(i);
                    String valor = jsonChildNode.getString("Valor") ;
                    // A non-numeric "Valor" throws NumberFormatException, which is also caught by
                    // the outer catch.
                    double ValorNumerico = Double.parseDouble(valor);
                    valor = formateador.format(ValorNumerico) ;

                    String outPut = "Entidad: "+ jsonChildNode.getString("Entidad") +"\n"+
                            "Documento: "+ jsonChildNode.getString("Documento") +"\n"+
                            "Nombre: "+ jsonChildNode.getString("Nombre") +"\n"+
                            "Impuesto: "+ jsonChildNode.getString("Impuesto") +"\n"+
                            "Número Factura: "+ jsonChildNode.getString("Factura") +"\n"+
                            "Valor: $"+ valor +"\n"+
                            "Fecha Vencimiento: "+ jsonChildNode.getString("FechaVencimiento");
                    // Appended in array order, which keeps data index i aligned with lista index
                    // i.
                    data.add(outPut);
                    try {
                        String identificador = jsonChildNode.getString("Documento");
                        String nombre = jsonChildNode.getString("Nombre");
                        String correoRecibido = correo;
                        String telefonoRecibido = telefono;
                        // With tipoDocumento fixed at "CC", the first branch applies and
                        // tipoDocumentoGEL stays "1".
                        String tipoDocumentoGEL = "1";
                        String tipoDocumento = "CC";
                        if (tipoDocumento =="CC"){
                            tipoDocumentoGEL = "1";
                        }else if(tipoDocumento =="CE"){
                            tipoDocumentoGEL = "3";
                        }else if(tipoDocumento =="NIT") {
                            tipoDocumentoGEL = "2";
                        }
                        // One Gel task per listed invoice. The name goes in the RazonSocial slot
                        // and the fixed identifier in the IdMunicipio slot. With execute(),
                        // AsyncTasks run one after another on the default serial executor.
                        new Gel().execute(tipoDocumentoGEL,identificador,"","","","",nombre,"8000991156",correoRecibido,telefonoRecibido,"");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // The adapter holds this same data list, so it shows exactly the rows built above.
                MyAdapter adapter = new MyAdapter(this, R.layout.lista, data);

                lv_consulta.setAdapter(adapter);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                },1000);
                // The list is shown at once, while the spinner disappears a second later.
                lv_consulta.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            // On this path the spinner is never hidden and the list stays hidden.
            Toast.makeText(RespuestaConsulta.this, "Error cargar lista" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adapter that turns each display string into a row with a text view and two buttons. The
     * buttons' handlers use the row position to read that invoice back from lista.
     */
    public class MyAdapter extends BaseAdapter implements Serializable{

        private Context context;
        private int layout;
        /**
         * The same list instance the activity passed in, not a copy.
         */
        private List<String> data;

        public MyAdapter(Context context, int layout, List<String> data){
            this.context = context;
            this.layout = layout;
            this.data = data;
        }

        @Override
        public int getCount(){
            return this.data.size();
        }

        @Override
        public Object getItem(int i){
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, since rows have no other key.
            return i;
        }

        /**
         * Inflates a new row on every call without reusing the passed-in view, and builds fresh
         * click handlers bound to position i each time.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View v = LayoutInflater.from(context).inflate(R.layout.lista,null);
            ViewHolder holder = new ViewHolder();
            holder.dataTextView = (TextView) v.findViewById(R.id.tvData);
            holder.pdfImageView= (ImageView) v.findViewById(R.id.btnPdf);
            holder.pseImageView= (ImageView) v.findViewById(R.id.btnPse);
            // Set on the whole ListView each time any row is built, so the most recent assignment
            // is the one in effect; a tap shows that row's full text.
            lv_consulta.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    Toast.makeText(RespuestaConsulta.this, data.get(position), Toast.LENGTH_LONG).show();
                }
            });

            // PDF button: copies the row's fields from lista, hides the list behind the spinner,
            // and starts the invoice download task for this row's invoice number.
            holder.pdfImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(RespuestaConsulta.this, "Descargando factura...", Toast.LENGTH_LONG).show();
                    // i is the row position captured from getView, which matches this invoice's
                    // index in lista.
                    datos = data.get(i);
                    try {
                        JSONObject jsonChildNode = lista.getJSONObject(i);
                        documento =jsonChildNode.getString("Documento");
                        facturad =jsonChildNode.getString("Factura");
                        nombre =jsonChildNode.getString("Nombre");
                        impuesto = jsonChildNode.getString("Impuesto");
                        valor =jsonChildNode.getString("Valor");
                        referencia =jsonChildNode.getString("Factura");
                        idmunicipio =jsonChildNode.getString("CodigoEntidad");
                        // The value is discarded, but getString still throws if "Entidad" is
                        // missing, which stops the handler before the task starts.
                        jsonChildNode.getString("Entidad");
                        lv_consulta.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        try {
                            int codigoImpuesto = Integer.parseInt(IDImpuestos);
                            // The entity code comes from the row's "CodigoEntidad", and the query
                            // field, value and tax code from the original Intent extras.
                            new InvocarServicioObtenerFactura().execute(idmunicipio,datoConsulta,campoConsulta,String.valueOf(codigoImpuesto),referencia);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Payment button: reads the row's fields, registers the taxpayer, then either refuses
            // with a toast or starts the transaction task.
            holder.pseImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    datos = data.get(i);
                    try {
                        JSONObject jsonChildNode = lista.getJSONObject(i);
                        documento =jsonChildNode.getString("Documento");
                        facturad =jsonChildNode.getString("Factura");
                        nombre =jsonChildNode.getString("Nombre");
                        impuesto = jsonChildNode.getString("Impuesto");
                        valor =jsonChildNode.getString("Valor");
                        referencia =jsonChildNode.getString("Factura");
                        idmunicipio =jsonChildNode.getString("CodigoEntidad");
                        fechaRecibida =jsonChildNode.getString("FechaVencimiento");
                        // Same pattern as fechaHoy, so a parsed due date and fechaHoy refer to the
                        // same calendar-day format.
                        SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy/MM/dd");
                        try {
                            // On ParseException fechaVencimiento keeps its previous value, which
                            // is 0 before any successful parse; hoy >= 0 then holds and the
                            // expired branch is taken.
                            Date fec = formatoFecha.parse(fechaRecibida);
                            fechaVencimiento = fec.getTime();
                        }
                        catch (ParseException ex)
                        {
                            System.out.println(ex);
                        }
                        try {
                            String identificador = documento;
                            String nombreRecibido = nombre;
                            String correoRecibido = correo;
                            String telefonoRecibido = telefono;
                            String tipoDocumentoGEL = "1";
                            String tipoDocumento = "CC";
                            if (tipoDocumento =="CC"){
                                tipoDocumentoGEL = "1";
                            }else if(tipoDocumento =="CE"){
                                tipoDocumentoGEL = "3";
                            }else if(tipoDocumento =="NIT") {
                                tipoDocumentoGEL = "2";
                            }
                            // Maps the tax name to a numeric type: 1 for the property tax name, 2
                            // for the business tax name. Any other name keeps 1.
                            int tipoImpuesto = 1;
                            if (impuesto.equals("Impuesto Predial Unificado")){
                                tipoImpuesto = 1;
                            }else if(impuesto.equals("Industria y Comercio")){
                                tipoImpuesto = 2;
                            }
                            String idmunicipio2 = idmunicipio;
                            // Removes commas before parsing, so "1,250,000" becomes 1250000.0.
                            String valores2 = valor.replace(",", "");
                            String referenciaApi2 = facturad;
                            String tipoDoc = "CC";
                            String tipoDocumentoApi = tipoDoc;
                            String facturado = facturad;
                            String nombre2 = nombre;
                            Double valornumerico = Double.parseDouble(valores2);
                            String telefono = telefonoRecibido;
                            // Here the row's entity code, not the fixed identifier, fills the
                            // IdMunicipio slot.
                            new Gel().execute(tipoDocumentoGEL,identificador,"","","","",nombreRecibido,idmunicipio2,correoRecibido,telefonoRecibido,"");
                            // The amount is checked first: zero or negative values are refused
                            // before the date is considered.
                            if (valornumerico <=0) {
                                Toast.makeText(RespuestaConsulta.this, "El valor de su factura no puede ser cancelado, comuniquese con la alcaldía municipal", Toast.LENGTH_LONG).show();
                            } else if(hoy>=fechaVencimiento && !fechaHoy.equals(fechaRecibida)){
                                Toast.makeText(RespuestaConsulta.this, "Su factura se encuentra vencida y no es posible realizar el pago", Toast.LENGTH_LONG).show();
                            } else{
                                lv_consulta.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                                // Twelve parameters in the order Transaction reads them. The
                                // amount travels as text, for example "1250000.0", and the last
                                // two become pagoTotal=2 and pagoParcial=1.
                                new Transaction().execute(referenciaApi2, facturado, idmunicipio2, identificador, nombre2, tipoDocumentoApi, String.valueOf(valornumerico), String.valueOf(tipoImpuesto), correo, telefono, String.valueOf(2),String.valueOf(1));
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // The holder is stored as the tag, but getView inflates anew and does not read it
            // back.
            v.setTag(holder);
            holder.dataTextView.setText(this.data.get(i));

            return v;
        }

        public class ViewHolder {
            private TextView dataTextView;
            private ImageView pdfImageView;
            private ImageView pseImageView;
        }

    }

    /**
     * Posts a payment transaction and, on success, opens PasarelaPago with the response's "URL"
     * field as the "result" extra. It has no onPostExecute, so the list stays hidden and the
     * spinner keeps showing if the call fails.
     */
    public  class Transaction extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            String referenciaApi = strings[0];
            String factura = strings[1];
            String codigoEntidad = strings[2];
            String identificacion = strings[3];
            String nombre = strings[4];
            String tipoDocumento = strings[5];
            // The string parameters are parsed back into numbers. A malformed value throws here,
            // before the try block, and ends the task with an exception.
            Double valor = Double.parseDouble(strings[6]);
            int impuesto = Integer.parseInt(strings[7]);
            String email = strings[8];
            String telefono = strings[9];
            int pagoTotal = Integer.parseInt(strings[10]);
            int pagoParcial = Integer.parseInt(strings[11]);


            // Gson serializes this object's fields into the request body.
            Pasarela.oDataTransactionEntities parametosTransaction = new Pasarela.oDataTransactionEntities(referenciaApi,factura,codigoEntidad,identificacion,nombre,tipoDocumento,valor,impuesto,email,telefono,pagoTotal,pagoParcial);
            String cadena = new Gson().toJson(parametosTransaction);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");


            OkHttpClient.Builder builder = new OkHttpClient().newBuilder().connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS);

            RequestBody body = RequestBody.create(JSON, cadena);
            Request request = new Request.Builder()
                    .url(urlPasarela)
                    .post(body)
                    .build();

            try {
                OkHttpClient building = builder.build();
                Response response = building.newCall(request).execute();

                if(response.isSuccessful()){
                    JSONObject respuestaJSON = new JSONObject(response.body().string());
                    // getString throws if "URL" is absent; the catch prints the trace and no
                    // payment screen opens.
                    String respuestaJSONS = respuestaJSON.getString("URL");
                    Intent intent = new Intent(RespuestaConsulta.this, PasarelaPago.class).putExtra("result", respuestaJSONS);
                    startActivity(intent);

                }else{
                    runOnUiThread(() -> Toast.makeText(RespuestaConsulta.this, "En el momento no es posible realizar transaccion, comuniquese con la alcaldia municipal y reporte el error.", Toast.LENGTH_LONG).show());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Posts a short toast at the top centre of the screen. The extra thread only hands the
         * work to the UI thread.
         */
        protected void ShowMessage(final String mensaje, final Context mContext)
        {
            Thread thread = new Thread() {
                public void run() {
                    RespuestaConsulta.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(mContext, mensaje, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                        }
                    });
                }
            };
            thread.start();
        }
    }

    /**
     * Logs in to the taxpayer service to obtain a token, then posts the taxpayer record with that
     * token as a Bearer header. The save response is closed unread.
     */
    public class Gel extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // The first parameter is the document type code as text; callers pass "1".
            int tipoDocumento = Integer.parseInt(strings[0]);
            String NumeroDocumento = strings[1];
            String PrimerNombre = strings[2];
            String SegundoNombre = strings[3];
            String PrimerApellido = strings[4];
            String SegundoApellido = strings[5];
            String RazonSocial = strings[6];
            String IdMunicipio = strings[7];
            String Email = strings[8];
            String Telefono = strings[9];
            String Direccion = strings[10];

            // The first, second and last name slots arrive empty from both callers, so the full
            // name travels only in RazonSocial.
            com.jalbetro.alcaldiadeospinanarino.Gel.DetalleContribuyente parametosGel = new com.jalbetro.alcaldiadeospinanarino.Gel.DetalleContribuyente(PrimerNombre,SegundoNombre,PrimerApellido,SegundoApellido,RazonSocial);
            // Each contact entry is built with 0 in its numeric slots and wrapped in a one-element
            // list, as the Ciudadano constructor expects.
            com.jalbetro.alcaldiadeospinanarino.Gel.Correo Correo = new com.jalbetro.alcaldiadeospinanarino.Gel.Correo(0,Email);
            com.jalbetro.alcaldiadeospinanarino.Gel.Telefono Telefonos = new com.jalbetro.alcaldiadeospinanarino.Gel.Telefono(0,Telefono,0);
            com.jalbetro.alcaldiadeospinanarino.Gel.Direccion Direcciones = new com.jalbetro.alcaldiadeospinanarino.Gel.Direccion(0,Direccion,0);

            ArrayList<com.jalbetro.alcaldiadeospinanarino.Gel.Correo> Correos = new ArrayList<>();
            Correos.add(Correo);

            ArrayList<com.jalbetro.alcaldiadeospinanarino.Gel.Telefono> telefonos = new ArrayList<>();
            telefonos.add(Telefonos);

            ArrayList<com.jalbetro.alcaldiadeospinanarino.Gel.Direccion> direcciones = new ArrayList<>();
            direcciones.add(Direcciones);

            // "AppMovil-Usuario" is passed as a fixed label alongside the municipality code.
            com.jalbetro.alcaldiadeospinanarino.Gel.Ciudadano ciudadano = new com.jalbetro.alcaldiadeospinanarino.Gel.Ciudadano(tipoDocumento,NumeroDocumento,parametosGel,IdMunicipio,"AppMovil-Usuario",Correos,telefonos,direcciones);

            OkHttpClient DataGel = new OkHttpClient().newBuilder().connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            MediaType mediaType = MediaType.parse("application/json");
            // The login body is a fixed JSON object with Username and Password fields.
            RequestBody bodyLogin = RequestBody.create(mediaType, "{  \"Username\": \"YOUR_USERNAME\",  \"Password\": \"YOUR_PASSWORD\"}");
            Request requestLogin = new Request.Builder()
                    .url("http://203.0.113.10:9892/api/Login/authenticate")
                    .method("POST", bodyLogin)
                    .addHeader("Content-Type", "application/json")
                    .build();
            try {
                Response responseauth = DataGel.newCall(requestLogin).execute();
                if(responseauth.isSuccessful()){
                    // The token arrives as a JSON string literal, so stripping the double quotes
                    // leaves the bare token: "abc" in quotes becomes abc.
                    String access_token = responseauth.body().string().replace("\"","");
                    String solicitudGel = new Gson().toJson(ciudadano);
                    OkHttpClient DataGuardarGel = new OkHttpClient().newBuilder().connectTimeout(60, TimeUnit.SECONDS)
                            .writeTimeout(60, TimeUnit.SECONDS)
                            .readTimeout(60, TimeUnit.SECONDS)
                            .build();
                    MediaType JSON = MediaType.parse("application/json");
                    RequestBody body = RequestBody.create(JSON, solicitudGel);
                    Request requestData = new Request.Builder()
                            .url("http://203.0.113.10:9892/api/Contribuyente/GuardarContribuyente")
                            .method("POST", body)
                            .addHeader("Authorization", "Bearer "+access_token)
                            .addHeader("Content-Type", "application/json")
                            .build();

                    Response response = DataGuardarGel.newCall(requestData).execute();
                    // Closing releases the connection; the status of the save call is not checked.
                    response.close();

                }else{
                    // Only a failed login produces this toast; errors from the save call are
                    // silent.
                    runOnUiThread(() -> Toast.makeText(RespuestaConsulta.this, "En el momento no es posible realizar transaccion, comuniquese con la alcaldia municipal y reporte el error.", Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

    }

    /**
     * On API 23 and later it checks WRITE_EXTERNAL_STORAGE and, if not granted, requests it with
     * request code 1 and returns false. Earlier versions grant permissions at install time, so it
     * returns true.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Asks the server to generate the invoice PDF, then downloads the returned path into
     * Downloads/Factura.pdf. It registers a receiver that completes the flow when the download
     * finishes; onPostExecute does nothing.
     */
    private class InvocarServicioObtenerFactura extends AsyncTask<String, String, String> {

        private String resp;

        @Override
        protected void onPreExecute() {}

        protected String doInBackground(String... params) {
            try {
                String codigoEntidad = params[0];
                String datoConsulta = params[1];
                String campoConsulta = params[2];
                int codigoImpuesto = Integer.parseInt(params[3]);
                String factura = params[4];

                // Gson serializes this object's fields as the request body, with the invoice
                // number in the last slot.
                Factura.oDatosConsulta parametosFactura = new Factura.oDatosConsulta(codigoEntidad,datoConsulta,campoConsulta,codigoImpuesto,factura);
                String cadena = new Gson().toJson(parametosFactura);
                // This call uses 30 second timeouts, half those of the lookup and payment calls.
                OkHttpClient.Builder builder = new OkHttpClient().newBuilder().connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS);
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                OkHttpClient building = builder.build();
                RequestBody body = RequestBody.create(JSON, cadena);
                Request request = new Request.Builder().url(urlAPIFactura)
                        .post(body)
                        .build();

                try{
                    Response response = building.newCall(request).execute();
                    if(response.isSuccessful()){
                        String respuesta = response.body().string();
                        // An empty body means no file was produced; the list stays hidden and the
                        // spinner keeps showing.
                        if(respuesta.isEmpty()){
                            runOnUiThread(() -> Toast.makeText(RespuestaConsulta.this, "No fue posible generar su factura, comuniquese con la alcaldía municipal", Toast.LENGTH_LONG).show());
                        }else{
                            // The body is a quoted JSON string, so removing the quotes leaves a
                            // relative path. The receiver later strips "Facturas/" and ".pdf" from
                            // it.
                            archivoFactura = respuesta.replace("\"","");

                            String urlFactura = "http://apidatamovil.example/"+archivoFactura;

                            DownloadManager.Request request2 = new DownloadManager.Request(Uri.parse(urlFactura));
                            request2.setDescription("Descargando archivo " + fileName);
                            request2.setTitle("Factura");
                            // The same fixed name is used for every download in the public
                            // Downloads folder.
                            request2.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.enqueue(request2);
                            // A new receiver instance is registered on each tap. It unregisters
                            // itself on the first completion broadcast it receives.
                            registerReceiver(new DownloadCompleteReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        }
                    }else{
                        runOnUiThread(() -> Toast.makeText(RespuestaConsulta.this, "En el momento no es posible realizar transaccion, comuniquese con la alcaldia municipal y reporte el error.", Toast.LENGTH_LONG).show());
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            catch(Exception ex) {
                runOnUiThread(() -> Toast.makeText(RespuestaConsulta.this, "Error:" + ex.getMessage(), Toast.LENGTH_SHORT).show());
            }
            // The return value goes to an empty onPostExecute; the path is passed on through the
            // archivoFactura field instead.
            return archivoFactura;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        protected void onProgressUpdate(String... progress) {

        }
    }

    /**
     * Tells the server to remove the generated PDF through a GET request. It reads the
     * archivoFactura field rather than its parameter; the receiver passes the same value.
     */
    private class EliminarFactura extends AsyncTask<String, String, String> {


        HttpURLConnection urlConnection;
        private String resp;

        @Override
        protected void onPreExecute() {}

        protected String doInBackground(String... params) {
            StringBuilder result2 = new StringBuilder();
            try {
                // By the time this runs, the receiver has reduced the path to a bare name, for
                // example "Facturas/123.pdf" becomes "123".
                String urlEliminar = "http://apidatamovil.example/api/ImpuestoEntidad/GetRemovePDF?fileName="+archivoFactura;

                URL url = new URL(urlEliminar);

                try{
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // getResponseCode sends the request. Only a 200 response has its body read
                    // into result2, which is then discarded.
                    int statusCode = urlConnection.getResponseCode();
                    if(statusCode == HttpURLConnection.HTTP_OK){
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            result2.append(line);
                        }
                        bufferedReader.close();

                    }else{
                        runOnUiThread(() -> Toast.makeText(RespuestaConsulta.this, "Error interno, comuniquese con la alcaldia municipal y reporte el error.", Toast.LENGTH_LONG).show());
                    }
                    // The connection is released whether or not the status was 200.
                    urlConnection.disconnect();
                }
                catch(Exception e) {
                    runOnUiThread(() -> Toast.makeText(RespuestaConsulta.this, "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
            catch(Exception ex) {
                runOnUiThread(() -> Toast.makeText(RespuestaConsulta.this, "Error:" + ex.getMessage(), Toast.LENGTH_SHORT).show());
            }
            return archivoFactura;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        protected void onProgressUpdate(String... progress) {

        }
    }
    /**
     * Handles the download-complete broadcast. It unregisters itself, strips the path down to a
     * bare name for deletion, restores the list, and opens the downloaded file in a PDF viewer.
     */
    public class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // Unregistering first means later completion broadcasts do not reach this instance
                // again.
                unregisterReceiver(this);
                Toast.makeText(context, "Descarga Completada", Toast.LENGTH_LONG).show();
                // Changes the shared field before EliminarFactura reads it, so the deletion
                // request receives the bare name.
                archivoFactura = archivoFactura.replace("Facturas/","");
                archivoFactura = archivoFactura.replace(".pdf","");
                new EliminarFactura().execute(archivoFactura);
                // A zero delay hides the spinner on the next pass of the main looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                },0);
                lv_consulta.setVisibility(View.VISIBLE);

                Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // The download id comes from the broadcast, or -1 if it is missing.
                // DownloadManager returns null for a download that did not succeed.
                pdfOpenintent.setDataAndType(manager.getUriForDownloadedFile(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)),"application/pdf");
                // Lets the external viewer read the content URI without holding storage permission
                // itself.
                pdfOpenintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(pdfOpenintent);

            }else{
                Toast.makeText(RespuestaConsulta.this, "En el momento no es posible descargar factura, comuniquese con la alcaldia municipal y reporte el error.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts a new query screen with the current tax id; this activity is not finished and stays
     * on the back stack.
     */
    public void AtrasRespuestaConsulta(View view){
        Intent atras = new Intent(this, ConsultaImpuesto.class);
        atras.putExtra("IDImpuesto",IDImpuestos);
        startActivity(atras);
    }

    /**
     * Opens the main screen as a new activity on top of this one.
     */
    public void Salir(View view){
        Intent atras = new Intent(this, MainActivity.class);
        startActivity(atras);
    }

    /**
     * Does not call super, so Back starts a query screen instead of closing this one, and this
     * activity stays beneath it.
     */
    @Override
    public void onBackPressed() {
        Intent atras = new Intent(this, ConsultaImpuesto.class);
        atras.putExtra("IDImpuesto",IDImpuestos);
        startActivity(atras);
    }
}
