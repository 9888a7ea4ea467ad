/**
 * Marks the parts that live as long as the MIDlet: the canvas with its game loop and the game
 * state with its record stores.
 */
interface Lifecycle {
}
