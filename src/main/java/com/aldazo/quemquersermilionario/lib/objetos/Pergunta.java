package com.aldazo.quemquersermilionario.lib.objetos;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A question of the older game, as DBAdapter reads it from the pergunta table. Its answers are
 * shuffled once, and an answer that 50:50 hides leaves the list, so the list always matches the
 * answer buttons still shown, in order.
 */
public class Pergunta {
	public int ID;
	public String Pergunta;
	public String RespostaCerta;
	public String RespostaErrada1;
	public String RespostaErrada2;
	public String RespostaErrada3;
	public int Dificuldade;
	/** Already shown in this game (the swap lifeline takes another). */
	public boolean saiu = false;

	private ArrayList<String> respostas;

	public ArrayList<String> getRespostas() {
		if (respostas == null) {
			respostas = new ArrayList<>();
			for (String r : new String[] { RespostaCerta, RespostaErrada1, RespostaErrada2, RespostaErrada3 }) {
				if (r != null && !r.isEmpty()) respostas.add(r);
			}
			Collections.shuffle(respostas);
		}
		return respostas;
	}

	public boolean isRespostaCorreta(String resposta) {
		return RespostaCerta != null && RespostaCerta.equals(resposta);
	}

	public void ocultaResposta(String resposta) {
		getRespostas().remove(resposta);
	}

	public int getIndexRespostaCerta() {
		return getRespostas().indexOf(RespostaCerta);
	}
}
