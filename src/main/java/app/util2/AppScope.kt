package app.util2

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppScope {
    companion object {

        /**
         * 코루틴 스코프에서 CompletableJob을 new로 생성하면, 매 번 달라지기 때문에 하나의 글로벌 변수에서 사용하도록 함.
         */
        private var globalJob = Job()

        /**
         * 전체 async에 대해 취소 기능을 제공하기 위함. 이 함수를 통해서만 코루틴을 시작할 수 있도록 함.
         */
        @JvmStatic
        fun launchNamed(
            name: String?,
            dispatcher: CoroutineDispatcher = Dispatchers.Default,
            block: suspend CoroutineScope.() -> Unit
        ): Job {
            val context = when {
                // A null or empty name adds no CoroutineName.
                name.isNullOrEmpty() -> EmptyCoroutineContext
                else -> CoroutineName(name)
            }

            // Every scope shares globalJob as parent, so reset() cancels all coroutines started
            // through these functions at once.
            return CoroutineScope(dispatcher + globalJob).launch(
                context = context,
                block = block,
            )
        }

        @JvmStatic
        fun launchOn(dispatcher: CoroutineDispatcher, block: suspend CoroutineScope.() -> Unit): Job {
            return launchNamed(null, dispatcher, block)
        }

        @JvmStatic
        fun launchDefault(block: suspend CoroutineScope.() -> Unit): Job {
            return launchNamed(null, block = block)
        }

        /**
         * job 을 완전히 취소하고 재생성하는 함수
         */
        @JvmStatic
        fun reset() {
            globalJob.cancel()
            // A cancelled Job cancels any new child immediately, so a fresh Job is needed for
            // later launches to run.
            globalJob = Job()
        }

    }
}
