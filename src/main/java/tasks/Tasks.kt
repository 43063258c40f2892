package tasks

// A finished task, handed in by whoever completes it.
interface TaskHandle {
    fun isSuccessful(): Boolean

    fun getResult(): Any?

    fun getException(): Exception?
}

interface TaskCompleteListener {
    fun onComplete(task: TaskHandle)
}
