package keyboard

// Handed in by whoever sends a key event; told whether the Dart side handled it.
interface KeyEventResponder {
    fun onHandled(handled: Boolean)
}
