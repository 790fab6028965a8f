/*
 * Decrypts AES-encrypted strings and chosen values inside a launching JSON config.
 * decryptLaunchingSecureData splits each dotted entry of secureJsonPaths into segments and walks
 * the JSON tree with applyToJsonPath. Each string value it reaches is replaced with the result of
 * decryptWithAppId. decryptWithAppId and decryptWithHexPassword both go through
 * decryptWithConverter, which turns a base string into a password for decryptAesPayload.
 * decryptAesPayload checks marker bytes, derives the key and IV with PBKDF2 from a trailing salt,
 * and runs AES-CBC.
 */
package com.pridalio.android.gamebase.util

import android.util.Base64
import com.pridalio.android.gamebase.base.crypto.hexToBytes
import com.pridalio.android.gamebase.base.crypto.toHexString
import com.pridalio.android.gamebase.base.log.Logger
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

internal val getDefaultStabilityPasswordHex = { "42307326243573644034" }
internal val getLaunchingSecretKeySuffixHex = { "2140233435" }
/**
 * Hex pairs become bytes, which are read as UTF-8; for example "4142" becomes "AB".
 */
internal val funcHexToString = { input: String -> input.hexToBytes().toString(Charsets.UTF_8) }
/**
 * Appends the decoded suffix to the app id, so the PBKDF2 password is the app id followed by that
 * fixed text.
 */
internal val funcAppIdToSecretKey =
    { input: String -> "$input${funcHexToString(getLaunchingSecretKeySuffixHex())}" }

/**
 * Segments are split on dots. A "*" segment matches every key of the current object. A "[]"
 * segment after a key means that key holds an array, and each object element is searched with the
 * rest of the path.
 */
private val secureJsonPaths = listOf(
    "launching.tcgbClient.stability.appKey",
    "tcProduct.*.appKey",
    "launching.app.idP.*.clientSecret",
    "launching.app.idP.line.channels.[].clientSecret",
    "launching.tcgbClient.forceRemoteSettings.log.appKeyIndicator",
    "launching.tcgbClient.forceRemoteSettings.log.appKeyLog",
)

/**
 * Binding appId first gives a one-argument decryptor that fits the funcUpdate parameter.
 */
private val funcDecryptLaunchingSecureData = { appId: String ->
    { input: String ->
        decryptWithAppId(input, appId)
    }
}

/**
 * Gives null for a null config and the re-serialized JSON otherwise. The JSONObject constructor
 * throws on text that is not a JSON object, and that exception is not caught here.
 */
fun decryptLaunchingSecureData(launchingConfig: String?, appId: String): String? {
    return if (launchingConfig == null) {
        null
    } else {
        launchingConfig.decryptJsonPaths(secureJsonPaths, funcDecryptLaunchingSecureData.invoke(appId))
    }
}

@Suppress("SameParameterValue")
fun decryptWithConverter(input: String, passwordBase: String, passwordConvertFunc: (String) -> String): String? {
    // The converter turns the base into the real password; for an app id, this appends the decoded
    // suffix.
    return decryptAesPayload(input, passwordConvertFunc(passwordBase))
}

fun String.decryptJsonPaths(targetList: List<String>, funcUpdate: (String) -> String?): String {
    return JSONObject(this).decryptJsonObjectPaths(targetList, funcUpdate)
}

/**
 * The receiver is changed in place before it is serialized, so the caller's JSONObject holds the
 * decrypted values afterwards.
 */
fun JSONObject.decryptJsonObjectPaths(targetList: List<String>, funcUpdate: (String) -> String?): String {
    targetList.forEach { targetPath ->
        val path = targetPath.split(".")
        applyToJsonPath(funcUpdate, this, path, 0)
    }
    return toString()
}

private fun applyToJsonPath(
        updateTargetValue: (String) -> String?,
        parent: JSONObject,
        path: List<String>,
        level: Int
) {
    if (path.isEmpty()) {
        return
    }
    val currentSearchKey: String = path[level]
    // Last segment: the value is replaced. If updateTargetValue returns null, as the decryptors do
    // on failure, org.json's put removes the key.
    if (path.size - 1 == level) {
        if (parent.has(currentSearchKey)) {
            try {
                val encryptedValue = parent.getString(currentSearchKey)
                val decryptedValue = updateTargetValue(encryptedValue)
                parent.put(currentSearchKey, decryptedValue)
            } catch (e: Exception) {
                // leave the value unchanged.
                return
            }
        }
        return
    }

    // For "launching.app.idP.line.channels.[].clientSecret" at level 4 ("channels"), the next
    // segment is "[]", so this is ARRAY. Each element then resumes at level 6 ("clientSecret").
    val childJsonType = if (path.size > level + 1 && path[level + 1] == "[]") {
        JsonChildType.ARRAY
    } else {
        JsonChildType.OBJECT
    }
    if (parent.has(currentSearchKey)) {
        when (childJsonType) {
            JsonChildType.ARRAY -> {
                val currentJsonArray: JSONArray = parent.getJSONArray(currentSearchKey)
                val size = currentJsonArray.length()
                for (i in 0 until size) {
                    val child = currentJsonArray.getJSONObject(i)
                    // skip the "[]" segment
                    applyToJsonPath(updateTargetValue, child, path, level + 2)
                }
            }
            else -> {
                // An intermediate key whose value is not an object is skipped.
                try {
                    val child = parent.getJSONObject(currentSearchKey)
                    applyToJsonPath(updateTargetValue, child, path, level + 1)
                } catch (e: Exception) {
                    // do nothing.
                }
            }
        }
    }

    // For "tcProduct.*.appKey", level 1 is "*", so each child of tcProduct is searched at level 2
    // ("appKey"). This runs in addition to the has() branch above, which would match a literal "*"
    // key.
    if (currentSearchKey == "*") {
        val keys = parent.keys()
        var currentKey: String
        var child: JSONObject

        while (keys.hasNext()) {
            currentKey = keys.next()
            child = parent.getJSONObject(currentKey)
            applyToJsonPath(updateTargetValue, child, path, level + 1)
        }
    }
}

/**
 * The default password is stored as hex and decoded through funcHexToString before key derivation.
 */
fun decryptWithHexPassword(
    input: String,
    passwordHex: String = getDefaultStabilityPasswordHex(),
): String? = decryptWithConverter(input, passwordHex, funcHexToString)

/**
 * Decrypts a Base64 encoded AES encrypted string.
 *
 * @param[input] : encrypted string
 * @param[password] : password for decryption
 * @return the decrypted string, or null if decoding or decryption fails
 */
fun decryptAesPayload(input: String, password: String): String? {
    val charset: Charset = Charsets.UTF_8
    val cipherTransformation = "AES/CBC/PKCS7Padding"
    val cryptoBytes: ByteArray = try {
        Base64.decode(input, Base64.DEFAULT)
    } catch (e: Exception) {
        e.printStackTrace()
        Logger.w("EncryptUtil", "Failed to decode Base64 : ${e.message}")
        return null
    }

    // Layout: two markers at bytes 8 to 15, ciphertext from 16 to size-12, a third marker at
    // size-12 to size-8, and an 8-byte salt at the end.
    val magicContainerSize = cryptoBytes.size

    // marker bytes at 8..16 and at (size - 12)..(size - 8)
    val (hex1, hex2, hex3) = listOf(8 until 12, 12 until 16, magicContainerSize - 12 until magicContainerSize - 8)
            .map { range: IntRange ->
                cryptoBytes
                        .slice(range)
                        .toByteArray()
                        .toHexString()
            }

    // All three slices must match fixed values. If any differs, control falls through to the
    // warning and the function returns null.
    if (hex1 == "24393921" && hex2 == "6d6e5f65" && hex3 == "53286b23") {
        val salt = cryptoBytes.slice(magicContainerSize - 8 until magicContainerSize)
        val encryptedData = cryptoBytes.slice(16 until magicContainerSize - 12)

        val secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit")
        // 325 iterations with 384 bits of output give 48 bytes. The first 32 are the AES-256 key
        // and the next 16 are the IV.
        val symmetricKeySpec = PBEKeySpec(password.toCharArray(), salt.toByteArray(), 325, 384)

        val secretKey = secretKeyFactory.generateSecret(symmetricKeySpec).encoded

        val key = secretKey.slice(0 until 32)
        val iv = secretKey.slice(32 until 48)

        val ivParameterSpec = IvParameterSpec(iv.toByteArray())
        val secretKeySpec = SecretKeySpec(key.toByteArray(), "AES")

        // A wrong password usually fails the PKCS7 padding check in doFinal, and the catch then
        // returns null.
        return try {
            val cipher = Cipher.getInstance(cipherTransformation)
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)

            val plainData = cipher.doFinal(encryptedData.toByteArray())
            String(plainData, charset)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.w("EncryptUtil", "Failed to decrypt : ${e.message}")
            null
        }
    }

    Logger.w("EncryptUtil", "This is wrong encrypted string!")
    return null
}

fun decryptWithAppId(input: String, appId: String): String? =
        decryptWithConverter(input, appId, funcAppIdToSecretKey)

private enum class JsonChildType { ARRAY, OBJECT }
