/*
 * Plain holder for one user's name, money, photo, time and ID.
 */
package com.aldazo.quemquersermilionario.lib.objetos;

public class Utilizador {
	public String Nome;
	public String Dinheiro;
	public String Foto;
	public String Tempo;
	public int ID;
}
