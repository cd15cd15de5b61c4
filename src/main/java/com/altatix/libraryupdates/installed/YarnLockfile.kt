/*
 * Turns yarn.lock text into nested maps in two passes: tokenize scans characters into a flat token
 * list closed by EOF, then Parser walks that list with one shared position cursor. Indentation
 * becomes INDENT tokens whose value is half the run of leading spaces, and each parseBlock call
 * handles one depth, recursing one level deeper for each nested block and returning when a line
 * does not match its depth. A ParseException raised in either pass is caught by parse and turned
 * into null.
 */
package com.altatix.libraryupdates.installed

import com.altatix.client.Json
import java.math.BigInteger

/**
 * Parser for the classic `yarn.lock` format: a tokenizer plus a recursive
 * descent parser that returns the nested mapping, or null for malformed input.
 */
object YarnLockfile {
    private enum class Kind {
        NEWLINE,
        INDENT,
        COMMENT,
        STRING,
        NUMBER,
        BOOLEAN,
        COLON,
        COMMA,
        INVALID,
        EOF,
    }

    /**
     * The value holds a String for STRING and COMMENT, a Long for NUMBER, a Boolean for BOOLEAN
     * and an Int depth for INDENT; other kinds leave it null.
     */
    private class Token(val kind: Kind, val value: Any? = null)

    // Thrown on malformed input and caught in parse; suppression and stack
    // traces are disabled since it only serves as control flow.
    private class ParseException : RuntimeException(null, null, false, false)

    /**
     * These characters end an unquoted word, so "version:" yields STRING "version" and then COLON.
     */
    private val DELIMITERS: Set<Char> = setOf(':', ' ', '\n', '\r', ',')

    fun parse(input: String): Map<String, Any>? {
        return try {
            Parser(tokenize(input)).parseBlock(0)
        } catch (e: ParseException) {
            null
        }
    }

    private fun tokenize(input: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var cursor = 0
        // Only a step that consumed "\n" or "\r\n" sets this; spaces after a lone '\r' are skipped
        // like mid-line spaces.
        var lastTokenEndedWithNewline = false
        while (cursor < input.length) {
            val ch = input[cursor]
            var consumed = 0
            when {
                ch == '\n' || ch == '\r' -> {
                    // "\r\n" is consumed as a single NEWLINE token.
                    consumed = if (ch == '\r' && input.getOrNull(cursor + 1) == '\n') 2 else 1
                    tokens.add(Token(Kind.NEWLINE))
                }
                ch == '#' -> {
                    // The newline itself is not consumed, so it still becomes its own NEWLINE
                    // token after the COMMENT.
                    val end = input.indexOf('\n', cursor + 1)
                    val commentEnd = if (end < 0) input.length else end
                    tokens.add(Token(Kind.COMMENT, input.substring(cursor + 1, commentEnd)))
                    consumed = commentEnd - cursor
                }
                ch == ' ' -> {
                    // Leading spaces become an INDENT of half their count: four spaces give
                    // INDENT(2), and three spaces fail the whole parse.
                    if (lastTokenEndedWithNewline) {
                        var spaces = 1
                        while (input.getOrNull(cursor + spaces) == ' ') spaces += 1
                        if (spaces % 2 != 0) throw ParseException()
                        tokens.add(Token(Kind.INDENT, spaces / 2))
                        consumed = spaces
                    } else {
                        consumed = 1
                    }
                }
                ch == '"' -> {
                    var end = cursor + 1
                    while (end < input.length) {
                        // A quote ends the string unless a single backslash precedes it, so in
                        // "a\"b" the middle quote is skipped, while a quote after two backslashes
                        // closes the string.
                        if (input[end] == '"' && !(input[end - 1] == '\\' && input.getOrNull(end - 2) != '\\')) break
                        end += 1
                    }
                    // With no closing quote, end equals the input length and the rest of the input
                    // is read; the JSON read then fails and the token is INVALID.
                    val endInclusive = minOf(end + 1, input.length)
                    val raw = input.substring(cursor, endInclusive)
                    val token = runCatching { Json.mapper.readValue(raw, String::class.java) }
                        .map { Token(Kind.STRING, it) }
                        .getOrElse { Token(Kind.INVALID) }
                    tokens.add(token)
                    consumed = endInclusive - cursor
                }
                isDigit(ch) -> {
                    var end = cursor
                    while (end < input.length && isDigit(input[end])) end += 1
                    val literal = input.substring(cursor, end)
                    // BigInteger accepts digits of any length, and toLong keeps only the low 64
                    // bits of the result.
                    tokens.add(Token(Kind.NUMBER, BigInteger(literal).toLong()))
                    consumed = end - cursor
                }
                // These are prefix matches checked before the word rule, so "trueish" yields
                // BOOLEAN true and then STRING "ish".
                input.startsWith("true", cursor) -> {
                    tokens.add(Token(Kind.BOOLEAN, true))
                    consumed = 4
                }
                input.startsWith("false", cursor) -> {
                    tokens.add(Token(Kind.BOOLEAN, false))
                    consumed = 5
                }
                ch == ':' -> {
                    tokens.add(Token(Kind.COLON))
                    consumed = 1
                }
                ch == ',' -> {
                    tokens.add(Token(Kind.COMMA))
                    consumed = 1
                }
                // Digits start a NUMBER instead, so an unquoted 1.2.3 becomes NUMBER 1 followed by
                // the word ".2.3".
                ch in 'a'..'z' || ch in 'A'..'Z' || ch == '/' || ch == '.' || ch == '-' -> {
                    var end = cursor
                    while (end < input.length && input[end] !in DELIMITERS) end += 1
                    tokens.add(Token(Kind.STRING, input.substring(cursor, end)))
                    consumed = end - cursor
                }
                else -> {
                    // consumed stays 0 here, so the check below adds a second INVALID and advances
                    // one character.
                    tokens.add(Token(Kind.INVALID))
                }
            }
            // Defensive: a tokenizer step that never advances would loop
            // forever on hostile input; force progress as a fallback.
            if (consumed == 0) {
                tokens.add(Token(Kind.INVALID))
                consumed = 1
            }
            // This is recomputed from the character at the start of each step, so it describes
            // only the token just produced.
            lastTokenEndedWithNewline = ch == '\n' || (ch == '\r' && input.getOrNull(cursor + 1) == '\n')
            cursor += consumed
        }
        tokens.add(Token(Kind.EOF))
        return tokens
    }

    private fun isDigit(c: Char): Boolean = c in '0'..'9'

    private class Parser(private val tokens: List<Token>) {
        private var position: Int = 0

        private fun peek(): Token = tokens[position]
        private fun advance(): Token {
            // The cursor never moves past the final EOF, so repeated calls keep returning EOF.
            if (position < tokens.size - 1) position += 1
            return peek()
        }

        fun parseBlock(indent: Int): Map<String, Any> {
            val result = linkedMapOf<String, Any>()
            while (true) {
                val token = peek()
                when (token.kind) {
                    // A matching INDENT is skipped; any other depth hands control back to the
                    // caller without consuming the token.
                    Kind.INDENT -> if (token.value == indent) {
                        advance()
                    } else {
                        return result
                    }
                    Kind.NEWLINE -> {
                        val next = advance()
                        // Top-level: blank lines are insignificant.
                        if (indent == 0) continue
                        // Inside a nested block, a new line continues only when it is indented
                        // exactly to this depth. For example, at depth 1, "\n  version" continues,
                        // while "\n\n" or a shallower line returns and leaves the token for the
                        // caller.
                        if (next.kind == Kind.INDENT && next.value == indent) {
                            advance()
                            continue
                        }
                        return result
                    }
                    Kind.COMMENT -> advance()
                    Kind.EOF -> return result
                    Kind.STRING -> {
                        val first = token.value as String
                        if (first.isEmpty()) throw ParseException()
                        // Comma-separated keys such as "a@^1", "a@^2": all receive the same value
                        // object.
                        val keys = mutableListOf(first)
                        advance()
                        while (peek().kind == Kind.COMMA) {
                            val keyToken = advance()
                            if (keyToken.kind != Kind.STRING) throw ParseException()
                            keys.add(keyToken.value as String)
                            advance()
                        }
                        // Before a scalar, the colon is optional, so both version "1.0" and
                        // version: "1.0" are accepted; a nested block requires it.
                        val hasValueSeparator = peek().kind == Kind.COLON
                        if (hasValueSeparator) advance()
                        val value = peek()
                        when (value.kind) {
                            Kind.STRING, Kind.NUMBER, Kind.BOOLEAN -> {
                                for (k in keys) result[k] = value.value!!
                                advance()
                            }
                            else -> {
                                if (!hasValueSeparator) throw ParseException()
                                // The child starts at the NEWLINE after the colon and reads lines
                                // indented one level deeper.
                                val nested = parseBlock(indent + 1)
                                for (k in keys) result[k] = nested
                                // Back in a nested block, the loop continues only if the next
                                // token is an INDENT, whose depth is checked at the top of the
                                // loop; the top level keeps reading regardless.
                                if (indent > 0) {
                                    val nextKind = peek().kind
                                    if (nextKind != Kind.INDENT) return result
                                }
                            }
                        }
                    }
                    else -> throw ParseException()
                }
            }
        }
    }
}
