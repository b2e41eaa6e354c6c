// Stand-in for the Google Sheets API server (not to be had here): an HTTP server on 127.0.0.1 that
// answers the Sheets v4 create call (POST {rootUrl}v4/spreadsheets) as the API does, giving the
// spreadsheet an id, a URL and its sheets ids, and keeps every spreadsheet it was sent. Requests
// must carry a token issued by the GoogleAuthUtil stand-in. Point the app's client at it with
// SheetsAPIClient.rootUrl = server.rootUrl.
package com.google.sheets

import com.google.android.gms.auth.GoogleAuthUtil
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class SheetsServer {

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The spreadsheets created, in order, as the server stored them. */
    val spreadsheets: MutableList<JsonObject> = CopyOnWriteArrayList()

    val rootUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/v4/spreadsheets") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when {
            token == null || token !in GoogleAuthUtil.issuedTokens ->
                reply(exchange, 401, error(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED"))
            exchange.requestMethod != "POST" || exchange.requestURI.path.trimEnd('/') != "/v4/spreadsheets" ->
                reply(exchange, 404, error(404, "Requested entity was not found.", "NOT_FOUND"))
            else -> {
                val body = exchange.requestBody.let { if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }
                val spreadsheet = JsonParser.parseString(body.reader().readText()).asJsonObject
                val id = UUID.randomUUID().toString().replace("-", "")
                spreadsheet.addProperty("spreadsheetId", id)
                spreadsheet.addProperty("spreadsheetUrl", "${rootUrl}spreadsheets/d/$id/edit")
                (spreadsheet.getAsJsonArray("sheets") ?: JsonArray().also { spreadsheet.add("sheets", it) })
                    .forEachIndexed { index, sheet ->
                        val properties = sheet.asJsonObject.getAsJsonObject("properties")
                            ?: JsonObject().also { sheet.asJsonObject.add("properties", it) }
                        properties.addProperty("sheetId", index)
                        properties.addProperty("index", index)
                        properties.addProperty("sheetType", "GRID")
                    }
                spreadsheets.add(spreadsheet)
                reply(exchange, 200, spreadsheet)
            }
        }
    }

    private fun error(code: Int, message: String, status: String) = JsonObject().apply {
        add("error", JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            addProperty("status", status)
        })
    }

    private fun reply(exchange: HttpExchange, code: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
