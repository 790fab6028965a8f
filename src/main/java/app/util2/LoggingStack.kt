package app.util2

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Stack

/**
 * 스택 역할을 수행하면서, push, peek, pop 의 수행 내역 ( + 현재 접근한 아이템 ) 을 큐에 저장함.
 */
class LoggingStack<E>(private val logQueue: BoundedQueue<String>) {

    private val stack = Stack<E>()

    private fun currentTimestamp(): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date())
    }

    fun clearLog() {
        logQueue.clear()
    }

    /**
     * E item 를 스택에 push 하는 함수.
     */
    fun push(item: E) {
        stack.push(item)
        // Only as many entries as logQueue's bound allows are kept; older ones are dropped.
        logQueue.enqueue("${currentTimestamp()} : push : $item")
    }

    fun dumpLog(): String {
        return logQueue.toString()
    }

    fun isEmpty() : Boolean {
        return stack.isEmpty()
    }

    fun peek(): E {
        // Peeking an empty stack throws EmptyStackException as well.
        val item = stack.peek()
        logQueue.enqueue("${currentTimestamp()} : peek : $item")
        return item
    }

    /**
     * 현재 스택의 top 에 있는 item 을 pop 하는 함수.
     */
    fun pop(): E? {
        // On an empty stack Stack.pop throws EmptyStackException before anything is logged.
        val item = stack.pop()
        logQueue.enqueue("${currentTimestamp()} : pop : $item")
        return item
    }
}
