package app.util2

import java.util.LinkedList
import java.util.Queue

/**
 * 최대 저장 가능한 개수가 제한된 queue를 구현
 * ( 최대 저장수가 넘으면 자동으로 가장 오래된 순으로 삭제함 )
 */
class BoundedQueue<E>(private val maxSize: Int) {

    private val queue: Queue<E>

    fun clear() {
        queue.clear()
    }

    fun enqueue(e: E) {
        // When full, the oldest entry goes first; e.g. maxSize 3 holding a, b, c becomes b, c, d
        // after d.
        if (queue.size >= maxSize) {
            queue.poll()
        }

        queue.offer(e)
    }

    fun size(): Int {
        return queue.size
    }

    fun peek(): E {
        return queue.peek()
    }

    fun dequeue(): E {
        return queue.poll()
    }

    override fun toString(): String {
        return queue.toString()
    }

    init {
        // Any maxSize of 1 or more is accepted.
        if (maxSize <= 0) {
            throw java.lang.IllegalArgumentException("maxSize should be bigger than 1")
        }
        queue = LinkedList()
    }
}
