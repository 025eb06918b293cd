/*
 * The test server filters invoices on CampoConsulta, DatoConsulta and CodigoImpuesto.
 * Factura.oDatosConsulta reuses this shape for PDF requests, so renaming a field changes both
 * request bodies.
 */
package com.jalbetro.alcaldiadeospinanarino;

public class Impuesto {
    // Cuerpo de GetImpuestos: Gson lo escribe con estos nombres
    public static class oDatosConsulta {
        String CodigoEntidad;
        String DatoConsulta;
        String CampoConsulta;
        int CodigoImpuesto;
        String Factura;

        public oDatosConsulta(String CodigoEntidad, String DatoConsulta, String CampoConsulta, int CodigoImpuesto, String Factura) {
            this.CodigoEntidad = CodigoEntidad;
            this.DatoConsulta = DatoConsulta;
            this.CampoConsulta = CampoConsulta;
            this.CodigoImpuesto = CodigoImpuesto;
            this.Factura = Factura;
        }
    }
}
