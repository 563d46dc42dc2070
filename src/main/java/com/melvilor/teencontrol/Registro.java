/*
 * Registers a new account from a form with e-mail, password, repeated password, name and first
 * surname. Registrarse reads and trims the fields into instance fields and checks them locally. It
 * then runs a connectivity task and a registration task in turn, waiting on each result before
 * choosing which dialog to show. Registrar_usuario reads those same instance fields, so they must
 * be filled before it executes. On success a dialog lets the user open Mapa with the new e-mail or
 * just close this screen.
 */
package com.melvilor.teencontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class Registro extends Activity {
	
	/**
	 * Set by Registrarse from the trimmed form text and read later by Registrar_usuario on its
	 * background thread.
	 */
	private String emailGestor;
	private String password;
	private String rpassword;
	private String nombreGestor;
	private String primerApellidoGestor;
	/**
	 * Registration outcome: 1 means created, 0 means any other server answer, and -1 means waiting
	 * for the task failed.
	 */
	private int validar;
	private int validarinet=0;
	private AsyncTask<Void, String, Integer> registro;
	private AsyncTask<Void, String, Integer> validacion_inet;
	private Dialog dialogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		//Fuerza la orientacion vertical
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
	}
	
	@SuppressWarnings("deprecation")
	public void Registrarse(View v) {	
		// Checks run in this order: empty fields, password mismatch, password length,
		// connectivity, registration. The first one that fails shows its warning and skips the
		// rest.
		EditText email = findViewById(R.id.txtEmail);
		EditText contrasena = findViewById(R.id.txtContrasena);
		EditText rcontrasena = findViewById(R.id.txtRcontrasena);
		EditText nombre = findViewById(R.id.txtNombre);
		EditText primerApellido = findViewById(R.id.txtPrimerApellido);
		// Trimming first means a field holding only spaces counts as empty, and leading or
		// trailing spaces never become part of the stored password.
		emailGestor = email.getText().toString().trim();
		password = contrasena.getText().toString().trim();
		rpassword = rcontrasena.getText().toString().trim();
		nombreGestor = nombre.getText().toString().trim();
		primerApellidoGestor = primerApellido.getText().toString().trim();
	
		//No campos vacios
		if (emailGestor.equals("") || password.equals("") ||
			rpassword.equals("") || nombreGestor.equals("") || primerApellidoGestor.equals("")) {
			dialogo = MetodosComunes.Dinformacion("Advertencia",
					"Todos los campos son obligatorios. Rellénelos por favor.",
					Registro.this,findViewById(android.R.id.content),android.R.drawable.ic_dialog_alert);
			dialogo.show();
		}
		else {
				if (!password.equals(rpassword)) {
					dialogo = MetodosComunes.Dinformacion("Advertencia",
							"Las contraseñas no coinciden.",
							Registro.this,findViewById(android.R.id.content),android.R.drawable.ic_dialog_alert);
					dialogo.show();
					// Both password fields are cleared so the user retypes them, while the e-mail
					// and names are kept.
					contrasena.setText("");
					rcontrasena.setText("");					
				}
				else if (password.length()<8) {
					// The length check runs on the trimmed password after the match check, so
					// "1234567" (7 characters) is rejected here while " 12345678 " passes with 8.
					dialogo = MetodosComunes.Dinformacion("Advertencia",
							"La contraseña ha de tener un mínimo de 8 caracteres.",
							Registro.this,findViewById(android.R.id.content),android.R.drawable.ic_dialog_alert);
					dialogo.show();
					contrasena.setText("");
					rcontrasena.setText("");					
				}
				//Password coincidentes
				else {
					// get() waits for the result. If it throws, validarinet is 0, as with no
					// connection.
					validacion_inet= new MetodosComunes.Validar_internet().execute();
					try {
						validarinet=validacion_inet.get();	
					} catch (Exception e) {
						validarinet=0;
			        }
					// Registration is attempted only when the connectivity task returned 1. Both 0
					// and a failed wait end in the server-unavailable warning.
					if (validarinet==1) {
						//Llamada al metodo registro
						registro = new Registrar_usuario().execute();
						try {
							// A failed get() sets validar to -1, which shows no dialog.
							validar=registro.get();
						} catch (Exception e) {
							validar=-1;
				        }
				        if (validar==0) {
				        	dialogo = MetodosComunes.Dinformacion("Advertencia",
									"El e-mail facilitado ya se encuentra dado de alta.",
									Registro.this,findViewById(android.R.id.content),android.R.drawable.ic_dialog_alert);
				        	dialogo.show();
				        	// Only the e-mail and passwords are cleared; name and surname stay
				        	// filled for the retry.
				        	email.setText("");
				        	contrasena.setText("");
				        	rcontrasena.setText("");
				        }
				        else if (validar==1) {
				        	AlertDialog dialogoA = crearDialogoConexion("Información","Cuenta creada con éxito. "
				        	    + "Pulse 'Entrar' para acceder a TeenControl o 'Salir' para volver a la pantalla inicial.",1);
				        	dialogoA.show();										        	
				        }
					}
					else {
						dialogo = MetodosComunes.Dinformacion("Advertencia",
								"Servidor no disponible o no conexión a internet. Verifique su conexión.",
								Registro.this,findViewById(android.R.id.content),android.R.drawable.ic_dialog_alert);
						dialogo.show();
					}
				}
			
		}
	}
	
	private class Registrar_usuario extends AsyncTask<Void, String, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Any result from Webservice.registro other than 1 maps to 0, so a returned 2, for
			// example, is shown to the user as an already registered e-mail.
			return Webservice.registro(emailGestor,password,nombreGestor,primerApellidoGestor)==1 ? 1:0;
		}	
	}
	
	public void onPause() {
		super.onPause();
		//Aplica la animacion	
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}
	
	//Boton atras
	public void onBackPressed() {
	     // Back closes the activity directly, discarding whatever was typed.
	     finish();
	}
	
	//Dialogo tras el registro correcto
	private AlertDialog crearDialogoConexion(String titulo, String mensaje, int control) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
 
		// Setear Titulo
		alertDialogBuilder.setTitle(titulo);

		//Setear Mensaje
		alertDialogBuilder.setMessage(mensaje);

		// Botones y listeners Entrar-ok y salir-cancelar
		DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {
		
			@Override
    		public void onClick(DialogInterface dialog,int which) {
    			
				// Finishing first removes the registration screen, so going back from Mapa does
				// not return to this form.
				Registro.this.finish();
	    		//Intent para lanzar la activity del mapa
	    		Intent act=new Intent(Registro.this, Mapa.class);
				//Reutiliza la instancia existente de la activity si ya esta en la pila
				act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				act.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
	    		//Parametros que se pasan por el intent de inicio
	    		// PARAM carries the new account's e-mail. SALIR is the string "false", not a
	    		// boolean.
	    		act.putExtra("PARAM", emailGestor);
	    		act.putExtra("SALIR", "false");
	    		//Carga la actividad
	    		startActivity(act);
	    		//Aplica la animacion
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    		}
  
		};
		DialogInterface.OnClickListener listenerCancelar = new DialogInterface.OnClickListener() {
		
    		@Override
    		public void onClick(DialogInterface dialog,int which) {
    			// Salir only closes this screen, returning to the activity below it.
    			Registro.this.finish();
    		}
		        
		};
		//Definir si es positivo negativo o neutral
		alertDialogBuilder.setPositiveButton("Entrar", listenerOk);
		alertDialogBuilder.setNegativeButton("Salir", listenerCancelar);
		// Crear Dialogo de Alerta
		return alertDialogBuilder.create();
 
	}

}
