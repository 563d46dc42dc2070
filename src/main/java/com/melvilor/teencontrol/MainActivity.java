package com.melvilor.teencontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

//Clase en donde es ejecuta el Login de acceso:
public class MainActivity extends Activity 
{
	private Dialog dialogo;
	private EditText email;
	private EditText contrasena;
	private String emailGestor;
	private String password;
	/**
	 * Holds the result of whichever blocking check ran last. The connectivity result is
	 * overwritten by the credential or reminder result.
	 */
	private int validar=0;
	private AsyncTask <Void, String, Integer> validacion;
	private AsyncTask <Void, String, Integer> validacion_inet;
	private AsyncTask <Void, String, Integer> recordar;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Portrait only.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		email = findViewById(R.id.txtEmail);
		contrasena= findViewById(R.id.txtContrasena);
	}
	
	//Al volver a MainActivity desde otra actividad se vaciarán las cajas de texto:
	protected void onResume() 
	{
	    super.onResume();  
	    // onResume also runs right after onCreate, so the fields start empty too.
	    email.setText("");
	    contrasena.setText("");
	}
	
	
	//Método ocurrente tras pulsar el botón de "Entrar" de la Activity principal. Este método comprobará las credenciales
	//con la base de datos mediante un AsyncTask, y se llevará a cabo la llamada a la siguiente Activity si las credenciales son las correctas:
	public void Autenticarse(View v)
	{
		//Se toman de las cajas de texto las credenciales introducidas:
		email = findViewById(R.id.txtEmail);
		contrasena= findViewById(R.id.txtContrasena);
		// Input is trimmed, so whitespace-only input counts as empty.
		emailGestor = email.getText().toString().trim();
		password=contrasena.getText().toString().trim();

		//Si alguno de los campos está vacío se mostrará un mensaje:
		if(emailGestor.equals("") || password.equals(""))
		{
			dialogo = MetodosComunes.Dinformacion("Advertencia", "Existe algún campo vacío.", this, 
					findViewById(android.R.id.content), android.R.drawable.ic_dialog_alert);
			dialogo.show();
		}
		
		//En caso de que los campos no estén vacíos:
		else
		{
			//Se comprueba la conexión:
			validacion_inet=new MetodosComunes.Validar_internet().execute();
			try 
			{
				// get() blocks the UI thread until the check returns. Only 1 means the connection
				// and the service are available.
				validar=validacion_inet.get();
			}
			catch(Exception e)
			{
				validar=0;
			}     

			//Si hay conexión a internet y el servicio web está disponible se verificará los datos facilitados:
			if (validar==1)
			{

				//Se ejecuta el AsyncTask de la validación de usuario:
				validacion=new Validar_usuario().execute();
				try 
				{
					validar=validacion.get();
				}
				catch(Exception e)
				{
					validar=0;
				}

				//Si los datos son correctos.
				if(validar==1)
				{
					//Se llama a la siguiente Activity:
					Intent act = new Intent(this, Mapa.class);
					// With CLEAR_TOP and SINGLE_TOP, an existing Mapa in the stack is brought to
					// the front and receives this intent in onNewIntent instead of a new instance
					// being created.
					act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					act.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					act.putExtra("PARAM", emailGestor);
					// SALIR is passed as the string "false", not as a boolean.
					act.putExtra("SALIR", "false");
					startActivity(act);
					overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				}

				else if(validar==0)
				{
					//Se saca un mensaje de advertencia:
					dialogo = MetodosComunes.Dinformacion("Advertencia", "Las credenciales facilitadas no son válidas", this,
							findViewById(android.R.id.content), android.R.drawable.ic_dialog_alert);
					dialogo.show();
					email.setText("");
					contrasena.setText("");
				}
			}

			//Si hay falta de conexión o el servicio web no está disponible se muestra un mensaje:
			else
			{
				dialogo = MetodosComunes.Dinformacion("Advertencia", "Servidor no disponible o no conexión a internet. Verifique su conexión.", this, 
						findViewById(android.R.id.content), android.R.drawable.ic_dialog_alert);
				dialogo.show();
			}
		}

	}
	
	//Método para ejecutar la Activity "Registro" que hará las labores de inserción de nuevos usuarios:
	public void Registro(View v)
	{
		Intent act2 = new Intent(this, Registro.class);
		startActivity(act2);	
		overridePendingTransition(R.anim.left_in, R.anim.left_out);
	}
	
	//Método que permite al usuario recuperar la contraseña en caso de olvido.
	public void Contrasena(View v)
	{
		//Tomamos el correo que se ha facilitado:
		emailGestor=email.getText().toString().trim();
		if(emailGestor.equals(""))
		{
			dialogo = MetodosComunes.Dinformacion("Información", "Rellene el campo 'E-mail' y vuelva a pulsar el botón de recordar.", this, 
					findViewById(android.R.id.content), android.R.drawable.ic_dialog_info);
			dialogo.show();
		}
		
		//Si el campo no está vacío, comprobamos antes que hay internet:
		else
		{

			validacion_inet=new MetodosComunes.Validar_internet().execute();
			try 
			{
				validar=validacion_inet.get();
			}
			catch(Exception e)
			{
				validar=0;
			}

			//Si hay conexión a internet y el servicio web está disponible se verificará los datos facilitados:
			if (validar==1)
			{
				//Si hay internet, se ejecuta el AsyncTask que solicita el recordatorio de la contraseña:
				recordar=new RecordarContrasena().execute();
				try 
				{
					// 1 means the reminder was sent and 2 means the email is not registered. Any
					// other value shows no dialog.
					validar=recordar.get();
				}
				catch(Exception e)
				{
					validar=0;
				}

				//Según va a bueno, se mostrará un mensaje indicándonos que se nos mando el correo:
				if(validar==1)
				{

					dialogo = MetodosComunes.Dinformacion("Información", "Se le ha enviado un correo electrónico recordándole la contraseña.", this, 
							findViewById(android.R.id.content), android.R.drawable.ic_dialog_info);
					dialogo.show();
				}

				//En caso de que el e-mail no esté dado de alta se notificará:
				if(validar==2)
				{
					dialogo = MetodosComunes.Dinformacion("Advertencia", "El e-mail facilitado no se encuentra dado de alta en TeenControl.", this, 
							findViewById(android.R.id.content), android.R.drawable.ic_dialog_info);
					dialogo.show();
				}

			}

			//Si hay falta de conexión o el servicio web no está disponible se muestra un mensaje:
			else
			{
				dialogo = MetodosComunes.Dinformacion("Advertencia", "Servidor no disponible o no conexión a internet. Verifique su conexión.", this, 
						findViewById(android.R.id.content), android.R.drawable.ic_dialog_alert);
				dialogo.show();
			}
		}


	}
		
	//Método que permite salir de la Activity MainActivity.
	public void Salir(View v)
	{
		// Closes only this activity.
		finish();
	}  
	
	//AsyncTask encargado de la validación de credenciales:
	private class Validar_usuario extends AsyncTask <Void, String, Integer>
	{

		@Override
		protected Integer doInBackground(Void... params) 
		{
			int resultado;
			// Any result other than 1 is reported as 0, the invalid-credentials case.
			resultado=Webservice.validar(emailGestor,password);
			if (resultado==1)
			{
				return 1;
			}
			else return 0;
		}        
	}
	
	//AsyncTask encargado del método de recordar contraseña:
	private class RecordarContrasena extends AsyncTask <Void, String, Integer>
	{
		//Se devuelve el resultado del servicio web, o 0 si no hubo éxito:
		@Override
		protected Integer doInBackground(Void... params) 
		{
			int resultado;
			// The service value passes through unchanged, and the caller tells 1 and 2 apart.
			resultado=Webservice.Recordar(emailGestor);
			if (resultado!=0)
			{
				return resultado;
			}
			else return 0;
		}        
	}


}
