/*
 * Mutable IGame data holder whose fields keep their defaults, with userId at -1, until a caller
 * assigns them.
 */
package com.aldazo.quemquersermilionario.lib.objetos

import pt.synotor.api.models.IGame

class APIGame : IGame {

    override var timestamp: Long = 0
    override var data: String = ""
    override var userId: Long = -1
    override var token: String = ""
}
