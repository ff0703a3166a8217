package com.aldazo.quemquersermilionario.lib.interfaces;

/**
 * Callbacks for the reward video's lifecycle: about to display, opened, and finished.
 */
public interface VideoRewardInterface {
	/**
	 * Chamado quando o vídeo acabou de ser visualizado
	 * @param showVideo Se é para dar o dinheiro ao utilizador
	 */
	public void onRewardVideoFinished(boolean showVideo, String source);
	

	/**
	 * Chamado quando o vídeo vai ser visualizado
	 */
	public void onWillDisplayRewardVideo();
	
	/**
	 * Chamado quando o vídeo é aberto.
	 */
	public void onInternalVideoPlay();
	
}
