/*
 * Produces help for a multiple-choice question: vote percentages for each answer (AjudaPublico)
 * and one localized phrase naming a letter (AjudaTelefone). Both build a pool with getRandomArray,
 * in which each answer appears in proportion to its chance at the given difficulty, and then draw
 * from the pool until 100 votes are counted. AjudaTelefone takes the letter with the most votes
 * and picks one of nine phrases using weights that depend on the difficulty. Difficulty indexes
 * the two percentage tables, so it must be 0 to 4 whenever a pool is built.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import com.aldazo.quemquersermilionario.lib.R;
import com.aldazo.quemquersermilionario.lib.classes.App;
import com.aldazo.quemquersermilionario.lib.objetos.Pergunta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class Ajuda {

	/**
	 * Per-difficulty percentages for one randomly chosen wrong answer (pErrada) and for the
	 * correct answer (pCerta), with the remainder split among the other wrong answers. For
	 * example, difficulty 2 gives 60 correct, 20 special wrong and 10 for each of two others.
	 */
	static int[]	pErrada	= { 0, 10, 20, 30, 30 };
	static int[]	pCerta	= { 90, 80, 60, 40, 30 };

	/**
	 * Draws random pool entries until 100 votes are counted, so the result is a set of percentages
	 * in answer order that always sums to 100. When two answers have identical text, their votes
	 * go to the earlier one.
	 */
	public static int[] AjudaPublico( Pergunta pergunta, int dificuldade ) {

		ArrayList<String> temp = Ajuda.getRandomArray( pergunta, dificuldade );
		ArrayList<String> respostas = pergunta.getRespostas();
		int respostaA = 0;
		int respostaB = 0;
		int respostaC = 0;
		int respostaD = 0;

		int max = temp.size();
		Random randGen = new Random( System.currentTimeMillis() );

		int rand;

		while( (respostaA + respostaB + respostaC + respostaD) < 100 ) {
			rand = randGen.nextInt( max );
			if( temp.get( rand ).equals( respostas.get( 0 ) ) ) // Resposta A
			{
				respostaA++;
			} else if( temp.get( rand ).equals( respostas.get( 1 ) ) ) // Resposta
																		// B
			{
				respostaB++;
			} else if( temp.get( rand ).equals( respostas.get( 2 ) ) ) // Resposta
																		// C
			{
				respostaC++;
			} else if( temp.get( rand ).equals( respostas.get( 3 ) ) ) // Resposta
																		// D
			{
				respostaD++;
			}

		}

		return new int[] { respostaA, respostaB, respostaC, respostaD };

	}

	/**
	 * letras holds the letters of the answers still shown. A single letter is used directly;
	 * otherwise the same 100-vote simulation picks the letter with the most votes.
	 */
	public static String AjudaTelefone( Pergunta pergunta, int dificuldade, String[] letras ) {
		String letra = "";

		Random randGen = new Random( System.currentTimeMillis() );

		if( letras.length != 1 ) {
			ArrayList<String> temp = Ajuda.getRandomArray( pergunta, dificuldade );
			ArrayList<String> respostas = pergunta.getRespostas();

			int respostaA = 0;
			int respostaB = 0;
			int respostaC = 0;
			int respostaD = 0;

			int max = temp.size();

			int rand;

			while( (respostaA + respostaB + respostaC + respostaD) < 100 ) {
				rand = randGen.nextInt( max );
				if( temp.get( rand ).equals( respostas.get( 0 ) ) ) // Resposta A
				{
					respostaA++;
				} else if( temp.get( rand ).equals( respostas.get( 1 ) ) ) // Resposta
																			// B
				{
					respostaB++;
				} else if( temp.get( rand ).equals( respostas.get( 2 ) ) ) // Resposta
																			// C
				{
					respostaC++;
				} else if( temp.get( rand ).equals( respostas.get( 3 ) ) ) // Resposta
																			// D
				{
					respostaD++;
				}

			}

			// Strict comparisons send a tie to the later answer: with A=B=50, A>B fails while B>C
			// and B>D hold, giving letras[1]. If the chosen index is past the end of letras, the
			// nested catches step down to lower indexes, and finally to "A".
			if( respostaA > respostaB ) {
				if( respostaA > respostaC ) {
					if( respostaA > respostaD ) {
						letra = letras[0];
					} else {
						try {
							letra = letras[3]; // D, se n houver, letras[2], ou
												// 1 ou A
						}
						catch( Exception e ) {
							try {
								letra = letras[2];
							}
							catch( Exception e2 ) {
								try {
									letra = letras[1];
								}
								catch( Exception e3 ) {
									try {
										letra = letras[0];
									}
									catch( Exception e4 ) {
										// Deve funcionar aqui, sen√£o fodeu!
										letra = "A";
									}
								}
							}
						}
					}
				} else {
					if( respostaC > respostaD ) {
						try {
							letra = letras[2]; // C, se n houver, letras[1], ou 0
												// ou A
						}
						catch( Exception e ) {
							try {
								letra = letras[1];
							}
							catch( Exception e2 ) {
								try {
									letra = letras[0];
								}
								catch( Exception e3 ) {
									// Deve funcionar aqui, sen√£o fodeu!
									letra = "A";
								}
							}
						}
					} else {
						try {
							letra = letras[3]; // D, se n houver, letras[2], ou 1
												// ou A
						}
						catch( Exception e ) {
							try {
								letra = letras[2];
							}
							catch( Exception e2 ) {
								try {
									letra = letras[1];
								}
								catch( Exception e3 ) {
									try {
										letra = letras[0];
									}
									catch( Exception e4 ) {
										// Deve funcionar aqui, sen√£o fodeu!
										letra = "A";
									}
								}
							}
						}
					}
				}
			} else {
				if( respostaB > respostaC ) {
					if( respostaB > respostaD ) {
						try {
							letra = letras[1]; // B, se n houver, letras[0]
												// ou A
						}
						catch( Exception e ) {
							try {
								letra = letras[0];
							}
							catch( Exception e3 ) {
								// Deve funcionar aqui, sen√£o fodeu!
								letra = "A";
							}
						}
					} else {
						try {
							letra = letras[3]; // D, se n houver, letras[2], ou 1
												// ou A
						}
						catch( Exception e ) {
							try {
								letra = letras[2];
							}
							catch( Exception e2 ) {
								try {
									letra = letras[1];
								}
								catch( Exception e3 ) {
									try {
										letra = letras[0];
									}
									catch( Exception e4 ) {
										// Deve funcionar aqui, sen√£o fodeu!
										letra = "A";
									}
								}
							}
						}
					}
				} else {
					if( respostaC > respostaD ) {
						try {
							letra = letras[2]; // C, se n houver, letras[1], ou 0
												// ou A
						}
						catch( Exception e ) {
							try {
								letra = letras[1];
							}
							catch( Exception e2 ) {
								try {
									letra = letras[0];
								}
								catch( Exception e3 ) {
									// Deve funcionar aqui, sen√£o fodeu!
									letra = "A";
								}
							}
						}
					} else {
						try {
							letra = letras[3]; // D, se n houver, letras[2], ou 1
												// ou A
						}
						catch( Exception e ) {
							try {
								letra = letras[2];
							}
							catch( Exception e2 ) {
								try {
									letra = letras[1];
								}
								catch( Exception e3 ) {
									try {
										letra = letras[0];
									}
									catch( Exception e4 ) {
										// Deve funcionar aqui, sen√£o fodeu!
										letra = "A";
									}
								}
							}
						}
					}
				}
			}
		} else {
			letra = letras[0];
		}

		// The first eight phrases embed the chosen letter, and the ninth does not.
		String[] respostasTelefone = new String[9];
		respostasTelefone[0] = App.Companion.getLocalizedString(R.string.ajuda_telefone_1, letra);
		respostasTelefone[1] = App.Companion.getLocalizedString(R.string.ajuda_telefone_2, letra);
		respostasTelefone[2] = App.Companion.getLocalizedString(R.string.ajuda_telefone_3, letra);
		respostasTelefone[3] = App.Companion.getLocalizedString(R.string.ajuda_telefone_4, letra);
		respostasTelefone[4] = App.Companion.getLocalizedString(R.string.ajuda_telefone_5, letra);
		respostasTelefone[5] = App.Companion.getLocalizedString(R.string.ajuda_telefone_6, letra);
		respostasTelefone[6] = App.Companion.getLocalizedString(R.string.ajuda_telefone_7, letra);
		respostasTelefone[7] = App.Companion.getLocalizedString(R.string.ajuda_telefone_8, letra);
		respostasTelefone[8] = App.Companion.getMyString( R.string.ajuda_telefone_9 );

		// Integer weights for the phrases. Difficulty 0 gives 80 easy, 50 middle and 10 hard;
		// difficulty 4 gives 16, 50 and 50, so harder questions make the hard phrases likelier.
		int probFacil = 80 / (dificuldade + 1);
		int probIntermedia = 50;
		int probDificil = (dificuldade + 1) * 10;

		// With one letter left, only the easy-weighted phrases (positions 2, 3, 4 and 7) can be
		// picked.
		if( letras.length == 1 ) {
			probIntermedia = 0;
			probDificil = 0;
		}

		int[] probabilidades = new int[] { probDificil, probIntermedia, probFacil, probFacil, probFacil, probIntermedia,
				probIntermedia, probFacil, probDificil };

		// Each phrase is added as many times as its weight, so a uniform pick follows the weights.
		// At difficulty 0 the total is 2*10 + 3*50 + 4*80 = 490, which gives position 8 a 10/490
		// chance.
		ArrayList<String> respostasRandom = new ArrayList<String>();
		for( int i = 0; i < respostasTelefone.length; i++ )
			for( int j = 0, r = probabilidades[i]; j < r; j++ )
				respostasRandom.add( respostasTelefone[i] );

		long seed = System.currentTimeMillis();

		// Both shuffles use Randoms with the same seed, so the second one applies the same
		// permutation again.
		Collections.shuffle( respostasRandom, new Random( seed ) );
		Collections.shuffle( respostasRandom, new Random( seed ) );

		randGen = new Random( System.currentTimeMillis() );
		int rand = randGen.nextInt( respostasRandom.size() );

		return respostasRandom.get( rand );
	}

	/**
	 * Adds the correct answer pCerta*10 times, one random wrong answer pErrada*10 times and each
	 * other wrong answer ceil((1 - (pCerta+pErrada)/100) * 1000 / 2) times. For example,
	 * difficulty 4 with four answers gives about 300, 300, 200 and 200 entries.
	 */
	private static ArrayList<String> getRandomArray( Pergunta pergunta, int dificuldade ) {
		ArrayList<String> temp = new ArrayList<String>();

		if( pergunta.getRespostas().size() == 1 ) { // Ajuda para recurso, é apenas 1 resposta certa sem randomização
			temp.add( pergunta.RespostaCerta );
			return temp;
		}

		float probCerto = pCerta[dificuldade];
		float probErrado = pErrada[dificuldade];

		ArrayList<String> respostas = pergunta.getRespostas();

		// With two answers there is no other wrong answer, so these overrides set the special
		// share alone. At difficulty 0 or 1 the pool then holds only correct entries.
		if( respostas.size() == 2 && (dificuldade == 0 || dificuldade == 1) ) {
			probErrado = 0;
		} else if( respostas.size() == 2 && (dificuldade == 2 || dificuldade == 3) ) {
			probErrado = 20;
		} else if( respostas.size() == 2 && dificuldade == 4 ) {
			probErrado = 30;
		}

		int numeroCertas = (int) (((probCerto / 100) * 1000));
		int numeroErradaEspecial = (int) (((probErrado / 100) * 1000));

		float pp100 = (probCerto + probErrado) / 100;
		float pp1000div2 = ((1 - pp100) * 1000) / 2;

		for( int i = 0; i < numeroCertas; i++ ) {
			temp.add( respostas.get( pergunta.getIndexRespostaCerta() ) );
		}

		Random randGen = new Random();
		randGen.setSeed( System.currentTimeMillis() );
		int posEspecial = 0;
		// Repeats until it lands on a wrong answer's index; the single-answer return above keeps
		// this loop from running when no such index exists.
		do {
			posEspecial = randGen.nextInt( respostas.size() );
		} while( posEspecial == pergunta.getIndexRespostaCerta() || posEspecial == -1 );

		for( int i = 0; i < respostas.size(); i++ ) {
			if( i == pergunta.getIndexRespostaCerta() ) // Certa
			{
				// Já foi adicionada acima
			} else if( i == posEspecial ) { // Errada especial
				if( numeroErradaEspecial != 0 ) {
					for( int j = 0, ne = (int) Math.ceil( numeroErradaEspecial ); j < ne; j++ ) {
						temp.add( respostas.get( posEspecial ) );
					}
				}
			} else { // Erradas normais
				for( int j = 0, pp = (int) Math.ceil( pp1000div2 ); j < pp; j++ ) {
					temp.add( respostas.get( i ) );
				}
			}
		}

		long seed = System.currentTimeMillis();

		Collections.shuffle( temp, new Random( seed ) );
		Collections.shuffle( temp, new Random( seed ) );

		return temp;
	}

}
