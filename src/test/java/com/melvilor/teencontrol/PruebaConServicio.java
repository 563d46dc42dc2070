package com.melvilor.teencontrol;

import org.junit.After;
import org.junit.Before;

import stubs.ServicioWebSimulado;

//Arranca el servicio web simulado de stubs/ en un puerto libre y apunta Webservice a él.
public abstract class PruebaConServicio {
	protected ServicioWebSimulado servicio;

	@Before
	public void arrancarServicio() throws Exception {
		servicio = new ServicioWebSimulado(0);
		Webservice.URL_SERVICIO = "http://127.0.0.1:" + servicio.puerto() + "/";
	}

	@After
	public void detenerServicio() {
		servicio.detener();
	}
}
