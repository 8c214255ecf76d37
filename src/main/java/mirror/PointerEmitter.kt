package mirror

/** Receives a touch: type 0 down, 1 move, 2 up or cancel, at raw screen x and y. */
typealias PointerEmitter = (type: Int, x: Int, y: Int) -> Unit
