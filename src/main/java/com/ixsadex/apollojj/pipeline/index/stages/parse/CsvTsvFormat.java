package com.ixsadex.apollojj.pipeline.index.stages.parse;

import com.univocity.parsers.csv.CsvFormat;

/**
 * Univocity csv Format which allows the tsv escapeChar to be configured differently than the quote character.
 */
public class CsvTsvFormat extends CsvFormat {
    /**
     * Defaults to backslash and is kept separate from the inherited quote escape, so TSV escaping
     * can differ from the quote character.
     */
    private char escapeChar = '\\';

    /**
     * Sets the character used as an escape sequence.
     * <p/>
     * The default escape character for this format is '\'.
     *
     * @param escapeChar the escape character
     */
    public void setEscapeChar(char escapeChar) {
        this.escapeChar = escapeChar;
    }

    /**
     * Returns the character used as an escape sequence
     *
     * @return the escape character
     */
    public char getEscapeChar() {
        return escapeChar;
    }

    /**
     * Returns whether or not a character is the escape character.
     *
     * @param ch the value to check
     * @return true if the character is the escape character, false otherwise.
     */
    public boolean isEscapeChar(char ch) {
        return this.escapeChar == ch;
    }
}
