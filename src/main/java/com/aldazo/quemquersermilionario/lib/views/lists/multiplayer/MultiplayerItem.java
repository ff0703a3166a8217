package com.aldazo.quemquersermilionario.lib.views.lists.multiplayer;

public interface MultiplayerItem
{

    /**
     * Kind of row, used to choose its view.
     */
    int getType();

    /**
     * @return posição dentro do seu section
     */
    int getPosition();
}
