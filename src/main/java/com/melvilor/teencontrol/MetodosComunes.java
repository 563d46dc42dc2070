package com.melvilor.teencontrol;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetodosComunes {
	/**
	 * This is shared by every spinner filled here, so the last selection wins.
	 */
	private static String idSujetoGestor=null;

	
	/**
	 * recurso is a drawable id resolved through v's resources. OK only dismisses the dialog, and
	 * the caller must show it.
	 */
	public static Dialog Dinformacion(String titulo, String mensaje, Context c, View v, int recurso) {
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(c);
			
		// Add the buttons
		DialogInterface.OnClickListener listenerInf = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		};
		//Se recupera el icono del directorio drawable a traves de los recursos de la vista recibida
		Drawable icono =  v.getResources().getDrawable(recurso);		
		builder.setTitle(titulo)
					.setIcon(icono)
		            .setMessage(mensaje)
		            .setNeutralButton("OK",listenerInf);
		
		//Creacion del dialogo
		return builder.create();
	}	
	
	//Obtiene datos del servicio web
	public static class Obtener_datos extends AsyncTask<String, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... arg) {
			//arg[0] indica la operacion; arg[1] a arg[4] se pasan al servicio web
			JSONArray resultado=null;
			// arg needs at least five elements. resultado stays null when arg[0] matches no
			// operation.
			if (arg[0]=="1") {
				resultado=Webservice.GetDatos(1, arg[1], arg[2],arg[3],arg[4]);
			}
			else if (arg[0]=="2") {
				resultado=Webservice.GetDatos(2, arg[1], arg[2], arg[3], arg[4]);
			}
			else if (arg[0]=="3") {
				resultado=Webservice.GetDatos(3, arg[1], arg[2], arg[3], arg[4]);
			}
			return resultado;
		}
	}
			
	//Valida si hay internet efectivo
	public static class Validar_internet extends AsyncTask<Void, String, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {	
			return Webservice.testConnection() ? 1:0;			
		}
	}
	
	//Comprueba si el servicio indicado esta en ejecucion
	public static boolean isMyServiceRunning(Context c, String servicio) {
	    ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE keeps the list from being truncated. servicio must be the fully
	    // qualified class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (servicio.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	//Rellena el spinner con la lista de sujetos del gestor
	public static void Sujetos(final Spinner selector, JSONArray objetivos, Context c, final int comefrom) { 
		
		List<String> lista = new ArrayList<String>();
		//Crea la primera opcion que se va a mostrar
		lista.add("Seleccione un sujeto:"); 
		
        try {
        	//Vuelca los datos la lista recibida en el spinner
        	if (objetivos != null) {
		        for (int i = 0; i < objetivos.length(); i++) {
		            JSONObject sujetoactual = objetivos.getJSONObject(i);
		        	// Each entry is "id: nombre primerApellido". The selection listener relies on
		        	// the id coming before the first ':'. Missing keys become empty text.
		        	lista.add(sujetoactual.optString("idSujetoGestor")+": "+sujetoactual.optString("nombre")+" "
		        	+sujetoactual.optString("primerApellido"));		        	
		        }
        	}
        
        ArrayAdapter<String> adaptador = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, lista){
            //Oculta la primera opcion en la lista desplegable
            @SuppressLint("NewApi")
			@Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                // The prompt stays visible in the closed spinner but takes no space in the
                // dropdown list.
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else {
                     // convertView is passed as null so the hidden row recycled from position 0 is
                     // never reused for a real entry.
                     v = super.getDropDownView(position, null, parent);
                }
                //Desactiva la barra de desplazamiento vertical de la lista
    			parent.setVerticalScrollBarEnabled(false);    			
            return v;
            }
        };             
        
        //Declara el tipo de letra para la lista desplegable
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selector.setAdapter(adaptador);
        
        selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	         @Override
	         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	
	             Object item = selector.getSelectedItem();
	             //El id del sujeto es el texto anterior a ':'
	             String texto = item.toString();
	             int fin = texto.indexOf(':');
	             // The id is everything before the first ':', e.g. "7: Ana Ruiz" gives "7". For
	             // the prompt at position 0, or for text without ':', only the first character is
	             // kept.
	             idSujetoGestor = (position > 0 && fin > 0) ? texto.substring(0, fin) : texto.substring(0, 1);
	             // comefrom picks which screen receives the id. Any other value only updates
	             // idSujetoGestor.
	             if (comefrom==1) {
	            	 Mapa.fijarsujeto(idSujetoGestor);
	             }
	             else if (comefrom==2) {
	            	 AltaBajaSujetos.fijarsujeto(idSujetoGestor);
	             }
	             else if (comefrom==3) {
	            	 ActivarLocalizacion.fijarsujeto(idSujetoGestor);
	             }
	         }
	
	         @Override
	         public void onNothingSelected(AdapterView<?> parent) {
	        	 //Nada.
	         }
        });

        } catch (Exception e) {
        }    
	}
	
}
