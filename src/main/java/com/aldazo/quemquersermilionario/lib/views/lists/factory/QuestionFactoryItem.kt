/*
 * Gives each list row an order position and a view type.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.factory

interface QuestionFactoryItem {
    val position: Int
    val type: Int
}
