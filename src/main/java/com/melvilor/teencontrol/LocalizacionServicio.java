package com.melvilor.teencontrol;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that sends each location update to the web service and queues failed inserts
 * for retry. It sends a panic alert when the notification's PANIC action fires. Every non-panic
 * intent must carry a PARAMS Object array holding the email, subject id, minimum time in ms,
 * minimum distance in meters and the desired provider.
 */
@SuppressLint("SimpleDateFormat")
public class LocalizacionServicio extends Service implements LocationListener 
{

	private LocationManager manejador;
	private String proveedorDeseado;
	private String proveedor;
	private Localizacion localiz;
	private Double latitud;
	private Double longitud;
	private Criteria criterio = new Criteria();
	/**
	 * This is 1 after the last direct insert succeeded and 2 after it failed. Queued positions are
	 * retried only while it is 1.
	 */
	private int internet=1;
	private String emailGestor;
	private String idSujetoGestor;
	private Intent batteryStatus;
	private String fecha_referencia;
	/**
	 * Measured in minutes. With 0, any position at least one whole minute after the reference time
	 * carries the battery level.
	 */
	private int intervalo_bateria=0;
	private String distancia;
    private String tiempo;
    /**
     * These are static and overwritten from PARAMS on every non-panic intent. The initial values
     * only show the units: milliseconds and meters.
     */
    private static long TIEMPO_MIN = 1  * 60000; // 1 minuto
    private static long DISTANCIA_MIN = 5; // 5 metros
	private ArrayList<Localizacion> Localizaciones=new ArrayList<Localizacion>();
	private AsyncTask <String, Void, Integer> validacion;
	private int validacionN;
	private int controlCierre=1;
	private SimpleDateFormat formatdate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{   
		// START_STICKY asks the system to recreate the service after it is killed, and then the
		// intent is null: there is nothing to activate.
		if (intent != null)
		{
			activacion(intent); 
		}
		return Service.START_STICKY;
	}


	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	
	//Método donde se va a realizar todo el procesamiento y activación/desactivación del servicio:
	private void activacion(Intent intent) 
	{
		//Si la acción no es la de pánico, se arranca o se detiene el servicio localizador:
		if(!intent.getAction().equals("ACTION.PANIC_ACTION"))
		{
			//Preparamos el servicio de localización:
			Object[] objparams = (Object[]) intent.getExtras().get("PARAMS");
			emailGestor = String.valueOf(objparams[0]);
			idSujetoGestor = String.valueOf(objparams[1]);
			tiempo=String.valueOf(objparams[2]);
			distancia=String.valueOf(objparams[3]);
			// parseLong throws NumberFormatException on a non-numeric time or distance, before any
			// provider or notification is set up.
			TIEMPO_MIN = Long.parseLong(tiempo);
			DISTANCIA_MIN = Long.parseLong(distancia);
			proveedorDeseado=String.valueOf(objparams[4]);
			controlCierre=1;
			manejador = (LocationManager) 
					getSystemService(Context.LOCATION_SERVICE);
			criterio.setCostAllowed(false);
			criterio.setAltitudeRequired(false);
			
			//Si el proveedor es Wi-fi se bajaría la precisión y la potencia:
			if(proveedorDeseado.equals("wifi"))
			{
				criterio.setAccuracy(Criteria.ACCURACY_COARSE);
				criterio.setPowerRequirement(Criteria.POWER_MEDIUM);
			}
			else
			{
				criterio.setAccuracy(Criteria.ACCURACY_FINE);
			}
			// enabledOnly is true, so only a currently enabled provider is returned. If none is
			// enabled, the best disabled one is taken: its updates arrive once it is enabled.
			proveedor=manejador.getBestProvider(criterio, true);
			if (proveedor == null)
			{
				proveedor=manejador.getBestProvider(criterio, false);
			}
			
			//Salvamos la fecha actual a modo de referencia:
			fecha_referencia=formatdate.format(new Date());
			
			
			//AQUÍ ARRANCA EL SERVICIO:
			if (intent.getAction().equals("action.startforeground")) 
			{
				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.setAction("ACTION.MAIN_ACTION");
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				
				//Acción para el botón de pánico:
				Intent panicIntent = new Intent(this, LocalizacionServicio.class);
				panicIntent.setAction("ACTION.PANIC_ACTION");
				PendingIntent ppanicIntent = PendingIntent.getService(this, 0,panicIntent, 0);
				
				//Contenido de la notificación, utilizando NotificationCompat.Builder:
				Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.logo_icon);
				Notification notification = new NotificationCompat.Builder(this)                                          
				.setContentTitle("Teencontrol")
				.setTicker("Localizador")
				.setContentText("Mis posiciones")
				.setSmallIcon(R.drawable.logo_icon)
				.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.addAction(android.R.drawable.stat_sys_warning, "PANIC", ppanicIntent).build();
				
				// Id 101 is the notification that stopForeground(true) removes on the stop action.
				startForeground(101, notification);

				//Activamos las actualizaciones de posiciones:
				manejador.requestLocationUpdates(proveedor, TIEMPO_MIN,
						DISTANCIA_MIN, this);
				
				//Insertamos el nivel de batería actual:
				int bateria=NivelBateria();
				// The insert runs in the background and its 1/0 result is not read.
				new BateriaInicial().execute(bateria);
				
				Toast.makeText(this, "Localización activada. Proveedor: " +proveedor, Toast.LENGTH_LONG).show();	
			} 
			
			

			//AQUÍ DETENEMOS EL SERVICIO:
			else if (intent.getAction().equals("action.stopforeground")) 
			{
				Toast.makeText(this, "Localización detenida.", Toast.LENGTH_LONG).show();
				controlCierre=0;
				manejador.removeUpdates(this);
				stopForeground(true);
				stopSelf();
			}
		}
		


		
		//AQUÍ ARRANCA EL SERVICIO TRAS PULSAR EL BOTÓN DE PÁNICO:
		else
		{
			//Iniciamos las variables:
			String direccion=null,ciudad=null,provincia=null,fecha=null;
			// The panic branch uses emailGestor, idSujetoGestor, manejador and proveedor left by
			// an earlier start intent, so a start must come first.
			double lat=0, lon=0;
			JSONObject posactual=null;
			Geocoder geoCoder = new Geocoder(this,
					Locale.getDefault()); 
			
			//Obtenemos las últimas coordenadas conocidas del gestor desde la base de datos:
			AsyncTask <String, Void, JSONArray>task=new MetodosComunes.Obtener_datos().execute("1",emailGestor,idSujetoGestor,null,null);
			try 
			{
				JSONArray posiciones = task.get();
				// posactual is set as soon as the first row is read. If a parse after this fails,
				// the local fallback is skipped and lat/lon may stay 0.
				posactual=posiciones.getJSONObject(0);
				lat=Double.parseDouble(posactual.optString("latitud"));
				lon=Double.parseDouble(posactual.optString("longitud"));
				fecha=posactual.optString("fecha");
			}
			catch (Exception e) 
			{
			}
			
			//Si el JSON está vacío, obtenemos las posición actual del móvil de forma local y guardamo la fecha actual del sistema:
			if(posactual==null)
			{
				Location localizacion;
				// This runs only when the server gave no row. With no last known location, lat/lon
				// stay 0 and the date is still set to now.
				localizacion = manejador.getLastKnownLocation(proveedor);
				if (localizacion != null)
				{
					lat=localizacion.getLatitude();
	                lon=localizacion.getLongitude();
	                
				}
				fecha=formatdate.format(new Date());
			}
			
			//Obtenemos los datos de la ciudad desde el geocoder, conforme a las coordenadas obtenidas:
			if(lat!=0 && lon!=0)
			{
				try 
				{
					// Geocoding runs only when both coordinates are non-zero, so a point exactly
					// on the equator or prime meridian gets no address. An empty result throws at
					// get(0) and leaves all three fields null.
					List<Address> addresses = geoCoder.getFromLocation(lat,lon, 1);
					direccion = addresses.get(0).getAddressLine(0);
					ciudad = addresses.get(0).getAddressLine(1);
					provincia = addresses.get(0).getAddressLine(2);
					
				} catch (Exception e) 
				{

				}
			}
			
			//Finalmente mandamos la alerta de pánico:
			validacion=new Panic().execute(direccion,ciudad,provincia,fecha);
			try 
			{
				// Blocks until the panic task returns. Only 1 produces the confirmation toast.
				validacionN=validacion.get();

			}
			catch (Exception e) {
				validacionN=0;
			}
			
			//Y tras verificar que se ha enviado la alerta lanzamos un mensaje donde se informa de este hecho:
			if(validacionN==1)
			{
				Toast.makeText(getBaseContext(), "Alerta de pánico enviada", Toast.LENGTH_LONG).show();
			}
			

		}


	}


	//Método que se ejecutará cuando se produzca un cambio de posición:
	@Override
	public void onLocationChanged(Location location) 
	{
		
		//Se salva la localización actual.
		latitud=location.getLatitude();
		longitud=location.getLongitude();
		// parseInt throws on a non-numeric subject id.
		localiz=new Localizacion(emailGestor,Integer.parseInt(idSujetoGestor),latitud,longitud);  
		
		//Se obtiene la fecha del sistema y se le establece en objeto correspondiente:
		String fecha_actual=formatdate.format(new Date());
		localiz.setfecha(fecha_actual);
		
		//Se verifica la diferencia entre la fecha actual y la anterior. Si supera el intervalo de batería se guarda el nivel:
		long dife=diferencia_fecha(fecha_referencia,fecha_actual);
		if(dife>intervalo_bateria)
		{
			localiz.setbateria(NivelBateria());
			fecha_referencia=fecha_actual;
		}
		//Se insertan las posiciones:
		new Insertar_posicionamiento().execute(localiz);
	}


	
	//Cambios del proveedor: se muestra el mejor proveedor disponible:
	@Override
	public void onProviderDisabled(String proveedor) 
	{
		Toast.makeText(this, "Proveedor:"+manejador.getBestProvider(criterio, true), Toast.LENGTH_LONG).show();
	}
	@Override
	public void onProviderEnabled(String provider) 
	{
		Toast.makeText(this, "Proveedor:"+manejador.getBestProvider(criterio, true), Toast.LENGTH_LONG).show();
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
		Toast.makeText(this, "Proveedor:"+manejador.getBestProvider(criterio, true), Toast.LENGTH_LONG).show();
	}


	//Método para obtener la diferencia de tiempo:
	private long diferencia_fecha(String fecha_referencia,String fecha_actual)
	{
		Date D1 = null,D2 = null;  
		try {
			D1 = formatdate.parse(fecha_referencia);  
			D2 = formatdate.parse(fecha_actual);  
		} catch (ParseException e) {

			e.printStackTrace();  
		}  
		// Both strings must match the formatdate pattern.
		long diff = D2.getTime() - D1.getTime();  
		long diffMinutes = diff / (60 * 1000);    
		return diffMinutes;  
	}


	//Método que relativo a la obtención del nivel de batería:
	private int NivelBateria()
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
		// registering anything.
		batteryStatus = registerReceiver(null, ifilter);
		// EXTRA_LEVEL is the raw level, not scaled by EXTRA_SCALE. It is -1 when absent.
		return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	}


	//AsyncTask encargado de la inserción del nivel de batería inicial:
	private class BateriaInicial extends AsyncTask<Integer, Void, Integer>
	{
		//Si se inserta correctamente, se devolverá un 1, en caso contrario 0:
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			String baterias=String.valueOf(params[0]);
			int resultado;
			resultado=Webservice.Insertar_Bateria(emailGestor, idSujetoGestor, baterias);
			if (resultado==1)
			{
				return 1;
			}
			else return 0;
		}
	}


	//AsyncTask encargado de la inserción de las posiciones del usuario:
	private class Insertar_posicionamiento extends AsyncTask<Localizacion, String, Void>
	{
		
		@Override
		protected Void doInBackground(Localizacion... localiz) 
		{
			Localizacion localizacion=localiz[0];
	        String gestor,sujeto,lat,lon,fecha,bateria;

			// Queued positions are sent oldest first, before the current one. Failed ones stay in
			// the queue.
			if((internet==1) && (Localizaciones.size()>0))
			{
				for(int i=0;i<Localizaciones.size();i++)
				{

					gestor=Localizaciones.get(i).getemailGestor();
					sujeto= Integer.toString(Localizaciones.get(i).getidSujetoGestor());
					lat=String.valueOf(Localizaciones.get(i).getlatitud());
					lon=String.valueOf(Localizaciones.get(i).getlongitud());
					fecha=String.valueOf(Localizaciones.get(i).getfecha());
					bateria=String.valueOf(Localizaciones.get(i).getbateria());
					if(Webservice.insertar(gestor,sujeto,lat,lon,fecha,bateria))
					{

						publishProgress("Posición histórica éxito: "+Integer.toString(Localizaciones.size()));
						// The message counts the queue before this removal.
						Localizaciones.remove(i);	
						//El siguiente elemento ocupa ahora la posición i:
						i--;
					}
					else 
					{
						publishProgress("Posición histórica fracaso.");
					}
				}
			}
			gestor= localizacion.getemailGestor();
			sujeto= Integer.toString(localizacion.getidSujetoGestor());
			lat=String.valueOf(localizacion.getlatitud());
			lon=String.valueOf(localizacion.getlongitud());
			fecha=String.valueOf(localizacion.getfecha());
			bateria=Integer.toString(localizacion.getbateria());
			// A success here only re-enables retries. The queue is flushed on the next update, not
			// this one.
			if(Webservice.insertar(gestor,sujeto,lat,lon,fecha,bateria))
			{
				internet=1;
				publishProgress("Posición insertada con éxito.");
			}
			else 
			{
				internet=2;
				Localizaciones.add(localizacion);	
				publishProgress("Posición NO insertada con éxito: "+ Integer.toString(Localizaciones.size()));
			}
			return null;
		}

		//Sacamos por pantalla el resultado de la operación:
		protected void onProgressUpdate(String... progress) 
		{
			// Runs on the UI thread, which a Toast requires.
			Toast.makeText(getBaseContext(), progress[0], Toast.LENGTH_LONG).show();
		}
	}

	//AsyncTask encargado del envío de la alerta de pánico:
		private class Panic extends AsyncTask <String, Void, Integer>
		{
			//Si se envía correctamente la alerta, se devolverá un 1, en caso contrario 0:
			@Override
			protected Integer doInBackground(String... datos) 
			{
				int resultado;
				// The address fields may be null when geocoding found nothing.
				resultado=Webservice.DatosPanic(emailGestor, idSujetoGestor, datos[0], datos[1], datos[2], datos[3]);
				if (resultado==1)
				{
					return 1;
				}
				else return 0;
			}        
		}
}
