package com.melvilor.teencontrol;

//Posición de un sujeto del gestor, con su fecha y, si procede, el nivel de batería:
public class Localizacion 
{
	private String emailGestor;
	private int idSujetoGestor;
	private Double latitud;
	private Double longitud;
	private String fecha;
	private int bateria;

	public Localizacion(String emailGestor, int idSujetoGestor, Double latitud, Double longitud)
	{
		this.emailGestor=emailGestor;
		this.idSujetoGestor=idSujetoGestor;
		this.latitud=latitud;
		this.longitud=longitud;
	}

	public String getemailGestor() { return emailGestor; }
	public int getidSujetoGestor() { return idSujetoGestor; }
	public Double getlatitud() { return latitud; }
	public Double getlongitud() { return longitud; }
	public String getfecha() { return fecha; }
	public void setfecha(String fecha) { this.fecha=fecha; }
	public int getbateria() { return bateria; }
	public void setbateria(int bateria) { this.bateria=bateria; }
}
