/*
 * Stand-in for the app's web service, which can't be had here. It answers the app's three calls
 * (Token, facturasXusuario, TraerLinkFactura) with JSON computed from stubs/datos.txt, over https on
 * port 443. stubs/hosts points facturas.example and invoices.example at this machine; the
 * certificate comes from -Djavax.net.ssl.keyStore (target/stub.p12, made by build-res.sh). Start it
 * alone, after a build:
 *   java -Djavax.net.ssl.keyStore=target/stub.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/ServicioFacturas.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import javax.net.ssl.SSLContext;

public class ServicioFacturas {

    private final List<String[]> usuarios = new ArrayList<>();
    private final List<String[]> facturas = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        iniciar(args.length > 0 ? args[0] : "stubs/datos.txt");
    }

    /** Starts the https server on the given data file; returns it so that it can be stopped. */
    public static HttpServer iniciar(String datos) throws Exception {
        ServicioFacturas servicio = new ServicioFacturas();
        for (String linea : Files.readAllLines(Paths.get(datos), StandardCharsets.UTF_8)) {
            String[] f = linea.split("\\|", -1);
            if (f[0].equals("usuario")) servicio.usuarios.add(f);
            if (f[0].equals("factura")) servicio.facturas.add(f);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", servicio::responder);
        https.start();
        return https;
    }

    private void responder(HttpExchange ex) throws java.io.IOException {
        String ruta = ex.getRequestURI().getRawPath();
        int i = ruta.indexOf("/ServiciosMovil.svc/json/");
        String[] p = i < 0 ? new String[]{""} : ruta.substring(i + 25).split("/", -1);
        for (int k = 0; k < p.length; k++) p[k] = URLDecoder.decode(p[k].replace("+", "%2B"), StandardCharsets.UTF_8);
        String json = null;
        if (p[0].equals("Token") && p.length == 3) json = token(p[1], p[2]);
        if (p[0].equals("facturasXusuario") && p.length == 2) json = facturas(p[1]);
        if (p[0].equals("TraerLinkFactura") && p.length == 9) json = link(p);
        byte[] cuerpo = (json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(json == null ? 404 : 200, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    private String token(String usuario, String clave) {
        StringJoiner r = new StringJoiner(",", "{\"GetAllTokenMethodResult\":[", "]}");
        for (String[] u : usuarios) {
            if (u[1].equals(usuario)) {
                // a wrong password answers Valido False, without the company's data
                boolean valido = u[2].equals(clave);
                String[] e = valido ? u : new String[]{"", "", "", "", "", "", ""};
                r.add("{\"Id_empresa\":" + q(e[3]) + ",\"Valido\":\"" + (valido ? "True" : "False") + "\",\"Name_empresa\":"
                        + q(e[4]) + ",\"Nit_empresa\":" + q(e[5]) + ",\"Username\":" + q(u[1]) + ",\"email\":" + q(e[6]) + "}");
            }
        }
        return r.toString();
    }

    private String facturas(String usuario) {
        StringJoiner r = new StringJoiner(",", "{\"GetAllFacturasXUsuarioResult\":[", "]}");
        for (String[] f : facturas) {
            if (f[1].equals(usuario)) {
                r.add("{\"fechaExpedicion\":" + q(fechaWcf(f[14])) + ",\"fechaVencimiento\":" + q(fechaWcf(f[15]))
                        + ",\"nombreEmpresa\":" + q(f[2]) + ",\"nitEmpresa\":" + q(f[3]) + ",\"tokenEmpresa\":" + q(f[4])
                        + ",\"numeroFactura\":" + f[5] + ",\"prefijoFactura\":" + q(f[6]) + ",\"estadoFactura\":" + f[7]
                        + ",\"valorFactura\":" + f[8] + ",\"saldoFactura\":" + f[9] + ",\"referencia\":" + q(f[10])
                        + ",\"barrioSucursal\":" + q(f[11]) + ",\"rutaPDF\":" + q(f[12]) + ",\"IdFac\":" + f[13] + "}");
            }
        }
        return r.toString();
    }

    // TraerLinkFactura/{NA o NA-eBillVIP-URLOK}/{idEmpresa}/{yyyymmdd}/{nit}/{numero}/{prefijo}/{token}/{IdFac}
    private String link(String[] p) {
        StringJoiner r = new StringJoiner(",", "{\"TraerLinkFacturaResult\":[", "]}");
        for (String[] f : facturas) {
            if (f[13].equals(p[8]) && f[3].equals(p[4]) && f[5].equals(p[5]) && f[6].equals(p[6]) && f[4].equals(p[7])) {
                String link = p[1].equals("NA-eBillVIP-URLOK") ? f[12]
                        : "https://invoices.example/WCebillSofasa/Facturas/" + f[3] + "/" + p[3] + "/" + f[6] + f[5] + ".pdf";
                r.add("{\"linkFactura\":" + q(link) + "}");
            }
        }
        return r.toString();
    }

    // fecha WCF: /Date(milisegundos-0500)/, al mediodia UTC para que el dia no cambie con la zona horaria
    private static String fechaWcf(String fecha) {
        return "/Date(" + LocalDate.parse(fecha).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli() + "-0500)/";
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
