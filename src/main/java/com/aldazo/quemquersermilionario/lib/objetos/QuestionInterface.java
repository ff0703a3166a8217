/*
 * Empty marker interface; implementing it adds no methods to a class.
 */
package com.aldazo.quemquersermilionario.lib.objetos;

public interface QuestionInterface {
}
