package com.ixsadex.apollojj.pipeline.index.stages.parse;

import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.PipelineCollector;
import com.ixsadex.apollojj.pipeline.PipelineContext;
import com.ixsadex.apollojj.pipeline.StageCallback;
import com.ixsadex.apollojj.pipeline.index.IndexStage;
import com.ixsadex.apollojj.pipeline.index.config.parse.CsvTsvConfig;
import com.ixsadex.apollojj.pipeline.index.config.parse.TikaParserConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.CompositeParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.ToXMLContentHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses the raw bytes of a document with Apache Tika.
 * <p/>
 * The bytes are read from the config's content field (by default {@link PipelineDocument#F_RAW_CONTENT},
 * where {@link PipelineDocument#setContent} puts them). The media type is detected from the bytes,
 * with the document's "Content-Type" metadata and its resource name (the "resourceName" metadata,
 * else the id) as hints. The document then gets the extracted text, or Tika's XHTML when returnXml
 * is set, in the field "body", and every Tika metadata value as a field of the same name
 * (e.g. "Content-Type", "dc:title", "xmpTPg:NPages").
 * <p/>
 * CSV and TSV bodies go through {@link CsvParserWrapper} with the config's csvConfig or
 * tsvConfig: every data row becomes its own document with the id "parentId#n" and one field per
 * column, named by the header (or "column_i" when there is no header for it); the file itself is
 * not written. Documents embedded in compound formats (archives, mail attachments, objects in
 * office files) become documents of their own, numbered the same way after the parent, unless
 * flattenCompound is set, in which case their text goes into the parent's body. Embedded images
 * are only parsed when includeImages is set.
 * <p/>
 * A media type that Tika does not know or has no parser for is reported to the callback as a
 * {@link MimeTypeException} (which BinaryDocumentMessageReader answers with 415), and any other
 * parse failure is thrown; with addFailedDocs the document is written anyway, with the error in
 * the field "parsing_error", and the failure is only reported as a status.
 */
@Stage
public class TikaParserStage extends IndexStage<TikaParserConfig> {

    private static final transient Logger LOG = LoggerFactory.getLogger(TikaParserStage.class);

    public static final String RESOURCE_SEPARATOR = "#";
    /** Field that receives the extracted text (or XHTML). */
    public static final String BODY_FIELD = "body";
    /** Field that holds the error of a document written through addFailedDocs. */
    public static final String PARSING_ERROR_FIELD = "parsing_error";
    /** Prefix of the field names of CSV columns that have no header. */
    public static final String COLUMN_FIELD_PREFIX = "column_";

    public static final String STATUS_UNSUPPORTED = "parse.unsupported.type";
    public static final String STATUS_ERROR = "parse.error";

    private static final String PDF_PARSER_CONFIG = "org.apache.tika.parser.pdf.PDFParserConfig";

    private static final MediaType CSV = MediaType.text("csv");
    private static final MediaType TSV = MediaType.text("tab-separated-values");
    private static final MediaType TSV_ALIAS = MediaType.text("tsv");
    private static final MediaType HTML = MediaType.text("html");
    private static final MediaType XHTML = MediaType.application("xhtml+xml");
    private static final MediaType XML = MediaType.application("xml");
    private static final MediaType TEXT_XML = MediaType.text("xml");

    /**
     * Tika's configuration is loaded once, on first use, because loading it scans the class path
     * and takes a while. The parser is thread-safe and shared.
     */
    private static final class Tika {
        static final TikaConfig CONFIG = TikaConfig.getDefaultConfig();
        static final MediaTypeRegistry REGISTRY = CONFIG.getMediaTypeRegistry();
        static final Detector DETECTOR = CONFIG.getDetector();
        // Later parsers win for the types they share, so the CSV wrapper replaces Tika's own CSV
        // parser.
        static final CompositeParser PARSERS = new CompositeParser(REGISTRY, CONFIG.getParser(), new CsvParserWrapper());
        static final AutoDetectParser PARSER = new AutoDetectParser(DETECTOR, PARSERS);
        static final Map<MediaType, Parser> PARSERS_BY_TYPE = PARSERS.getParsers(new ParseContext());
        /**
         * Tika's PDF settings live in tika-parsers, which is only on the runtime class path, so they
         * are reached by name. Null when the class is missing.
         */
        static final Class<Object> PDF_CONFIG_CLASS = pdfConfigClass();

        @SuppressWarnings("unchecked")
        private static Class<Object> pdfConfigClass() {
            try {
                return (Class<Object>) Class.forName(PDF_PARSER_CONFIG, true, TikaParserStage.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                LOG.info("No {} on the class path, images inside PDF files are not extracted", PDF_PARSER_CONFIG);
                return null;
            }
        }
    }

    public TikaParserStage() {
        super();
    }

    @Override
    public void process(PipelineDocument doc,
                        PipelineContext context,
                        TikaParserConfig config,
                        PipelineCollector<PipelineDocument> collector,
                        StageCallback<PipelineDocument> callback) throws Exception {

        final byte[] content = toBytes(doc.getFirstFieldValue(config.contentField));
        if (content == null) {
            // Nothing to parse: the document goes on as it is.
            LOG.debug("No content in field {} of document {}", config.contentField, doc.getId());
            collector.write(doc);
            return;
        }

        // Tika needs a resource name to name CSV rows, and it helps detection (e.g. an id ending in
        // ".pdf"). One made up from the id is not reported as metadata of the document.
        final String givenName = doc.getMetadata(Metadata.RESOURCE_NAME_KEY);
        final boolean syntheticName = givenName == null || givenName.length() == 0;
        final String resourceName = !syntheticName ? givenName
                : (doc.getId() != null && doc.getId().length() > 0 ? doc.getId() : "document");
        final Metadata metadata = new Metadata();
        metadata.set(Metadata.RESOURCE_NAME_KEY, resourceName);
        final String declaredType = doc.getMetadata(Metadata.CONTENT_TYPE);
        final MediaType declared = declaredType != null ? MediaType.parse(declaredType) : null;
        if (declared != null) {
            metadata.set(Metadata.CONTENT_TYPE, declared.toString());
            String charset = declared.getParameters().get("charset");
            if (charset != null) {
                metadata.set(Metadata.CONTENT_ENCODING, charset);
            }
        }

        final MediaType type;
        try {
            type = detect(content, metadata);
        } catch (IOException e) {
            failed(doc, context, config, collector, callback, e);
            return;
        }
        if (!isSupported(type)) {
            MimeTypeException e = new MimeTypeException("Unsupported media type: " + type
                    + (declared != null ? " (declared as " + declared + ")" : ""));
            if (config.addFailedDocs) {
                writeFailed(doc, context, config, collector, callback, STATUS_UNSUPPORTED, e);
            } else {
                callback.onError(doc, this, context, config, e);
            }
            return;
        }
        // The CSV wrapper only recognizes the bare type names, and the charset travels as the content
        // encoding.
        metadata.set(Metadata.CONTENT_TYPE, type.toString());

        final Parsing parsing = new Parsing(doc.getId(), config);
        final ContentHandler handler = parsing.newHandler();
        try {
            parsing.parse(content, type, handler, metadata);
        } catch (IOException | SAXException | TikaException e) {
            failed(doc, context, config, collector, callback, e);
            return;
        }

        if (!isCsv(type)) {
            if (!config.addOriginalContent) {
                doc.removeFields(config.contentField);
            }
            parsing.addParsed(doc, content, type, handler, metadata, syntheticName ? resourceName : null);
            collector.write(doc);
        }
        for (PipelineDocument child : parsing.children) {
            if (child != null) {
                collector.write(child);
            }
        }
    }

    @Override
    public Class<TikaParserConfig> getStageConfigClass() {
        return TikaParserConfig.class;
    }

    /**
     * A parse failure is thrown, unless failed documents are kept.
     */
    private void failed(PipelineDocument doc, PipelineContext context, TikaParserConfig config,
                        PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback,
                        Exception e) throws Exception {
        if (config.addFailedDocs) {
            writeFailed(doc, context, config, collector, callback, STATUS_ERROR, e);
        } else {
            throw e;
        }
    }

    private void writeFailed(PipelineDocument doc, PipelineContext context, TikaParserConfig config,
                             PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback,
                             String status, Exception e) {
        LOG.info("Could not parse document " + doc.getId() + ", keeping it: " + e);
        if (!config.addOriginalContent) {
            doc.removeFields(config.contentField);
        }
        doc.addField(PARSING_ERROR_FIELD, describe(e));
        callback.report(doc, status, this, context, config);
        collector.write(doc);
    }

    private static String describe(Throwable e) {
        return e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
    }

    private static byte[] toBytes(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) value).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        }
        // Text content, e.g. from a JSON document, is parsed as UTF-8.
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Detects the media type from the bytes and the metadata hints. "text/tsv" is Tika's other name
     * for TSV, which the CSV wrapper knows only as "text/tab-separated-values".
     */
    private static MediaType detect(byte[] bytes, Metadata metadata) throws IOException {
        MediaType type;
        try (TikaInputStream stream = TikaInputStream.get(bytes)) {
            type = Tika.DETECTOR.detect(stream, metadata);
        }
        type = Tika.REGISTRY.normalize(type.getBaseType());
        if (TSV_ALIAS.equals(type)) {
            type = TSV;
        }
        return type;
    }

    /**
     * A type is supported when a parser is registered for it or for one of its super types, as
     * Tika picks parsers; anything else would fall to Tika's empty parser.
     */
    private static boolean isSupported(MediaType type) {
        Map<MediaType, Parser> parsers = Tika.PARSERS_BY_TYPE;
        MediaType t = type;
        while (t != null) {
            if (parsers.containsKey(t)) {
                return true;
            }
            t = Tika.REGISTRY.getSupertype(t);
        }
        return false;
    }

    private static boolean isCsv(MediaType type) {
        return CSV.equals(type) || TSV.equals(type);
    }

    private static boolean isImage(MediaType type) {
        return type != null && "image".equals(type.getType());
    }

    private static boolean isMarkup(MediaType type) {
        for (MediaType markup : Arrays.asList(HTML, XHTML, XML, TEXT_XML)) {
            if (markup.equals(type) || Tika.REGISTRY.isSpecializationOf(type, markup)) {
                return true;
            }
        }
        return false;
    }

    /**
     * State of one document's parse: the config, and the documents made from its rows and embedded
     * documents, in the order of their ids.
     */
    private static final class Parsing {
        private final String parentId;
        private final TikaParserConfig config;
        private final ParseContext context = new ParseContext();
        private final List<PipelineDocument> children = new ArrayList<>();

        Parsing(String parentId, TikaParserConfig config) {
            this.parentId = parentId;
            this.config = config;
            context.set(Parser.class, Tika.PARSER);
            context.set(EmbeddedDocumentExtractor.class, new Extractor(this));
            if (config.includeImages && Tika.PDF_CONFIG_CLASS != null) {
                try {
                    Object pdfConfig = Tika.PDF_CONFIG_CLASS.getConstructor().newInstance();
                    Tika.PDF_CONFIG_CLASS.getMethod("setExtractInlineImages", boolean.class).invoke(pdfConfig, true);
                    context.set(Tika.PDF_CONFIG_CLASS, pdfConfig);
                } catch (ReflectiveOperationException e) {
                    LOG.warn("Could not ask Tika for the images inside PDF files", e);
                }
            }
        }

        ContentHandler newHandler() {
            if (config.returnXml) {
                return new ToXMLContentHandler();
            }
            // -1: no limit on the text length.
            return new BodyContentHandler(-1);
        }

        void parse(byte[] bytes, MediaType type, ContentHandler handler, Metadata metadata) throws IOException, SAXException, TikaException {
            // The CSV wrapper reads its settings from the context. An embedded CSV file sets its own
            // before it is parsed, so this is set right before each parse.
            context.set(CsvTsvConfig.class, TSV.equals(type) ? config.tsvConfig : config.csvConfig);
            try (TikaInputStream stream = TikaInputStream.get(bytes)) {
                Tika.PARSER.parse(stream, handler, metadata, context);
            }
        }

        /**
         * Reserves the next child id, so a document gets a lower number than the ones embedded in it.
         */
        int reserve() {
            children.add(null);
            return children.size() - 1;
        }

        String childId(int n) {
            return parentId + RESOURCE_SEPARATOR + n;
        }

        /**
         * Adds the body and the metadata of a parse to a document.
         */
        void addParsed(PipelineDocument doc, byte[] bytes, MediaType type, ContentHandler handler, Metadata metadata, String syntheticName) {
            String body = handler.toString();
            if (config.keepOriginalStructure && isMarkup(type)) {
                body = originalText(bytes, metadata, body);
            }
            if (body != null && body.trim().length() > 0) {
                doc.addField(BODY_FIELD, body);
            }
            for (String name : metadata.names()) {
                // The resource name made up from the id is no metadata of the document.
                if (Metadata.RESOURCE_NAME_KEY.equals(name) && syntheticName != null && syntheticName.equals(metadata.get(name))) {
                    continue;
                }
                for (String value : metadata.getValues(name)) {
                    if (value != null) {
                        doc.addField(name, value);
                    }
                }
            }
        }

        /**
         * The markup as it came, decoded with the charset the parser found (or the declared one), else
         * with the charset detected from the bytes.
         */
        private String originalText(byte[] bytes, Metadata metadata, String fallback) {
            String encoding = metadata.get(Metadata.CONTENT_ENCODING);
            if (encoding != null) {
                try {
                    return new String(bytes, encoding);
                } catch (IOException e) {
                    LOG.debug("Unknown encoding {}, detecting it", encoding);
                }
            }
            try (AutoDetectReader reader = new AutoDetectReader(new ByteArrayInputStream(bytes), new Metadata(),
                    Tika.CONFIG.getEncodingDetector())) {
                return IOUtils.toString(reader);
            } catch (IOException | TikaException e) {
                LOG.debug("Could not decode the original markup, keeping the parsed body", e);
                return fallback;
            }
        }
    }

    /**
     * Receives the rows of CSV files and the documents embedded in compound ones.
     */
    private static final class Extractor implements EmbeddedDocumentExtractor {
        private final Parsing parsing;
        private final ParsingEmbeddedDocumentExtractor flattening;

        Extractor(Parsing parsing) {
            this.parsing = parsing;
            this.flattening = new ParsingEmbeddedDocumentExtractor(parsing.context);
        }

        @Override
        public boolean shouldParseEmbedded(Metadata metadata) {
            if (CsvParserWrapper.CSV_ROW.equals(metadata.get(Metadata.CONTENT_TYPE))) {
                return true;
            }
            // The type may be unknown yet; parseEmbedded looks again once it has the bytes.
            String declared = metadata.get(Metadata.CONTENT_TYPE);
            return parsing.config.includeImages || declared == null || !isImage(MediaType.parse(declared));
        }

        @Override
        public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml) throws SAXException, IOException {
            if (CsvParserWrapper.CSV_ROW.equals(metadata.get(Metadata.CONTENT_TYPE))) {
                addRow(metadata);
                return;
            }
            if (stream == null) {
                return;
            }
            byte[] bytes = IOUtils.toByteArray(stream);
            MediaType type = detect(bytes, metadata);
            if (isImage(type) && !parsing.config.includeImages) {
                LOG.debug("Skipping embedded image {}", metadata.get(Metadata.RESOURCE_NAME_KEY));
                return;
            }

            if (parsing.config.flattenCompound && !isCsv(type)) {
                // The text goes into the enclosing document; rows of an embedded CSV file still
                // come back here as documents.
                parsing.context.set(CsvTsvConfig.class, TSV.equals(type) ? parsing.config.tsvConfig : parsing.config.csvConfig);
                try (TikaInputStream embedded = TikaInputStream.get(bytes)) {
                    flattening.parseEmbedded(embedded, handler, metadata, outputHtml);
                }
                return;
            }

            if (isCsv(type)) {
                metadata.set(Metadata.CONTENT_TYPE, type.toString());
                // The rows need a name to be emitted.
                if (metadata.get(Metadata.RESOURCE_NAME_KEY) == null) {
                    metadata.set(Metadata.RESOURCE_NAME_KEY, parsing.parentId + RESOURCE_SEPARATOR + "csv");
                }
                try {
                    parsing.parse(bytes, type, new BodyContentHandler(-1), metadata);
                } catch (TikaException e) {
                    LOG.info("Could not parse embedded CSV " + metadata.get(Metadata.RESOURCE_NAME_KEY)
                            + " of " + parsing.parentId + ": " + e);
                }
                return;
            }

            int n = parsing.reserve();
            PipelineDocument child = new PipelineDocument(parsing.childId(n));
            ContentHandler childHandler = parsing.newHandler();
            try {
                parsing.parse(bytes, type, childHandler, metadata);
            } catch (TikaException | SAXException | IOException e) {
                if (!parsing.config.addFailedDocs) {
                    // A broken attachment does not fail the document that holds it.
                    LOG.info("Could not parse embedded document " + metadata.get(Metadata.RESOURCE_NAME_KEY)
                            + " of " + parsing.parentId + ": " + e);
                    parsing.children.set(n, null);
                    return;
                }
                child.addField(PARSING_ERROR_FIELD, describe(e));
            }
            if (parsing.config.addOriginalContent) {
                child.addField(parsing.config.contentField, bytes);
            }
            parsing.addParsed(child, bytes, type, childHandler, metadata, null);
            parsing.children.set(n, child);
        }

        /**
         * One CSV row: a field per column, named by its header.
         */
        private void addRow(Metadata metadata) {
            String[] row = metadata.getValues(CsvParserWrapper.CSV_ROW);
            String[] headers = metadata.getValues(CsvParserWrapper.CSV_HEADERS);
            int n = parsing.reserve();
            PipelineDocument doc = new PipelineDocument(parsing.childId(n));
            for (int i = 0; i < row.length; i++) {
                if (row[i] == null) {
                    continue;
                }
                String name = (headers != null && i < headers.length && headers[i] != null && headers[i].trim().length() > 0)
                        ? headers[i].trim() : COLUMN_FIELD_PREFIX + i;
                doc.addField(name, row[i]);
            }
            parsing.children.set(n, doc);
        }
    }
}
