package com.melvilor.teencontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalizacionServicioTest extends PruebaConServicio {
	private Application app;
	private ShadowLocationManager localizador;

	@Before
	public void prepararDispositivo() {
		app = RuntimeEnvironment.getApplication();
		localizador = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		//El dispositivo deja siempre el último nivel de batería como broadcast persistente:
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 77));
	}

	private Intent intent(String accion, String proveedor) {
		return new Intent(app, LocalizacionServicio.class).setAction(accion)
				.putExtra("PARAMS", new Object[] { "ana@correo.es", "7", 0L, 0L, proveedor });
	}

	private ServiceController<LocalizacionServicio> arrancar(String proveedor) {
		ServiceController<LocalizacionServicio> controlador = Robolectric
				.buildService(LocalizacionServicio.class, intent("action.startforeground", proveedor)).create().startCommand(0, 1);
		esperar(() -> servicio.baterias.size() == 1);
		return controlador;
	}

	private static void esperar(BooleanSupplier condicion) {
		long limite = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean()) {
				return;
			}
			assertTrue("tiempo de espera agotado", System.currentTimeMillis() < limite);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void moverA(double latitud, int posicionesEsperadas, String aviso) {
		Location posicion = new Location(LocationManager.GPS_PROVIDER);
		posicion.setLatitude(latitud);
		posicion.setLongitude(-3.7);
		posicion.setTime(System.currentTimeMillis());
		localizador.simulateLocation(posicion);
		esperar(() -> servicio.posiciones.size() == posicionesEsperadas && ShadowToast.showedToast(aviso));
	}

	@Test
	public void arrancarMuestraLaNotificacionPideActualizacionesYGuardaLaBateria() {
		LocalizacionServicio localizacion = arrancar("gps").get();
		Notification notificacion = shadowOf(localizacion).getLastForegroundNotification();
		assertEquals(101, shadowOf(localizacion).getLastForegroundNotificationId());
		assertEquals(R.drawable.logo_icon, notificacion.getSmallIcon().getResId());
		assertEquals("PANIC", notificacion.actions[0].title.toString());
		assertTrue(localizador.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(localizacion));
		assertEquals(Map.of("email", "ana@correo.es", "idSujeto", "7", "bateria", "77"), servicio.baterias.get(0));
		assertTrue(ShadowToast.showedToast("Localización activada. Proveedor: gps"));
	}

	@Test
	public void conWifiSePidePrecisionAproximada() {
		localizador.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		arrancar("wifi");
		assertTrue(ShadowToast.showedToast("Localización activada. Proveedor: network"));
	}

	@Test
	public void cadaPosicionSeGuardaYLaBateriaSoloTrasPasarElIntervalo() throws Exception {
		LocalizacionServicio localizacion = arrancar("gps").get();
		moverA(40.1, 1, "Posición insertada con éxito.");
		Map<String, String> primera = servicio.posiciones.get(0);
		assertEquals("ana@correo.es", primera.get("email"));
		assertEquals("7", primera.get("idSujeto"));
		assertEquals("40.1", primera.get("latitud"));
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), primera.get("fecha").substring(0, 10));
		assertEquals("0", primera.get("bateria"));

		//Ha pasado más de un minuto desde la fecha de referencia:
		Field referencia = LocalizacionServicio.class.getDeclaredField("fecha_referencia");
		referencia.setAccessible(true);
		referencia.set(localizacion, "2000/01/01 00:00:00");
		moverA(40.2, 2, "Posición insertada con éxito.");
		assertEquals("77", servicio.posiciones.get(1).get("bateria"));
		moverA(40.3, 3, "Posición insertada con éxito.");
		assertEquals("0", servicio.posiciones.get(2).get("bateria"));

		localizador.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		esperar(() -> ShadowToast.showedToast("Proveedor:passive"));
	}

	@Test
	public void lasPosicionesFallidasSeEncolanYSeReenvianTrasUnExito() {
		arrancar("gps");
		String direccion = Webservice.URL_SERVICIO;
		Webservice.URL_SERVICIO = "http://127.0.0.1:1/";
		moverA(40.1, 0, "Posición NO insertada con éxito: 1");
		moverA(40.2, 0, "Posición NO insertada con éxito: 2");
		Webservice.URL_SERVICIO = direccion;
		moverA(40.3, 1, "Posición insertada con éxito.");
		moverA(40.4, 4, "Posición histórica éxito: 1");
		String[] orden = { "40.3", "40.1", "40.2", "40.4" };
		for (int i = 0; i < orden.length; i++) {
			assertEquals(orden[i], servicio.posiciones.get(i).get("latitud"));
		}
	}

	@Test
	public void sinLocalizacionActivaSeEsperaAlProveedorYElPanicoSeEnviaIgual() {
		localizador.setLocationEnabled(false);
		ServiceController<LocalizacionServicio> controlador = arrancar("gps");
		controlador.withIntent(new Intent(app, LocalizacionServicio.class).setAction("ACTION.PANIC_ACTION")).startCommand(0, 2);
		assertTrue(ShadowToast.showedToast("Alerta de pánico enviada"));
		localizador.setLocationEnabled(true);
		moverA(40.1, 1, "Posición insertada con éxito.");
	}

	@Test
	public void alRecrearseSinIntentElServicioSigueVivo() {
		LocalizacionServicio localizacion = Robolectric.buildService(LocalizacionServicio.class).create().get();
		assertEquals(Service.START_STICKY, localizacion.onStartCommand(null, Service.START_FLAG_RETRY, 1));
	}

	@Test
	public void detenerQuitaLasActualizacionesYParaElServicio() {
		ServiceController<LocalizacionServicio> controlador = arrancar("gps");
		controlador.withIntent(intent("action.stopforeground", "gps")).startCommand(0, 2);
		LocalizacionServicio localizacion = controlador.get();
		assertTrue(ShadowToast.showedToast("Localización detenida."));
		assertTrue(localizador.getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(localizacion).isForegroundStopped());
		assertTrue(shadowOf(localizacion).isStoppedBySelf());
	}

	@Test
	public void panicoEnviaLaUltimaPosicionDelServicioOLaDelDispositivo() {
		ServiceController<LocalizacionServicio> controlador = arrancar("gps");
		Notification notificacion = shadowOf(controlador.get()).getLastForegroundNotification();
		Intent panico = shadowOf(notificacion.actions[0].actionIntent).getSavedIntent();

		//Sin posiciones en el servicio web se usa la del dispositivo y la fecha actual:
		Location dispositivo = new Location(LocationManager.GPS_PROVIDER);
		dispositivo.setLatitude(40.4);
		dispositivo.setLongitude(-3.7);
		localizador.setLastKnownLocation(LocationManager.GPS_PROVIDER, dispositivo);
		controlador.withIntent(panico).startCommand(0, 2);
		assertTrue(ShadowToast.showedToast("Alerta de pánico enviada"));
		assertEquals("ana@correo.es", servicio.alertas.get(0).get("email"));
		assertEquals("7", servicio.alertas.get(0).get("idSujeto"));
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), servicio.alertas.get(0).get("fecha").substring(0, 10));

		servicio.posiciones.add(Map.of("email", "ana@correo.es", "idSujeto", "7", "latitud", "40.5",
				"longitud", "-3.6", "fecha", "2026/01/01 10:00:00"));
		controlador.withIntent(panico).startCommand(0, 3);
		assertEquals("2026/01/01 10:00:00", servicio.alertas.get(1).get("fecha"));
	}
}
