package com.pridalio.android.gamebase.alrizo.data

import com.pridalio.android.gamebase.base.JsonUtil
import org.json.JSONException
import org.json.JSONObject
import validation.ArgumentChecks
import v3.b_2
import v3.c_2
import java.util.UUID

/**
 * 하나의 로그 단위
 */
class LogEntry {

    /**
     * The typed getters below cast values read under these exact keys, so the key names must stay
     * in step with both constructors.
     */
    private val mData: MutableMap<String, Any?> = hashMapOf()

    /**
     * 사용자가 설정한 부가 정보
     */
    private var mUserField: MutableMap<String, Any>? = null

    /**
     * LogEntry builder 입니다.
     */
    class Builder {
        /**
         * 이 로그와 연결된 transaction id.
         */
        var mTransactionId: String? = UUID.randomUUID().toString()

        /**
         * 생성할 로그의 로그 타입입니다
         */
        var mLogType: String? = "NORMAL"

        /**
         * 생성할 로그의 로그 레벨입니다.
         */
        var mLogLevel: LogLevel? = c_2.NONE.toGbLogLevel()


        var mLogMessage: String? = ""

        /**
         * 사용자가 설정한 부가 정보
         */
        var mUserField: MutableMap<String, Any>? = null

        /**
         * Null or empty input is ignored and the random UUID default is kept.
         */
        fun setTransactionId(transactionId: String?): Builder {
            if (!transactionId.isNullOrEmpty()) {
                mTransactionId = transactionId
            }

            return this
        }

        /**
         * 로그 타입을 설정합니다.
         */
        fun setLogType(type: String?): Builder {
            if(!type.isNullOrEmpty()) {
                mLogType = type
            }

            return this
        }

        /**
         * 로그 레벨을 설정합니다.
         */
        fun setLogLevel(level: LogLevel?): Builder {
            if(level != null) {
                mLogLevel = level
            }

            return this
        }

        /**
         * 로그 메시지를 설정합니다.
         */
        fun setLogMessage(message: String?): Builder {
            // Unlike setLogType, an empty message is accepted; only null is ignored.
            if(message != null) {
                mLogMessage =  message
            }

            return this
        }

        /**
         * 기록할 사용자 정의 데이터를 설정합니다.
         */
        fun setUserField(key: String?, value: Any?): Builder {
            // A null key or value is silently dropped; a repeated key overwrites the earlier
            // value.
            if(key != null && value != null) {
                if (mUserField == null) {
                    mUserField = hashMapOf()
                }

                mUserField!![key] = value
            }

            return this
        }

        /**
         * 기록할 사용자 정의 데이터의 집합을 설정합니다.
         */
        fun setUserFields(userFields: Map<String, Any>?): Builder {
            if(userFields != null && userFields.isNotEmpty()) {
                if (mUserField == null) {
                    mUserField = hashMapOf()
                }

                mUserField!!.putAll(userFields)
            }

            return this
        }

        /**
         * [LogEntry] 객체를 생성합니다.
         */
        fun build(): LogEntry {
            // The setters never store null or empty, so these checks only fail when the public
            // fields were assigned directly.
            ArgumentChecks.checkNotEmpty(mLogType, "Log type cannot be null or empty.")
            ArgumentChecks.checkNotNull(mLogLevel, "Log level cannot be null.")
            ArgumentChecks.checkNotNull(mLogMessage, "Log message cannot be null.")
            ArgumentChecks.checkNotEmpty(mTransactionId, "Log transaction id cannot be null or empty.")

            return LogEntry(this)
        }
    }

    /**
     * The builder's user field map is shared, not copied, so later setUserField calls on the same
     * builder also change this entry.
     */
    private constructor(builder: Builder) {
        mData["logType"] = builder.mLogType
        mData["logLevel"] = builder.mLogLevel
        mData["body"] = builder.mLogMessage
        // The time is taken when the entry is built, not when the builder was created.
        mData["createTime"] = System.currentTimeMillis()
        mData["transactionID"] = builder.mTransactionId
        mUserField = builder.mUserField
    }

    /**
     * This path skips the build() checks and stores the record's values as they are.
     */
    internal constructor(logRecord: b_2) {
        // 로그 레코드의 정보를 매핑합니다.
        mData["logType"] = logRecord.logType
        mData["logLevel"] = logRecord.logLevel.toGbLogLevel()
        mData["body"] = logRecord.message
        mData["createTime"] = System.currentTimeMillis()
        mData["transactionID"] = logRecord.transactionId

        // 사용자 부가 정보
        mUserField = logRecord.userFields
    }

    /**
     * key에 해당하는 data를 반환합니다.
     */
    internal fun getData(key: String): Any? {
        return mData[key]
    }

    /**
     * 전체 data
     */
    internal fun getAllData(): Map<String, Any?> {
        // Returns the backing map itself, not a copy.
        return mData
    }

    /**
     * 로그가 생성된 시간입니다.
     * 생성자에서 자동으로 설정됩니다.
     *
     * @return 로그가 생성된 시간
     */
    val createTime: Long
        get() = mData["createTime"] as Long

    /**
     * 이 로그와 연결된 레벨입니다.
     *
     * @return 로그와 관련된 수준
     */
    val logLevel: LogLevel
        get() = mData["logLevel"] as LogLevel

    /**
     * 이 로그와 연계된 로그 메시지입니다.
     *
     * @return 로그에 연결된 메시지
     */
    val logMessage: String
        get() = mData["body"] as String

    /**
     * 이 로그와 연결된 로그 유형입니다.
     *
     * @return 로그 종류
     */
    val logType: String
        get() = mData["logType"] as String

    /**
     * 이 로그와 연결된 transaction id입니다.
     *
     * @return transaction id
     */
    val transactionId: String
        get() = mData["transactionID"] as String

    /**
     * 로거에 설정된 사용자 부가 정보를 가져옵니다.
     */
    fun getUserField(key: String?): Any? {
        // Null when no user fields were ever set or when the key is null.
        return mUserField?.let { fields ->
            key?.run {
                fields[this]
            }
        }
    }

    fun getUserFields(): Map<String, Any>? {
        return mUserField
    }

    /**
     * 사용자 부가 정보를 설정합니다.
     */
    fun setUserField(key: String?, value: Any?) {
        if (key == null || value == null) {
            return
        }

        if (mUserField == null) {
            mUserField = hashMapOf()
        }

        mUserField!![key] = value
    }

    /**
     * 사용자 부가 정보의 집합을 설정합니다.
     */
    fun setUserFields(userFields: Map<String, Any>?) {
        if (userFields.isNullOrEmpty()) {
            return
        }

        if (mUserField == null) {
            mUserField = hashMapOf()
        }

        mUserField!!.putAll(userFields)
    }

    /**
     * 로그 내용을 [JSONObject] 형태의 문자열로 출력합니다.
     * @return 로그 내용
     */
    override fun toString(): String {
        return try {
            val userFieldJson = mUserField?.let { JsonUtil.toJSONObject(it) as JSONObject }

            // Replaces the LogLevel object with its name string. putOpt leaves out userFields when
            // it is null, and the output is indented by two spaces.
            JSONObject(mData)
                .putOpt("logLevel", logLevel.name)
                .putOpt("userFields", userFieldJson)
                .toString(2)
        } catch (e: JSONException) {
            // Falls back to the default class-name-and-hash text instead of throwing.
            e.printStackTrace()
            super.toString()
        }
    }

    companion object {
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
