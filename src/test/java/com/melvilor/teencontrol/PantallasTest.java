package com.melvilor.teencontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PantallasTest extends PruebaConServicio {

	private static Button boton(View vista, String texto) {
		if (vista instanceof Button && texto.equals(((Button) vista).getText().toString())) {
			return (Button) vista;
		}
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				Button b = boton(((ViewGroup) vista).getChildAt(i), texto);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static void pulsar(Activity pantalla, String texto) {
		boton(pantalla.getWindow().getDecorView(), texto).performClick();
	}

	private static EditText campo(Activity pantalla, int id) {
		return (EditText) pantalla.findViewById(id);
	}

	private static String mensaje() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static AlertDialog pulsarEnDialogo(int boton) {
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		dialogo.getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialogo;
	}

	private MainActivity login(String email, String password) {
		MainActivity login = Robolectric.setupActivity(MainActivity.class);
		campo(login, R.id.txtEmail).setText(email);
		campo(login, R.id.txtContrasena).setText(password);
		return login;
	}

	private Registro registro(String email, String password, String rpassword) {
		Registro registro = Robolectric.setupActivity(Registro.class);
		campo(registro, R.id.txtEmail).setText(email);
		campo(registro, R.id.txtContrasena).setText(password);
		campo(registro, R.id.txtRcontrasena).setText(rpassword);
		campo(registro, R.id.txtNombre).setText("Ana");
		campo(registro, R.id.txtPrimerApellido).setText("Ruiz");
		pulsar(registro, "Registrarse");
		return registro;
	}

	private static void assertAbreMapa(Activity pantalla, String email) {
		Intent mapa = shadowOf(pantalla).getNextStartedActivity();
		assertEquals(Mapa.class.getName(), mapa.getComponent().getClassName());
		assertEquals(email, mapa.getStringExtra("PARAM"));
		assertEquals("false", mapa.getStringExtra("SALIR"));
	}

	@Test
	public void laPantallaDeLoginAbreLaDeRegistro() {
		MainActivity login = Robolectric.setupActivity(MainActivity.class);
		assertNotNull(campo(login, R.id.txtEmail));
		assertNotNull(campo(login, R.id.txtContrasena));
		pulsar(login, "Registro");
		Intent siguiente = shadowOf(login).getNextStartedActivity();
		assertEquals(Registro.class.getName(), siguiente.getComponent().getClassName());
		ActivityController<Registro> registro = Robolectric.buildActivity(Registro.class, siguiente).setup();
		assertNotNull(campo(registro.get(), R.id.txtPrimerApellido));
		registro.get().onBackPressed();
		assertTrue(registro.get().isFinishing());
		registro.pause();
		assertEquals(R.anim.right_in, shadowOf(registro.get()).getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void loginConCuentaRegistradaAbreMapa() {
		servicio.cuentas.put("ana@correo.es", new String[] { "secreto123", "Ana", "Ruiz" });
		MainActivity login = login(" ana@correo.es ", "secreto123");
		pulsar(login, "Entrar");
		assertAbreMapa(login, "ana@correo.es");
	}

	@Test
	public void loginConContrasenaErroneaAvisaYVaciaLosCampos() {
		servicio.cuentas.put("ana@correo.es", new String[] { "secreto123", "Ana", "Ruiz" });
		MainActivity login = login("ana@correo.es", "otra12345");
		pulsar(login, "Entrar");
		assertEquals("Las credenciales facilitadas no son válidas", mensaje());
		assertEquals("", campo(login, R.id.txtEmail).getText().toString());
		assertEquals("", campo(login, R.id.txtContrasena).getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void siLaValidacionDeCredencialesSeInterrumpeNoSeEntraAlMapa() {
		servicio.cuentas.put("ana@correo.es", new String[] { "secreto123", "Ana", "Ruiz" });
		MainActivity login = login("ana@correo.es", "otra12345");
		int[] tareas = { 0 };
		//La comprobación de conexión se ejecuta; la validación se cancela antes de empezar:
		ShadowPausedAsyncTask.overrideExecutor(tarea -> {
			if (tareas[0]++ == 0) {
				tarea.run();
			} else {
				((Future<?>) tarea).cancel(true);
			}
		});
		pulsar(login, "Entrar");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("Las credenciales facilitadas no son válidas", mensaje());
	}

	@Test
	public void loginConCampoEnBlancoAvisaYElDialogoSeCierraConOk() {
		MainActivity login = login("ana@correo.es", "   ");
		pulsar(login, "Entrar");
		assertEquals("Existe algún campo vacío.", mensaje());
		assertEquals("Advertencia", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(pulsarEnDialogo(AlertDialog.BUTTON_NEUTRAL).isShowing());
	}

	@Test
	public void loginSinServicioAvisaDeLaConexion() {
		servicio.detener();
		MainActivity login = login("ana@correo.es", "secreto123");
		pulsar(login, "Entrar");
		assertTrue(mensaje().startsWith("Servidor no disponible"));
	}

	@Test
	public void recordarContrasenaSegunElEmail() {
		servicio.cuentas.put("ana@correo.es", new String[] { "secreto123", "Ana", "Ruiz" });
		MainActivity login = login("ana@correo.es", "");
		pulsar(login, "Recordar contraseña");
		assertTrue(mensaje().startsWith("Se le ha enviado un correo"));
		campo(login, R.id.txtEmail).setText("nadie@correo.es");
		pulsar(login, "Recordar contraseña");
		assertTrue(mensaje().startsWith("El e-mail facilitado no se encuentra dado de alta"));
		campo(login, R.id.txtEmail).setText("");
		pulsar(login, "Recordar contraseña");
		assertTrue(mensaje().startsWith("Rellene el campo 'E-mail'"));
	}

	@Test
	public void salirCierraElLoginYAlVolverLosCamposSeVacian() {
		ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity login = controlador.get();
		campo(login, R.id.txtEmail).setText("ana@correo.es");
		controlador.pause().resume();
		assertEquals("", campo(login, R.id.txtEmail).getText().toString());
		pulsar(login, "Salir");
		assertTrue(login.isFinishing());
	}

	@Test
	public void registroDeCuentaNuevaYEntrarAbreMapa() {
		Registro pantalla = registro("ana@correo.es", "secreto123", "secreto123");
		assertTrue(mensaje().startsWith("Cuenta creada con éxito."));
		assertEquals("secreto123", servicio.cuentas.get("ana@correo.es")[0]);
		pulsarEnDialogo(AlertDialog.BUTTON_POSITIVE);
		assertTrue(pantalla.isFinishing());
		assertAbreMapa(pantalla, "ana@correo.es");
	}

	@Test
	public void registroRepetidoAvisaYSalirDelDialogoCierraLaPantalla() {
		Registro primera = registro("ana@correo.es", "secreto123", "secreto123");
		pulsarEnDialogo(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(primera.isFinishing());
		assertNull(shadowOf(primera).getNextStartedActivity());
		Registro repetido = registro("ana@correo.es", "otra123456", "otra123456");
		assertEquals("El e-mail facilitado ya se encuentra dado de alta.", mensaje());
		assertEquals("", campo(repetido, R.id.txtEmail).getText().toString());
		assertEquals("", campo(repetido, R.id.txtRcontrasena).getText().toString());
		assertEquals("Ana", campo(repetido, R.id.txtNombre).getText().toString());
		assertEquals("secreto123", servicio.cuentas.get("ana@correo.es")[0]);
	}

	@Test
	public void registroRechazaCamposVaciosContrasenasDistintasYCortas() {
		registro("", "secreto123", "secreto123");
		assertTrue(mensaje().startsWith("Todos los campos son obligatorios"));
		Registro distintas = registro("ana@correo.es", "secreto123", "secreto124");
		assertEquals("Las contraseñas no coinciden.", mensaje());
		assertEquals("", campo(distintas, R.id.txtContrasena).getText().toString());
		assertEquals("", campo(distintas, R.id.txtRcontrasena).getText().toString());
		registro("ana@correo.es", "corta", "corta");
		assertEquals("La contraseña ha de tener un mínimo de 8 caracteres.", mensaje());
		assertTrue(servicio.cuentas.isEmpty());
	}
}
