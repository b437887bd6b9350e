/*
 * Declares an empty package-private class with no fields or methods.
 */
package jp.quadevex.jirc;

class Window$1 {}
