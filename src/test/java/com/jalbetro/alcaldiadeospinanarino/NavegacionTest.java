/*
 * Robolectric checks of the two forward hops, with no network involved. Each home button must open
 * ConsultaImpuesto with its own tax id, and submitting the form must carry all six fields to
 * RespuestaConsulta. Started activities are read from the shadow as queued intents and are never
 * launched.
 */
package com.jalbetro.alcaldiadeospinanarino;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavegacionTest {

    @Test
    public void cadaImpuestoAbreSuConsulta() {
        MainActivity inicio = Robolectric.setupActivity(MainActivity.class);
        inicio.findViewById(R.id.btnImpuestoPredial).performClick();
        // getNextStartedActivity removes the intent it returns, so reading it right after each
        // click pairs every click with its own intent.
        Intent predial = shadowOf(inicio).getNextStartedActivity();
        inicio.findViewById(R.id.btnIndustriaComercio).performClick();
        Intent industria = shadowOf(inicio).getNextStartedActivity();
        assertEquals(ConsultaImpuesto.class.getName(), predial.getComponent().getClassName());
        assertEquals("1", predial.getStringExtra("IDImpuesto"));
        assertEquals(ConsultaImpuesto.class.getName(), industria.getComponent().getClassName());
        assertEquals("2", industria.getStringExtra("IDImpuesto"));
    }

    @Test
    public void elFormularioAbreLaRespuestaConLosSeisDatos() {
        ConsultaImpuesto consulta = Robolectric.buildActivity(ConsultaImpuesto.class,
                new Intent().putExtra("IDImpuesto", "2")).setup().get();
        ((Spinner) consulta.findViewById(R.id.spCampoConsulta)).setSelection(1);
        ((EditText) consulta.findViewById(R.id.etDatoConsulta)).setText("I-2001");
        ((EditText) consulta.findViewById(R.id.etCorreo)).setText("ana@example.com");
        ((EditText) consulta.findViewById(R.id.etTelefono)).setText("3001234567");
        // Consultar only queues an intent, so the intent can be read at once without idling the
        // looper.
        consulta.findViewById(R.id.btnConsultar).performClick();
        Intent respuesta = shadowOf(consulta).getNextStartedActivity();
        assertEquals(RespuestaConsulta.class.getName(), respuesta.getComponent().getClassName());
        assertEquals("Factura", respuesta.getStringExtra("CampoConsulta"));
        assertEquals("I-2001", respuesta.getStringExtra("DatoConsulta"));
        assertEquals("2", respuesta.getStringExtra("IDImpuesto"));
        assertEquals("I-2001", respuesta.getStringExtra("documento"));
        assertEquals("ana@example.com", respuesta.getStringExtra("correo"));
        assertEquals("3001234567", respuesta.getStringExtra("telefono"));
    }
}
