/*
 * Declares an empty package-private class with no members.
 */
package jp.quadevex.jirc.net;

class CommandMap$1 {}
