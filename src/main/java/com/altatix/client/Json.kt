package com.altatix.client

import tools.jackson.databind.json.JsonMapper

/** The one JSON mapper that reads registry answers and writes the responses. */
object Json {
    val mapper: JsonMapper = JsonMapper.builder().build()
}
