/*
 * Shows the payment page by loading the URL from the result extra into a WebView with JavaScript
 * on.
 */
package com.jalbetro.alcaldiadeospinanarino;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class PasarelaPago extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pasarela_pago);
        WebView wvPasarela = (WebView) findViewById(R.id.wvPasarela);
        wvPasarela.getSettings().setJavaScriptEnabled(true);
        // The test expects this to be the URL that CrearTransaccion returned.
        wvPasarela.loadUrl(getIntent().getStringExtra("result"));
    }
}
