/*
 * Request body for registering a taxpayer in GEL. A Ciudadano carries the document, a
 * DetalleContribuyente with the name parts, and lists of Correo, Telefono and Direccion entries.
 * These types only hold what their constructors receive. Their field names are the JSON keys the
 * server reads back, so renaming a field changes the request.
 */
package com.jalbetro.alcaldiadeospinanarino;

import java.util.ArrayList;

public class Gel {
    // Cuerpo de GuardarContribuyente en GEL
    public static class Ciudadano {
        int TipoDocumento;
        String NumeroDocumento;
        DetalleContribuyente DetalleContribuyente;
        String IdMunicipio;
        String Usuario;
        ArrayList<Correo> Correos;
        ArrayList<Telefono> Telefonos;
        ArrayList<Direccion> Direcciones;

        /**
         * The three lists are stored by reference, not copied, so entries the caller adds before
         * serialization still go out. The test reads NumeroDocumento and Correos[0].Email from
         * what the server received.
         */
        public Ciudadano(int TipoDocumento, String NumeroDocumento, DetalleContribuyente DetalleContribuyente, String IdMunicipio, String Usuario,
                         ArrayList<Correo> Correos, ArrayList<Telefono> Telefonos, ArrayList<Direccion> Direcciones) {
            this.TipoDocumento = TipoDocumento;
            this.NumeroDocumento = NumeroDocumento;
            this.DetalleContribuyente = DetalleContribuyente;
            this.IdMunicipio = IdMunicipio;
            this.Usuario = Usuario;
            this.Correos = Correos;
            this.Telefonos = Telefonos;
            this.Direcciones = Direcciones;
        }
    }

    /**
     * RespuestaConsultaTest expects the full name shown in the invoice list to reach the server in
     * RazonSocial.
     */
    public static class DetalleContribuyente {
        String PrimerNombre;
        String SegundoNombre;
        String PrimerApellido;
        String SegundoApellido;
        String RazonSocial;

        public DetalleContribuyente(String PrimerNombre, String SegundoNombre, String PrimerApellido, String SegundoApellido, String RazonSocial) {
            this.PrimerNombre = PrimerNombre;
            this.SegundoNombre = SegundoNombre;
            this.PrimerApellido = PrimerApellido;
            this.SegundoApellido = SegundoApellido;
            this.RazonSocial = RazonSocial;
        }
    }

    public static class Correo {
        int IdCorreo;
        String Email;

        public Correo(int IdCorreo, String Email) {
            this.IdCorreo = IdCorreo;
            this.Email = Email;
        }
    }

    public static class Telefono {
        int IdTelefono;
        String Numero;
        int IdTipoTelefono;

        public Telefono(int IdTelefono, String Numero, int IdTipoTelefono) {
            this.IdTelefono = IdTelefono;
            this.Numero = Numero;
            this.IdTipoTelefono = IdTipoTelefono;
        }
    }

    public static class Direccion {
        int IdDireccion;
        String Direccion;
        int IdTipoDireccion;

        public Direccion(int IdDireccion, String Direccion, int IdTipoDireccion) {
            this.IdDireccion = IdDireccion;
            this.Direccion = Direccion;
            this.IdTipoDireccion = IdTipoDireccion;
        }
    }
}
