package com.valrebex.bigpicturesdk.interactions.exception

/** Why a request to the analytics endpoint failed. */
sealed class Failure {
    class NetworkConnection : Failure() {
        override fun toString() = "NetworkConnection"
    }
    data class ClientError(val message: String) : Failure()
    data class ServerError(val message: String) : Failure()
}
