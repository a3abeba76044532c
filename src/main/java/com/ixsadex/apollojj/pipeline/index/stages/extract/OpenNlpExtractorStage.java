/*
 * Finds named entities in field values with OpenNLP models supplied by the injected
 * OpenNlpModelCache. For one value it splits the text into sentences, tokenizes each sentence,
 * runs one name finder per configured entity type, and converts token spans into character offsets
 * in the whole text. Each found entity then becomes an annotation on the source field and a value
 * of the rule's target field. The tokenizer, sentence detector and name finders are built afresh
 * for each value; only the models come from the cache.
 */
package com.ixsadex.apollojj.pipeline.index.stages.extract;

import com.google.inject.Inject;
import com.ixsadex.apollojj.common.pipeline.Annotation;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.common.pipeline.PipelineField;
import com.ixsadex.apollojj.pipeline.index.config.extract.OpenNlpExtractorConfig;
import com.ixsadex.apollojj.pipeline.stages.Stage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.util.Span;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class OpenNlpExtractorStage extends ExtractionStage<OpenNlpExtractorConfig.OpenNlpExtractorRule, OpenNlpExtractorConfig> {

    private static final Logger log = LoggerFactory.getLogger(OpenNlpExtractorStage.class);

    private final OpenNlpModelCache modelSupplier;

    @Inject
    public OpenNlpExtractorStage(final OpenNlpModelCache modelSupplier) {
        this.modelSupplier = modelSupplier;
    }

    /**
     * Every configured entity type gets a list, so a type with no matches maps to an empty list
     * rather than being absent.
     */
    private Map<String, List<ExtractedEntity>> extract(final String text, final OpenNlpExtractorConfig.OpenNlpExtractorRule rule) {
        final Map<String, List<ExtractedEntity>> entities = new HashMap<>();
        final Map<String, NameFinderME> finders = new HashMap<>();
        TokenizerME tokenizer;
        SentenceDetectorME sentenceDetector;

        try {
            for (String entityType : rule.getEntityTypeMap().keySet()) {
                entities.put(entityType, new ArrayList<ExtractedEntity>());
                finders.put(entityType, new NameFinderME(modelSupplier.getTokenNameFinderModel(rule.getEntityTypeMap().get(entityType))));
            }
            tokenizer = new TokenizerME(modelSupplier.getTokenizerModel(rule.getTokenizerModelLocation()));
            sentenceDetector = new SentenceDetectorME(modelSupplier.getSentenceModel(rule.getSentenceModelLocation()));
        } catch (OpenNlpModelCache.OpenNlpModelException e) {
            throw new RuntimeException(e);
        }

        final Span sentences[] = sentenceDetector.sentPosDetect(text);

        for (Span sentenceSpan : sentences) {
            // Token offsets below are relative to this sentence; the sentence start is added back
            // when the entity is built.
            final String sentence = sentenceSpan.getCoveredText(text).toString();
            final Span tokenSpans[] = tokenizer.tokenizePos(sentence);
            for (String entity : entities.keySet()) {
                final List<ExtractedEntity> names = entities.get(entity);
                final NameFinderME nameFinder = finders.get(entity);
                if (nameFinder != null) {
                    // Name spans count tokens with an exclusive end, so they index into
                    // tokenSpans, not into characters.
                    Span nameSpans[] = nameFinder.find(Span.spansToStrings(tokenSpans, sentence));
                    for (Span span : nameSpans) {
                        int start = tokenSpans[span.getStart()].getStart();
                        // Worked case: if the detector returns "Ada Lovelace wrote." starting at 4
                        // in "Hi. Ada Lovelace wrote.", tokens are Ada [0,3) and Lovelace [4,12);
                        // a name span over tokens [0,2) gives start 0 and end 12-1=11, text
                        // substring(0,12) "Ada Lovelace", and document offsets 4 and 15 with the
                        // end inclusive.
                        int end = tokenSpans[span.getEnd() - 1].getEnd() - 1;
                        ExtractedEntity extractedEntity = new ExtractedEntity(sentence.substring(start, end + 1), entity, sentenceSpan.getStart() + start, sentenceSpan.getStart() + end);
                        names.add(extractedEntity);
                    }
                }
            }
        }

        return entities;
    }

    @Override
    protected PipelineDocument processForEachField(final PipelineDocument tempDocument, final PipelineField field, final String fieldName, final OpenNlpExtractorConfig.OpenNlpExtractorRule rule) {
        // The cast assumes a String value; any other value type throws ClassCastException.
        final Map<String, List<ExtractedEntity>> entities = extract((String) field.getValue(), rule);

        for (String entityType : entities.keySet()) {
            for (ExtractedEntity entity : entities.get(entityType)) {
                field.addAnnotation(new Annotation(entity.getEntityType(), entity.getStartIndex(), entity.getEndIndex(), null));
                // One target value is added per found entity, so a name found twice appears twice
                // in the target field.
                tempDocument.addField(rule.target, entity.getText());
            }
        }


        return tempDocument;
    }

    @Override
    public Class<OpenNlpExtractorConfig> getStageConfigClass() {
        return OpenNlpExtractorConfig.class;
    }
}
