package com.melvilor.teencontrol;

import android.app.Activity;

public class ActivarLocalizacion extends Activity 
{
	//Id del sujeto elegido en el spinner (MetodosComunes.Sujetos):
	static String idSujetoGestor;

	public static void fijarsujeto(String id)
	{
		idSujetoGestor=id;
	}
}
