/*
 * Stand-in for the two servers that the app calls and that can't be had here: the API host
 * apidatamovil.example (GetImpuestos, GetDownloadPDF and its files, GetRemovePDF, Pasarela/CrearTransaccion,
 * with a plain page in place of the PSE gateway) and GEL at 203.0.113.10:9892 (Login/authenticate,
 * Contribuyente/GuardarContribuyente). The app reaches it through the device's HTTP proxy
 * (http.proxyHost=127.0.0.1, http.proxyPort=<port>). Arguments: port, invoice data file (a JSON array).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    static final Gson GSON = new Gson();
    static final Map<Integer, String> IMPUESTOS = Map.of(1, "Impuesto Predial Unificado", 2, "Industria y Comercio");

    final JsonArray facturas;
    final Path carpetaFacturas = Files.createTempDirectory("Facturas");
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final List<String> peticiones = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> ciudadanos = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> transacciones = Collections.synchronizedList(new ArrayList<>());
    public final HttpServer server;

    public StandInServer(int port, Path datos) throws IOException {
        facturas = GSON.fromJson(Files.readString(datos), JsonArray.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/ImpuestoEntidad/GetImpuestos", ex -> {
            JsonObject consulta = leer(ex);
            JsonArray informacion = new JsonArray();
            for (JsonElement f : facturas) {
                JsonElement campo = f.getAsJsonObject().get(consulta.get("CampoConsulta").getAsString());
                if (f.getAsJsonObject().get("Impuesto").getAsString().equals(IMPUESTOS.get(consulta.get("CodigoImpuesto").getAsInt()))
                        && campo != null && campo.getAsString().equals(consulta.get("DatoConsulta").getAsString())) {
                    informacion.add(f);
                }
            }
            JsonObject respuesta = new JsonObject();
            if (informacion.size() > 0) respuesta.add("Informacion", informacion);
            responder(ex, 200, "application/json", GSON.toJson(respuesta));
        });
        server.createContext("/api/ImpuestoEntidad/GetDownloadPDF", ex -> {
            String numero = leer(ex).get("Factura").getAsString();
            for (JsonElement f : facturas) {
                if (f.getAsJsonObject().get("Factura").getAsString().equals(numero)) {
                    escribirPdf(f.getAsJsonObject(), carpetaFacturas.resolve(numero + ".pdf"));
                    responder(ex, 200, "application/json", GSON.toJson("Facturas/" + numero + ".pdf"));
                    return;
                }
            }
            responder(ex, 404, "text/plain", "Factura no encontrada");
        });
        server.createContext("/Facturas/", ex -> {
            Path pdf = carpetaFacturas.resolve(Path.of(ex.getRequestURI().getPath()).getFileName());
            if (Files.exists(pdf)) responder(ex, 200, "application/pdf", Files.readAllBytes(pdf));
            else responder(ex, 404, "text/plain", "No existe");
        });
        server.createContext("/api/ImpuestoEntidad/GetRemovePDF", ex -> {
            String nombre = ex.getRequestURI().getQuery().replaceFirst("^fileName=", "");
            boolean borrado = Files.deleteIfExists(carpetaFacturas.resolve(Path.of(nombre + ".pdf").getFileName()));
            responder(ex, borrado ? 200 : 404, "application/json", String.valueOf(borrado));
        });
        server.createContext("/api/Pasarela/CrearTransaccion", ex -> {
            JsonObject transaccion = leer(ex);
            int id;
            synchronized (transacciones) {
                transacciones.add(transaccion);
                id = transacciones.size();
            }
            JsonObject respuesta = new JsonObject();
            respuesta.addProperty("URL", "http://apidatamovil.example/Pasarela/" + id);
            responder(ex, 200, "application/json", GSON.toJson(respuesta));
        });
        server.createContext("/Pasarela/", ex -> responder(ex, 200, "text/html; charset=utf-8",
                "<html><body><h1>Pago PSE</h1><p>Transacción " + Path.of(ex.getRequestURI().getPath()).getFileName() + "</p></body></html>"));
        server.createContext("/api/Login/authenticate", ex -> {
            leer(ex);
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            responder(ex, 200, "application/json", GSON.toJson(token));
        });
        server.createContext("/api/Contribuyente/GuardarContribuyente", ex -> {
            String autorizacion = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            if (!autorizacion.startsWith("Bearer ") || !tokens.contains(autorizacion.substring(7))) {
                responder(ex, 401, "text/plain", "No autorizado");
                return;
            }
            ciudadanos.add(leer(ex));
            responder(ex, 200, "application/json", "true");
        });
        server.start();
    }

    static JsonObject leer(HttpExchange ex) throws IOException {
        try (InputStreamReader cuerpo = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject json = GSON.fromJson(cuerpo, JsonObject.class);
            return json == null ? new JsonObject() : json;
        }
    }

    void responder(HttpExchange ex, int codigo, String tipo, String cuerpo) throws IOException {
        responder(ex, codigo, tipo, cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    void responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        peticiones.add(ex.getRequestURI().getPath());
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        ex.getResponseBody().write(cuerpo);
        ex.close();
    }

    static void escribirPdf(JsonObject factura, Path destino) throws IOException {
        try (PDDocument documento = new PDDocument()) {
            PDPage pagina = new PDPage();
            documento.addPage(pagina);
            try (PDPageContentStream texto = new PDPageContentStream(documento, pagina)) {
                texto.beginText();
                texto.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                texto.setLeading(18);
                texto.newLineAtOffset(60, 720);
                for (Map.Entry<String, JsonElement> campo : factura.entrySet()) {
                    texto.showText(campo.getKey() + ": " + campo.getValue().getAsString());
                    texto.newLine();
                }
                texto.endText();
            }
            documento.save(destino.toFile());
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer suplente = new StandInServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stand-in on 127.0.0.1:" + suplente.server.getAddress().getPort());
    }
}
