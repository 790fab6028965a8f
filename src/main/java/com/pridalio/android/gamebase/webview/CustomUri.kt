/*
 * Parses a URL string into scheme, host, port, an "action" query value and the remaining query
 * parameters, then compares instances by those parts. The init block fills every field once.
 * equals and hashCode use scheme, host, action and params, but not port or path. toString rebuilds
 * a URL string from the parts and logs it.
 */
package com.pridalio.android.gamebase.webview

import com.pridalio.android.gamebase.base.log.Logger
import java.net.URI

internal class CustomUri(val url:String) {
    var scheme : String? = null
    var host: String? = null
    var port: Int ?= null
    var action: String ?= null
    val params = mutableMapOf<String, String>()
    var uri : URI?= null

    /**
     * If URI parsing throws, the exception is caught, so every field stays null and params stays
     * empty.
     */
    init{
        try  {
            val parsed = URI(url)
            scheme = parsed.scheme
            host = parsed.host
            port = parsed.port
            val query = parsed.query
            if (query!=null) {
                //parameter string 파싱 작업
                query.split("&")
                    .filter { it.contains("=") }
                    .forEach {
                        // Each pair is split on every "=", so "a=b=c" keeps only "b" as its value,
                        // and a later duplicate key overwrites an earlier one.
                        val params = it.split("=")
                        if (params.size > 1) {
                            if (params[0] == "action") {
                                action = params[1]
                            } else {
                                this.params[params[0]] = params[1]
                            }
                        }
                    }
            }
            uri=parsed
        }catch (e:Exception){
        }
    }

    /**
     * Checks the sizes first, then each key and value. A non-Map argument makes the cast throw,
     * and the result is then false.
     */
    private fun matchesParams(other: Any?) : Boolean {
        try {
            if(this.params.size != (other as Map<String, String>).size)
                return false
            this.params.forEach {
                if (!other.containsKey(it.key)) return false
                if (other[it.key] != it.value) return false
            }
            return true
        }catch(e:Exception){
        }
        return false
    }
    override fun equals(other: Any?): Boolean {
        return if(other is CustomUri){
            //scheme, host, action, 파라미터 중 하나라도 다를 경우 false
            scheme == other.scheme && host == other.host && action == other.action && matchesParams(other.params)
        }
        else false
    }

    override fun hashCode(): Int {
        var result = scheme?.hashCode() ?: 0
        result = 31 * result + (host?.hashCode() ?: 0)
        result = 31 * result + (action?.hashCode() ?: 0)
        result = 31 * result + params.hashCode()
        return result
    }

    override fun toString(): String {
        val paramString = buildString {
            if(action != null){
                append("action=" + action)
                if(params.isNotEmpty()) append("&")
            }
            append(params.entries.joinToString("&") { (key, value) -> key + "=" + value })
        }
        var schemeString = scheme + "://" + (host ?: "")
        if(port!=null && port != -1) schemeString+=":$port"
        val result = schemeString + (uri?.path) + '?' + paramString
        Logger.d("CustomUri",result)
        return result
    }
}
