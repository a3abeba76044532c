/*
 * Splits a CSV or TSV stream into one embedded Tika document per data row. parse reads a
 * CsvTsvConfig from the ParseContext, or falls back to the default CSV config, and builds a
 * univocity parser for the stream's content type with initializeParser. It then reads rows in
 * order, treats the first row according to HeadersHandling, and passes each non-blank data row to
 * parseEntry. parseEntry copies the parent metadata, attaches the row values and headers, and
 * hands the result to the embedded document extractor.
 */
package com.ixsadex.apollojj.pipeline.index.stages.parse;

import com.ixsadex.apollojj.pipeline.index.config.parse.CsvTsvConfig;
import com.ixsadex.apollojj.pipeline.index.config.parse.CsvTsvConfig.HeadersHandling;
import com.univocity.parsers.csv.CsvParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Property;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class CsvParserWrapper extends AbstractParser {

    /** Serial version UID */
    private static final long serialVersionUID = -6265588276328260171L;

    private static final transient Logger LOG = LoggerFactory.getLogger(CsvParserWrapper.class);

    /**
     * These are the only types advertised, but initializeParser compares the content type by exact
     * string equality, so a value with parameters matches neither branch and keeps the format's
     * default delimiter and quote.
     */
    private static final Set<MediaType> SUPPORTED_TYPES =
            new HashSet<>(Arrays.asList(MediaType.text("csv"), MediaType.text("tab-separated-values")));

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    /**
     * Settings shared by both formats are applied first; a null type is treated as "text/csv".
     */
    private CsvParser initializeParser(CsvTsvConfig pipelineConfig, String type) {
        CsvTsvParserSettings settings = new CsvTsvParserSettings();
        settings.getFormat().setLineSeparator(pipelineConfig.getLineSpeparator());
        settings.getFormat().setComment(pipelineConfig.getComment());
        settings.setNullValue(pipelineConfig.getNullValue());
        settings.setEmptyValue(pipelineConfig.getEmptyValue());
        settings.setSkipEmptyLines(pipelineConfig.isSkipEmptyLines());
        settings.setIgnoreLeadingWhitespaces(pipelineConfig.isIgnoreLeadingWhitespaces());
        settings.setIgnoreTrailingWhitespaces(pipelineConfig.isIgnoreTrailingWhitespaces());
        if (type == null) {
            type = MediaType.text("csv").toString();
            LOG.info("No Content-Type, setting default \"text/csv\"");
        }
        if (type.equals(MediaType.text("csv").toString())) {
            settings.getFormat().setDelimiter(pipelineConfig.getCsvDelimiter());
            settings.getFormat().setQuote(pipelineConfig.getCsvQuote());
            settings.getFormat().setQuoteEscape(pipelineConfig.getCsvQuoteEscape());
        } else if (type.equals(MediaType.text("tab-separated-values").toString())) {
            // The TSV escape character is set on CsvTsvFormat, which stores it separately from the
            // CSV quote escape.
            settings.getCsvTsvFormat().setDelimiter(pipelineConfig.getTsvDelimiter());
            settings.getCsvTsvFormat().setEscapeChar(pipelineConfig.getTsvEscapeChar());
        }

        return new CsvParser(settings);
    }

    @Override
    public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException {
        // A context without a CsvTsvConfig is parsed with the default CSV config.
        CsvTsvConfig pipelineConfig = context.get(CsvTsvConfig.class, CsvTsvConfig.getDefaultCsvConfig());
        CsvParser parser = initializeParser(pipelineConfig, metadata.get(Metadata.CONTENT_TYPE));
        String[] headers = pipelineConfig.getHeaders();
        HeadersHandling headersHandling = pipelineConfig.getHeadersHandling();

        // get the delegate that will really do stuff with the embedded metadata/content
        // (use user-defined one or create one)
        EmbeddedDocumentExtractor extractor =
                context.get(EmbeddedDocumentExtractor.class, new ParsingEmbeddedDocumentExtractor(context));

        // No charset is given, so bytes are decoded with the platform default charset.
        Reader reader = new InputStreamReader(stream);

        parser.beginParsing(reader);

        String row[];
        int rowCounter = 0;
        int docCounter = 0;
        // For the first row, PARSE replaces the configured headers with that row and skips it.
        // DYNAMIC keeps the configured headers and emits the row as data. Any other value skips
        // the row. For example, with PARSE the rows "a,b", blank and "1,2" give headers [a,b],
        // skip the blank line, and emit "1,2" as entry 0.
        while ((row = parser.parseNext()) != null) {
            if (rowCounter == 0) {
                if (headersHandling.equals(HeadersHandling.PARSE)) {
                    headers = Arrays.copyOf(row, row.length);
                }
                if (!headersHandling.equals(HeadersHandling.DYNAMIC)) {
                    // skip the headers row unless headers are dynamic
                    rowCounter++;
                    continue;
                }
            }
            // ignore empty lines
            if (row.length == 1 && row[0].trim().length() == 0) {
                continue;
            }
            // now process the entry invoking the delegate/handler on this thing
            parseEntry(docCounter, extractor, handler, metadata, row, headers);
            rowCounter++;
            docCounter++;
        }

        // Ends parsing and releases the reader after the last row.
        parser.stopParsing();
    }


    /**
     * Used both as the property that holds a row's values and as the content type given to each
     * row entry.
     */
    static final public String CSV_ROW = "csv.row";
    static final public String CSV_HEADERS = "csv.headers";

    /**
     * An document handling utility to add a document to the extractor.
     */
    public void parseEntry(
            int docCounter,
            EmbeddedDocumentExtractor extractor,
            ContentHandler handler,
            Metadata metadata,
            String row[],
            String headers[]
    ) throws SAXException, IOException, TikaException {
        String name = metadata.get(Metadata.RESOURCE_NAME_KEY);

        // Without a resource name no entry is built, so every row of such a stream is dropped.
        if (name != null && name.length() > 0) {
            String entryName = name + "#" + docCounter;

            final Metadata entrydata = new Metadata();

            // Copies every value of the parent metadata so each entry inherits it before the
            // entry-specific fields below override it.
            for (String m : metadata.names()) {
                String[] vals = metadata.getValues(m);
                for (String v : vals) {
                    entrydata.add(m, v);
                }
            }

            Property prop = Property.externalTextBag(CSV_ROW);
            entrydata.add(prop, "row");
            // set replaces the placeholder added just above with the row's values.
            entrydata.set(prop, row);

            Property headersProp = Property.externalTextBag(CSV_HEADERS);
            entrydata.add(headersProp, "headers");
            entrydata.set(headersProp, headers);

            entrydata.set(Metadata.RESOURCE_NAME_KEY, entryName);
            entrydata.set(Metadata.CONTENT_TYPE, CSV_ROW);
            // Links the entry back to its parent by the parent's resource name.
            entrydata.set("embeddedRelationshipId", name); // hard code the embedded Relationship ID

            // A null stream is passed, so the row reaches the handler only through entrydata.
            extractor.parseEmbedded(null, handler, entrydata, true);
        }
    }
}
