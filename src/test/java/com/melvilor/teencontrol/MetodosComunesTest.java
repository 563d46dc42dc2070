package com.melvilor.teencontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetodosComunesTest extends PruebaConServicio {

	@Test
	public void sujetosRellenaElSpinnerYEntregaElIdALaPantallaDeOrigen() throws Exception {
		Mapa pantalla = Robolectric.setupActivity(Mapa.class);
		JSONArray filas = new JSONArray()
				.put(new JSONObject().put("idSujetoGestor", 12).put("nombre", "Ana").put("primerApellido", "Ruiz"))
				.put(new JSONObject().put("idSujetoGestor", 345).put("nombre", "Luis: el mayor").put("primerApellido", "Gil"));
		for (int comefrom = 1; comefrom <= 3; comefrom++) {
			Spinner selector = new Spinner(pantalla);
			pantalla.setContentView(selector);
			MetodosComunes.Sujetos(selector, filas, pantalla, comefrom);
			selector.setSelection(comefrom == 2 ? 1 : 2);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Seleccione un sujeto:", selector.getItemAtPosition(0));
			assertEquals("345: Luis: el mayor Gil", selector.getItemAtPosition(2));
			assertEquals(View.GONE, selector.getAdapter().getDropDownView(0, null, selector).getVisibility());
		}
		assertEquals("345", Mapa.idSujetoGestor);
		assertEquals("12", AltaBajaSujetos.idSujetoGestor);
		assertEquals("345", ActivarLocalizacion.idSujetoGestor);
	}

	@Test
	public void isMyServiceRunningSegunLosServiciosEnMarcha() {
		Context app = Robolectric.setupActivity(Mapa.class).getApplication();
		String clase = "com.melvilor.teencontrol.LocalizacionServicio";
		assertFalse(MetodosComunes.isMyServiceRunning(app, clase));
		ActivityManager.RunningServiceInfo enMarcha = new ActivityManager.RunningServiceInfo();
		enMarcha.service = new ComponentName(app, LocalizacionServicio.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(enMarcha));
		assertTrue(MetodosComunes.isMyServiceRunning(app, clase));
		assertFalse(MetodosComunes.isMyServiceRunning(app, "com.melvilor.teencontrol.Mapa"));
	}

	@Test
	public void obtenerDatosDevuelveLasPosicionesMasRecientesPrimero() throws Exception {
		servicio.posiciones.add(Map.of("email", "ana@correo.es", "idSujeto", "7", "latitud", "40.1",
				"longitud", "-3.7", "fecha", "2026/01/01 10:00:00"));
		servicio.posiciones.add(Map.of("email", "ana@correo.es", "idSujeto", "8", "latitud", "41.0",
				"longitud", "-3.7", "fecha", "2026/01/01 10:30:00"));
		servicio.posiciones.add(Map.of("email", "ana@correo.es", "idSujeto", "7", "latitud", "40.2",
				"longitud", "-3.7", "fecha", "2026/01/01 10:05:00"));
		JSONArray filas = new MetodosComunes.Obtener_datos().execute("1", "ana@correo.es", "7", null, null).get();
		assertEquals(2, filas.length());
		assertEquals("40.2", filas.getJSONObject(0).getString("latitud"));
		assertEquals("2026/01/01 10:00:00", filas.getJSONObject(1).getString("fecha"));
		assertNull(new MetodosComunes.Obtener_datos().execute("9", "ana@correo.es", "7", null, null).get());
	}
}
