/*
 * Holds the trailing expand row's position, view type and spinner state.
 */
package com.aldazo.quemquersermilionario.lib.views.lists.factory

class QuestionFactoryExpand : QuestionFactoryItem {
    override var position: Int = 0
    override var type: Int = 0
    var isLoading: Boolean = false
}
