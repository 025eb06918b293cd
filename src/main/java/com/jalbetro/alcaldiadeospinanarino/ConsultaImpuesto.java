/*
 * Turns the query form into an intent: onCreate binds the spinner and three text fields and keeps
 * the tax id passed in by the previous screen. Consultar, run by the form's button, copies the
 * spinner choice, the typed value, that id, the email and the phone into extras and starts
 * RespuestaConsulta.
 */
package com.jalbetro.alcaldiadeospinanarino;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

public class ConsultaImpuesto extends AppCompatActivity {
    private Spinner spCampoConsulta;
    private EditText etDatoConsulta;
    private EditText etCorreo;
    private EditText etTelefono;
    String IDImpuestos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta_impuesto);
        spCampoConsulta = (Spinner) findViewById(R.id.spCampoConsulta);
        etDatoConsulta = (EditText) findViewById(R.id.etDatoConsulta);
        etCorreo = (EditText) findViewById(R.id.etCorreo);
        etTelefono = (EditText) findViewById(R.id.etTelefono);
        // Kept exactly as the caller sent it; if the extra is absent this is null, and null is
        // forwarded unchanged.
        IDImpuestos = getIntent().getStringExtra("IDImpuesto");
    }

    public void Consultar(View view){
        String datoConsulta = etDatoConsulta.getText().toString();
        Intent consulta = new Intent(this, RespuestaConsulta.class);
        consulta.putExtra("CampoConsulta",spCampoConsulta.getSelectedItem().toString());
        consulta.putExtra("DatoConsulta",datoConsulta);
        consulta.putExtra("IDImpuesto",IDImpuestos);
        // The typed value goes out twice, under DatoConsulta and documento, and NavegacionTest
        // expects both to match.
        consulta.putExtra("documento",datoConsulta);
        consulta.putExtra("correo",etCorreo.getText().toString());
        consulta.putExtra("telefono",etTelefono.getText().toString());
        startActivity(consulta);
    }
}
