/*
 * Home screen whose two button handlers open ConsultaImpuesto, each with its own tax id as a
 * string extra.
 */
package com.jalbetro.alcaldiadeospinanarino;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void ImpuestoPredial(View view){
        Intent consulta = new Intent(this, ConsultaImpuesto.class);
        // The id travels as a String because ConsultaImpuesto reads it with getStringExtra, which
        // gives null for an int extra.
        consulta.putExtra("IDImpuesto","1");
        startActivity(consulta);
    }

    public void IndustriaComercio(View view){
        Intent consulta = new Intent(this, ConsultaImpuesto.class);
        consulta.putExtra("IDImpuesto","2");
        startActivity(consulta);
    }
}
