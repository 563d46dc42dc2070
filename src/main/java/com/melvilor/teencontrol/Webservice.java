package com.melvilor.teencontrol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * Cliente del servicio web. Cada operación es un POST a URL_SERVICIO + nombre de la operación, con los
 * datos como formulario; la respuesta es un número o, en GetDatos, un array JSON. Si el servicio
 * no responde se devuelve 0, false o null.
 */
public class Webservice {
	//Dirección del servicio web: por defecto, este mismo equipo.
	public static String URL_SERVICIO = "http://127.0.0.1:8080/";

	public static boolean testConnection() {
		return llamar("conexion") != null;
	}

	public static int validar(String email, String password) {
		return numero(llamar("validar", "email", email, "password", password));
	}

	public static int Recordar(String email) {
		return numero(llamar("recordar", "email", email));
	}

	public static int registro(String email, String password, String nombre, String primerApellido) {
		return numero(llamar("registro", "email", email, "password", password,
				"nombre", nombre, "primerApellido", primerApellido));
	}

	public static JSONArray GetDatos(int operacion, String arg1, String arg2, String arg3, String arg4) {
		try {
			return new JSONArray(llamar("datos", "operacion", String.valueOf(operacion),
					"arg1", arg1, "arg2", arg2, "arg3", arg3, "arg4", arg4));
		} catch (Exception e) {
			return null;
		}
	}

	public static int Insertar_Bateria(String email, String idSujeto, String bateria) {
		return numero(llamar("bateria", "email", email, "idSujeto", idSujeto, "bateria", bateria));
	}

	public static boolean insertar(String gestor, String sujeto, String lat, String lon, String fecha, String bateria) {
		return numero(llamar("posicion", "email", gestor, "idSujeto", sujeto, "latitud", lat,
				"longitud", lon, "fecha", fecha, "bateria", bateria)) == 1;
	}

	public static int DatosPanic(String email, String idSujeto, String direccion, String ciudad, String provincia, String fecha) {
		return numero(llamar("panico", "email", email, "idSujeto", idSujeto, "direccion", direccion,
				"ciudad", ciudad, "provincia", provincia, "fecha", fecha));
	}

	//Envía la operación con los pares nombre-valor (los valores nulos no se envían); null si falla:
	private static String llamar(String operacion, String... campos) {
		HttpURLConnection conexion = null;
		try {
			StringBuilder formulario = new StringBuilder();
			for (int i = 0; i < campos.length; i += 2) {
				if (campos[i + 1] != null) {
					formulario.append(formulario.length() > 0 ? "&" : "").append(campos[i]).append('=')
							.append(URLEncoder.encode(campos[i + 1], "UTF-8"));
				}
			}
			conexion = (HttpURLConnection) new URL(URL_SERVICIO + operacion).openConnection();
			conexion.setConnectTimeout(5000);
			conexion.setReadTimeout(10000);
			conexion.setDoOutput(true);
			conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream salida = conexion.getOutputStream();
			salida.write(formulario.toString().getBytes("UTF-8"));
			salida.close();
			if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream entrada = conexion.getInputStream();
			ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
			byte[] bloque = new byte[4096];
			for (int leidos; (leidos = entrada.read(bloque)) != -1;) {
				respuesta.write(bloque, 0, leidos);
			}
			entrada.close();
			return respuesta.toString("UTF-8").trim();
		} catch (Exception e) {
			return null;
		} finally {
			if (conexion != null) {
				conexion.disconnect();
			}
		}
	}

	private static int numero(String respuesta) {
		try {
			return Integer.parseInt(respuesta);
		} catch (Exception e) {
			return 0;
		}
	}
}
