package com.jalbetro.alcaldiadeospinanarino;

public class Factura {
    // Cuerpo de GetDownloadPDF: los mismos datos de la consulta, con el número de la factura
    public static class oDatosConsulta extends Impuesto.oDatosConsulta {
        public oDatosConsulta(String CodigoEntidad, String DatoConsulta, String CampoConsulta, int CodigoImpuesto, String Factura) {
            super(CodigoEntidad, DatoConsulta, CampoConsulta, CodigoImpuesto, Factura);
        }
    }
}
