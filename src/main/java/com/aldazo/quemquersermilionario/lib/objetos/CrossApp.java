package com.aldazo.quemquersermilionario.lib.objetos;

/**
 * A promoted app of the older version's "more apps" list, as DBAdapter keeps it in the app table.
 */
public class CrossApp {
	public int id;
	public String img;
	public String url;
	public String name;
}
