/*
 * Request body for CrearTransaccion: twelve fields that the constructor sets and that are read
 * only when the object is serialized. The test expects the server to receive the invoice number in
 * referenciaApi, the document in identificacion and the holder's name in nombre.
 */
package com.jalbetro.alcaldiadeospinanarino;

public class Pasarela {
    // Cuerpo de CrearTransaccion
    public static class oDataTransactionEntities {
        String referenciaApi;
        String factura;
        String codigoEntidad;
        String identificacion;
        String nombre;
        String tipoDocumento;
        /**
         * A boxed Double, so it can be null; by default Gson leaves null fields out of its output.
         */
        Double valor;
        int impuesto;
        String email;
        String telefono;
        int pagoTotal;
        int pagoParcial;

        public oDataTransactionEntities(String referenciaApi, String factura, String codigoEntidad, String identificacion, String nombre, String tipoDocumento,
                                        Double valor, int impuesto, String email, String telefono, int pagoTotal, int pagoParcial) {
            this.referenciaApi = referenciaApi;
            this.factura = factura;
            this.codigoEntidad = codigoEntidad;
            this.identificacion = identificacion;
            this.nombre = nombre;
            this.tipoDocumento = tipoDocumento;
            this.valor = valor;
            this.impuesto = impuesto;
            this.email = email;
            this.telefono = telefono;
            this.pagoTotal = pagoTotal;
            this.pagoParcial = pagoParcial;
        }
    }
}
