package io.swagger.client.infrastructure

/** The endpoint answered 4xx. */
class ClientException(message: String?) : RuntimeException(message)

/** The endpoint answered 5xx or something unexpected. */
class ServerException(message: String?) : RuntimeException(message)
