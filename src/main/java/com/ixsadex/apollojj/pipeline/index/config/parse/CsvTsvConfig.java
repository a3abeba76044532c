package com.ixsadex.apollojj.pipeline.index.config.parse;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class CsvTsvConfig {

    public static final String CSV_DELIMITER = "csvDelimiter";
    public static final String CSV_QUOTE = "csvQuote";
    public static final String CSV_QUOTE_ESCAPE = "csvQuoteEscape";
    public static final String TSV_ESCAPE_CHAR = "tsvEscapeChar";
    public static final String LINE_SEPARATOR = "lineSeparator";
    public static final String COMMENT = "comment";
    public static final String NULL_VALUE = "nullValue";
    public static final String EMPTY_VALUE = "emptyValue";
    public static final String SKIP_EMPTY_LINES = "skipEmptyLines";
    public static final String HEADERS = "headers";
    public static final String HEADERS_HANDLING = "eadersHandling";
    public static final String IGNORE_LEADING_WHITESPACE = "leadingWhitespace";
    public static final String IGNORE_TRAILING_WHITESPACE = "trailingWhitespace";

    public enum HeadersHandling {
        DYNAMIC,
        IGNORE,
        PARSE
    }

    private char csvDelimiter;
    private char csvQuote;
    private char csvQuoteEscape;
    private final char tsvDelimiter = '\u0009';
    private char tsvEscapeChar;

    private String lineSpeparator;
    private char comment;
    private String nullValue;
    private String emptyValue;
    private boolean skipEmptyLines;
    private String[] headers;
    private HeadersHandling headersHandling;
    private boolean ignoreLeadingWhitespaces;
    private boolean ignoreTrailingWhitespaces;

    @JsonCreator
    public CsvTsvConfig(@JsonProperty(CsvTsvConfig.CSV_DELIMITER) char csvDelimiter,
                        @JsonProperty(CsvTsvConfig.CSV_QUOTE) char csvQuote,
                        @JsonProperty(CsvTsvConfig.CSV_QUOTE_ESCAPE) char csvQuoteEscape,
                        @JsonProperty(CsvTsvConfig.TSV_ESCAPE_CHAR) char tsvEscapeChar,
                        @JsonProperty(CsvTsvConfig.LINE_SEPARATOR) String lineSeparator,
                        @JsonProperty(CsvTsvConfig.COMMENT) char comment,
                        @JsonProperty(CsvTsvConfig.NULL_VALUE) String nullValue,
                        @JsonProperty(CsvTsvConfig.EMPTY_VALUE) String emptyValue,
                        @JsonProperty(CsvTsvConfig.HEADERS) String[] headers,
                        @JsonProperty(CsvTsvConfig.HEADERS_HANDLING) HeadersHandling headersHandling,
                        @JsonProperty(CsvTsvConfig.IGNORE_LEADING_WHITESPACE) boolean ignoreLeadingWhitespaces,
                        @JsonProperty(CsvTsvConfig.IGNORE_TRAILING_WHITESPACE) boolean ignoreTrailingWhitespaces,
                        @JsonProperty(CsvTsvConfig.SKIP_EMPTY_LINES)boolean skipEmptyLines
    ) {
        this.csvDelimiter = csvDelimiter;
        this.csvQuote = csvQuote;
        this.csvQuoteEscape = csvQuoteEscape;
        this.tsvEscapeChar = tsvEscapeChar;

        this.lineSpeparator = lineSeparator;
        this.comment = comment;
        this.nullValue = nullValue;
        this.emptyValue = emptyValue;
        this.headers = headers;
        this.headersHandling = headersHandling;
        this.ignoreLeadingWhitespaces = ignoreLeadingWhitespaces;
        this.ignoreTrailingWhitespaces = ignoreTrailingWhitespaces;
        this.skipEmptyLines = skipEmptyLines;
    }

    public CsvTsvConfig(char csvDelimiter,
                        char csvQuote,
                        char csvQuoteEscape,
                        String lineSeparator,
                        char comment,
                        String nullValue,
                        String emptyValue,
                        String[] headers,
                        HeadersHandling headersHandling,
                        boolean ignoreLeadingWhitespaces,
                        boolean ignoreTrailingWhitespaces,
                        boolean skipEmptyLines
    ) {
        this.csvDelimiter = csvDelimiter;
        this.csvQuote = csvQuote;
        this.csvQuoteEscape = csvQuoteEscape;

        this.lineSpeparator = lineSeparator;
        this.comment = comment;
        this.nullValue = nullValue;
        this.emptyValue = emptyValue;
        this.headers = headers;
        this.headersHandling = headersHandling;
        this.ignoreLeadingWhitespaces = ignoreLeadingWhitespaces;
        this.ignoreTrailingWhitespaces = ignoreTrailingWhitespaces;
        this.skipEmptyLines = skipEmptyLines;
    }

    public CsvTsvConfig(char tsvEscapeChar,
                        String lineSeparator,
                        char comment,
                        String nullValue,
                        String emptyValue,
                        String[] headers,
                        HeadersHandling headersHandling,
                        boolean ignoreLeadingWhitespaces,
                        boolean ignoreTrailingWhitespaces,
                        boolean skipEmptyLines
    ) {

        this.tsvEscapeChar = tsvEscapeChar;

        this.lineSpeparator = lineSeparator;
        this.comment = comment;
        this.nullValue = nullValue;
        this.emptyValue = emptyValue;
        this.headers = headers;
        this.headersHandling = headersHandling;
        this.ignoreLeadingWhitespaces = ignoreLeadingWhitespaces;
        this.ignoreTrailingWhitespaces = ignoreTrailingWhitespaces;
        this.skipEmptyLines = skipEmptyLines;
    }

    public static CsvTsvConfig getDefaultCsvConfig() {
        return new CsvTsvConfig(
                ',',
                '"',
                '"',
                System.getProperty("line.separator"),
                '#',
                "<NULL>",
                "<EMPTY>",
                null,
                CsvTsvConfig.HeadersHandling.PARSE,
                false,
                false,
                true
                );
    }

    public static CsvTsvConfig getDefaultTsvConfig() {
        return new CsvTsvConfig(
                '\\',
                System.getProperty("line.separator"),
                '#',
                "<NULL>",
                "<EMPTY>",
                null,
                CsvTsvConfig.HeadersHandling.PARSE,
                false,
                false,
                true
        );
    }

    public String getLineSpeparator() {
        return lineSpeparator;
    }

    public void setLineSpeparator(String lineSpeparator) {
        this.lineSpeparator = lineSpeparator;
    }

    public char getComment() {
        return comment;
    }

    public void setComment(char comment) {
        this.comment = comment;
    }

    public String getNullValue() {
        return nullValue;
    }

    public void setNullValue(String nullValue) {
        this.nullValue = nullValue;
    }

    public String getEmptyValue() {
        return emptyValue;
    }

    public void setEmptyValue(String emptyValue) {
        this.emptyValue = emptyValue;
    }

    public String[] getHeaders() {
        return headers;
    }

    public void setHeaders(String[] headers) {
        this.headers = headers;
    }

    public HeadersHandling getHeadersHandling() {
        return headersHandling;
    }

    public void setHeadersHandling(HeadersHandling headersHandling) {
        this.headersHandling = headersHandling;
    }

    public boolean isIgnoreLeadingWhitespaces() {
        return ignoreLeadingWhitespaces;
    }

    public void setIgnoreLeadingWhitespaces(boolean ignoreLeadingWhitespaces) {
        this.ignoreLeadingWhitespaces = ignoreLeadingWhitespaces;
    }

    public boolean isIgnoreTrailingWhitespaces() {
        return ignoreTrailingWhitespaces;
    }

    public void setIgnoreTrailingWhitespaces(boolean ignoreTrailingWhitespaces) {
        this.ignoreTrailingWhitespaces = ignoreTrailingWhitespaces;
    }

    public boolean isSkipEmptyLines() {
        return skipEmptyLines;
    }

    public void setSkipEmptyLines(boolean skipEmptyLines) {
        this.skipEmptyLines = skipEmptyLines;
    }

    public char getCsvDelimiter() {
        return csvDelimiter;
    }

    public void setCsvDelimiter(char csvDelimiter) {
        this.csvDelimiter = csvDelimiter;
    }

    public char getCsvQuote() {
        return csvQuote;
    }

    public void setCsvQuote(char csvQuote) {
        this.csvQuote = csvQuote;
    }

    public char getCsvQuoteEscape() {
        return csvQuoteEscape;
    }

    public void setCsvQuoteEscape(char csvQuoteEscape) {
        this.csvQuoteEscape = csvQuoteEscape;
    }

    public char getTsvEscapeChar() {
        return tsvEscapeChar;
    }

    public void setTsvEscapeChar(char tsvEscapeChar) {
        this.tsvEscapeChar = tsvEscapeChar;
    }

    public char getTsvDelimiter() {
        return tsvDelimiter;
    }
}
