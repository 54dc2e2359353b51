/*
 * Does nothing; calling it returns immediately with no side effects.
 */
package app.galnetor

suspend fun idleAccountAction() { }
