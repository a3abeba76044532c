package com.ixsadex.apollojj.pipeline.index.stages.parse;

import com.univocity.parsers.csv.CsvFormat;
import com.univocity.parsers.csv.CsvParserSettings;

/**
 * workaround to change the format to CsvTsvFormat(a format that allows the tsv escapeChar to be configured differently than the quote character)
 */
public class CsvTsvParserSettings extends CsvParserSettings {
    /**
     * Makes getFormat return a CsvTsvFormat. The cast in getCsvTsvFormat relies on this.
     */
    @Override
    protected CsvFormat createDefaultFormat() {
        return new CsvTsvFormat();
    }

    public CsvTsvFormat getCsvTsvFormat() {
        return (CsvTsvFormat) getFormat();
    }
}
