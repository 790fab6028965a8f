package com.pridalio.android.gamebase.base.preferences

import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.util2.AppIdentity
import app.util2.runIfNotTestApp
import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.crypto.hexToBytes
import com.pridalio.android.gamebase.base.crypto.toHexString
import com.pridalio.android.gamebase.base.log.Logger
import com.pridalio.android.gamebase.reportError
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

private val CHARSET = Charset.forName("UTF-8")

// AES 128 bit = 16 bytes per block.
private const val AES_BLOCK_SIZE = 16

// PBKDF2 iteration 횟수.
private const val PBKDF2_ITERATION = 125

// Random으로 사용할 Byte 수. 8byte 사용
private const val SALT_SIZE = 8

/**
 * 32-byte (256-bit) AES key. KEY_BIT_SIZE requests (32 + 16) * 8 = 384 bits, so one PBKDF2 run
 * gives both the key and the IV.
 */
private const val KEY_SIZE = 32

// Salt 값을 KEY Bits로 만듦. KEYSIZE(byte) * 8bit + AES_BLOCK_SIZE(byte) * 8bit
private const val KEY_BIT_SIZE = (KEY_SIZE + AES_BLOCK_SIZE) * 8

private const val AES_ALGORITHM = "AES"
private const val AES_ALGORITHM_CBC_PADDING = "AES/CBC/PKCS7Padding"
private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1"

/**
 * Renaming this alias generates a new HMAC key, so values encrypted under the old derived key stop
 * decrypting.
 */
private const val KEYSTORE_KEY = "gamebase_preference_encryption_v2_cipher_key"

/**
 * Magic Header.
 *
 * CMCode_A = 0x61244B2A
 * CMCode = 61244B2A
 */
private const val MAGIC_CODE1 = "61244b2a"

/**
 * Encrypt/Decrypt (String)target
 * @param mode     Cipher.ENCRYPT_MODE || Cipher.DECRYPT_MODE
 * @param target   암호화/복호화할 대상 String
 * @param password key 생성에 사용할 password
 *
 * Random(8 byte) + MAGIC(4 byte) + 암호문 + salt(8 byte) + Random(8 byte)
 *
 * 복호화 결과에 대해서 String을 byte[]로 변경, 새롭게 String으로 생성할때, UTF-8 패턴의 값이 아닌 경우 에러.
 * '이하 복호화 에러' 로 처리 하도록 함.
 */
fun runAesEncryption(mode: Int, target: String, password: String?): String? {
    // A null or empty password returns null in both modes, and nothing is reported.
    if (password.isNullOrEmpty()) {
        return null
    }

    lateinit var input: ByteArray
    lateinit var front: ByteArray
    lateinit var back: ByteArray
    lateinit var salt: ByteArray

    try {
        // Any other mode leaves salt unset, so reading it below throws and the outer catch returns
        // null.
        when (mode) {
            Cipher.ENCRYPT_MODE -> {
                // front and back are 8 random filler bytes each and play no part in the key.
                front = ByteArray(AES_BLOCK_SIZE / 2)
                back = ByteArray(AES_BLOCK_SIZE / 2)

                val random = SecureRandom()
                salt = ByteArray(SALT_SIZE)
                random.nextBytes(front)
                random.nextBytes(back)
                // The salt is new on every call, so the same text encrypts to a different result
                // each time.
                random.nextBytes(salt)

                input = target.toByteArray(CHARSET)
            }
            Cipher.DECRYPT_MODE -> {
                // Layout is 8 random + 4 magic + ciphertext + 8 salt + 8 random bytes. For
                // example, a 16-byte ciphertext gives 44 bytes, which is 59 Base64 characters
                // without padding.
                val decodeData = Base64.decode(target, Base64.NO_PADDING or Base64.NO_WRAP)
                val decodeLength = decodeData.size

                // Input shorter than 12 bytes makes the slice throw, which the outer catch reports
                // as a failure.
                val fMagicCheck = decodeData.slice(AES_BLOCK_SIZE / 2 until AES_BLOCK_SIZE / 2 + 4).toByteArray().toHexString()

                // 뒤의 SALT_SIZE 8 byte + Random 8 byte 해서 16 byte 만큼 잘라냄.
                input = decodeData.slice(
                    AES_BLOCK_SIZE / 2 + 4 until decodeLength - (SALT_SIZE + AES_BLOCK_SIZE / 2)
                ).toByteArray()
                // The salt is read from the last 16 bytes, leaving out the final 8 random bytes.
                salt = decodeData.slice(
                    decodeLength - (SALT_SIZE + AES_BLOCK_SIZE / 2) until decodeLength - AES_BLOCK_SIZE / 2
                ).toByteArray()

                // The magic check runs before key derivation, so corrupted input skips PBKDF2.
                if (MAGIC_CODE1 != fMagicCheck) {
                    val exception = GamebaseException(
                        "com.pridalio.android.gamebase.base.preferences.PreferenceEncryptUtilV2",
                        33,
                        "Exception from 'runAESEncryption' : Wrong Magic Code1 : $fMagicCheck"
                    )

                    Logger.e("PreferenceEncryptUtilV2", "Encrypted string is corrupted!!")
                    reportError("PreferenceEncryptUtilV2.runAESEncryption(Cipher.DECRYPT_MODE)", null, exception)
                    return null
                }
            }
        }

        val keyFactory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
        val keySpec = PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATION, KEY_BIT_SIZE)
        // Both the key and the IV come from the password and salt, so the IV changes with every
        // salt.
        val keyBytes = keyFactory.generateSecret(keySpec).encoded

        // Key 32 Byte ( 256bit )
        val key = keyBytes.slice(0 until KEY_SIZE).toByteArray()
        // Init Vector 16 Byte ( 128bit )
        val iv = keyBytes.slice(KEY_SIZE until KEY_SIZE + AES_BLOCK_SIZE).toByteArray()

        // PKCS7 pads to whole 16-byte blocks. For example, 20 plaintext bytes become 32 ciphertext
        // bytes.
        val cipher = Cipher.getInstance(AES_ALGORITHM_CBC_PADDING)
        val keySpecCipher = SecretKeySpec(key, AES_ALGORITHM)
        val ivspecCipher = IvParameterSpec(iv)

        return when (mode) {
            Cipher.ENCRYPT_MODE -> {
                cipher.init(mode, keySpecCipher, ivspecCipher)
                var encoded = cipher.doFinal(input)

                // This order must match the slice offsets used in DECRYPT_MODE.
                encoded = front + MAGIC_CODE1.hexToBytes() + encoded + salt + back
                return Base64.encode(encoded, Base64.NO_PADDING or Base64.NO_WRAP).toString(CHARSET)
            }
            Cipher.DECRYPT_MODE -> {
                cipher.init(mode, keySpecCipher, ivspecCipher)
                // A wrong password or salt usually fails here with a padding error, which the
                // outer catch handles.
                val decodedValue = cipher.doFinal(input)

                // byte[] to String decoding : throwOnInvalidSequence = true
                try {
                    // Strict decoding turns invalid UTF-8 into null instead of replacement
                    // characters.
                    decodedValue.decodeToString(throwOnInvalidSequence = true)
                } catch (e: Exception) {
                    val exception = GamebaseException(
                        "com.pridalio.android.gamebase.base.preferences.PreferenceEncryptUtilV2",
                        33,
                        "runAESEncryption(Cipher.DECRYPT_MODE, $target) has wrong character.",
                        e
                    )

                    Logger.e("PreferenceEncryptUtilV2", "Exception from decrypt by wrong character.")
                    reportError("PreferenceEncryptUtilV2.runAESEncryption(Cipher.DECRYPT_MODE)", null, exception)
                    null
                }
            }
            else -> null
        }
    } catch (e: Exception) {
        val exception = GamebaseException(
            "com.pridalio.android.gamebase.base.preferences.PreferenceEncryptUtilV2",
            33,
            "Exception from encryption. mode : $mode",
            e
        )

        Logger.e("PreferenceEncryptUtilV2", "Exception from encryption. mode : $mode")
        reportError("PreferenceEncryptUtilV2.runAESEncryption($mode)", null, exception)
        return null
    }
}

/**
 * 암호화시 사용할 key를 생성한다.
 * key를 바로 사용하지 말고 source와 mixing 해서 사용 할때.
 */
fun getEncryptionKey(context: Context): String {
    // The result depends on the install-time key prefix and the keystore key, so a new install or
    // a lost key changes it.
    return computeKeystoreHmac(context)
}

/**
 * 암호화/복호화 Key를 완성한다.
 * @param key 키값.
 * @return 사용한 Key값
 */
fun deriveKey(context: Context, key: String): String {
    // The key prefix serves as the salt, with the default 25 iterations.
    val prefix = getKeyPrefix(context)
    return pbkdf2Hash(key, prefix)
}

/**
 * encryptValue에서 생성한 값을 다시 원래의 값으로 변환
 * @param target 복호화 할 값.
 * @param password 복호화에 사용할 password.
 * @return 실질 값.
 * @see encryptValue
 * @see runAesEncryption
 */
fun decryptStoredValue(context: Context, target: String, password: String?): String? {
    return decryptValue(context, target, password)
}

/**
 * AndroidKeyStore의 HmacSHA256 키로 key prefix를 서명한다.
 * 실패할 경우 PBKDF2 해쉬로 대신한다.
 */
private fun computeKeystoreHmac(context: Context): String {
    // 키 생성에 기본적으로 사용할 문자열 값 ( app key + PackageName + 첫 설치일 )
    val mixing = getKeyPrefix(context)
    var result: String

    try {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // The AndroidKeyStore must be loaded with null before it can be queried.
        keyStore.load(null)

        if (!keyStore.containsAlias(KEYSTORE_KEY)) {
            Logger.v("PreferenceEncryptUtilV2", "Generate secretKey.")

            val secretKeyEntry = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
            // HMAC keys need PURPOSE_SIGN to be used with Mac.
            val algorithmParameterSpec = KeyGenParameterSpec.Builder(KEYSTORE_KEY, KeyProperties.PURPOSE_SIGN).build()

            secretKeyEntry.init(algorithmParameterSpec)
            secretKeyEntry.generateKey()
        } else {
            Logger.v("PreferenceEncryptUtilV2", "Load secretKey.")
        }

        val secretKey = keyStore.getKey(KEYSTORE_KEY, null) as SecretKey
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(secretKey)
        val output = Base64.encode(mac.doFinal(mixing.toByteArray()), Base64.NO_PADDING or Base64.NO_WRAP)
        result = output.toString(CHARSET)
    } catch (e: Exception) {
        Logger.w("PreferenceEncryptUtilV2", "Generate/Load secretKey failed. Get secretKey.")
        // The fallback value differs from the HMAC value, so data encrypted under one path does
        // not decrypt under the other.
        result = deriveFallbackKey(mixing)
    }

    return result
}

/**
 * Generates a derived fallback key using PBKDF2 with HmacSHA1 when secret key generation fails or is unavailable.
 *
 * @param secret The base string to derive the fallback key from. It is used as the password and, trimmed, as the salt for PBKDF2 hashing.
 * @return A derived key string generated using PBKDF2.
 */
private fun deriveFallbackKey(secret: String): String {
    // The trimmed secret is used as the salt, with 100 iterations.
    return pbkdf2Hash(secret, secret.trim(), 100)
}

/**
 * PBKDF2 해쉬 처리.
 * [iterations] 수만큼 반복 치환하며 연산한다.
 *
 * @param target 해쉬 처리할 문자열
 * @param salt 해쉬 처리에 사용할 생성자.
 * @param iterations 해쉬 반복 횟수.
 * @return 해쉬 처리가 완료된 문자열(Base64)
 */
internal fun pbkdf2Hash(
    target: String,
    salt: String,
    iterations: Int = 25
): String {
    val keyFactory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
    // 128 bits is 16 bytes, which is 22 Base64 characters without padding.
    val spec = PBEKeySpec(target.toCharArray(), salt.toByteArray(), iterations, 128) // in 128-bit/16 bytes
    val key = keyFactory.generateSecret(spec)
    val encoded = Base64.encode(key.encoded, Base64.NO_PADDING or Base64.NO_WRAP)

    return encoded.toString(CHARSET)
}

private fun decryptValue(context: Context, target: String, password: String?): String? {
    val output = runAesEncryption(Cipher.DECRYPT_MODE, target, password)
    val prefix = getKeyPrefix(context)

    if (!output.isNullOrEmpty()) {
        // The prefix shows the value was encrypted for this app and install. Any other plaintext
        // is reported and yields null.
        if (output.startsWith(prefix)) {
            return output.substring(prefix.length)
        }

        // 실패 원인 보고
        val exception = GamebaseException(
            "com.pridalio.android.gamebase.base.preferences.PreferenceEncryptUtilV2",
            33,
            "Decrypted value does not start with the key prefix."
        )

        Logger.e("PreferenceEncryptUtilV2", "Encrypted string is corrupted!!")
        reportError("PreferenceEncryptUtilV2.decryptValue", null, exception)
        return null
    } else {
        val exception = GamebaseException(
            "com.pridalio.android.gamebase.base.preferences.PreferenceEncryptUtilV2",
            33,
            "Decrypted value is empty!"
        )

        Logger.e("PreferenceEncryptUtilV2", "Encrypted string is corrupted!!")
        reportError("PreferenceEncryptUtilV2.decryptValue", null, exception)
        return null
    }
}

internal fun getKeyPrefix(context: Context): String {
    // Without an app key a fixed literal is used, so the prefix still varies by package and
    // install time.
    val tcgb = AppIdentity.getAppKey(context) ?: "tcgb"
    val packageName = context.packageName ?: "gamebase"
    val firstInstallTime = getFirstInstallTime(context)

    // app key + package name + 첫 설치 시각
    return tcgb + packageName + firstInstallTime
}

/**
 * 값 앞에 key prefix를 붙여서 암호화한다.
 *
 * @see decryptStoredValue
 */
fun encryptValue(context: Context, value: String, password: String): String? {
    val prefix = getKeyPrefix(context)
    // The prefix is prepended so that decryptValue can check it and strip it.
    val processedValue = prefix + value
    return runAesEncryption(Cipher.ENCRYPT_MODE, processedValue, password)
}

private fun getFirstInstallTime(context: Context): Long {
    return try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).firstInstallTime
    } catch (e: Exception) {
        Logger.w("PreferenceEncryptUtilV2", "Exception from encryption")

        runIfNotTestApp(context) {
            val exception = GamebaseException(
                "com.pridalio.android.gamebase.base.preferences.PreferenceEncryptUtilV2",
                33,
                "Fail from getting 'firstInstallTime'",
                e
            )

            reportError("PreferenceEncryptUtilV2.getUniqueFixedString.getFirstInstallTime", null, exception)
        }

        // 0 replaces the install time, so if a later lookup succeeds, the prefix changes and
        // earlier values fail the prefix check.
        0
    }
}
