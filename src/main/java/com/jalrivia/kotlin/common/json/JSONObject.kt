package com.jalrivia.kotlin.common.json

/**
 * The JSON object of org.json: it throws on bad text, a missing key or a value of the wrong type.
 */
typealias JSONObject = org.json.JSONObject
