/*
 * Runs one parameter row per index stage type: each row builds a pipeline from its stage JSON,
 * sends its documents with echo=true and compares the echoed documents, written by describe, with
 * the expected text. Class setup creates a collection, stores the blobs the stages read (the city
 * and stop word lists and three trained OpenNLP models), creates the stage instance the "ref" row
 * points to and adds the Camel route the "camel" row escapes to. Row strings use ' and ` for
 * quotes and COLLECTION for the collection name; json() turns them into real JSON when the test
 * runs, after setup has set the collection name.
 */
package com.ixsadex.apollojj.pipeline.index.stages;

import static com.ixsadex.apollojj.ServiceHarness.call;
import static com.ixsadex.apollojj.ServiceHarness.send;
import static org.junit.Assert.assertEquals;

import com.ixsadex.apollojj.ServiceHarness;
import com.ixsadex.apollojj.ServiceHarness.Answer;
import com.ixsadex.apollojj.common.pipeline.PipelineDocument;
import com.ixsadex.apollojj.pipeline.index.IndexCamelPipeline;
import com.ixsadex.apollojj.pipeline.index.IndexPipelineExchange;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.NameSampleDataStream;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceSampleStream;
import opennlp.tools.tokenize.TokenSampleStream;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.util.PlainTextByLineStream;
import opennlp.tools.util.TrainingParameters;
import opennlp.tools.util.featuregen.AdaptiveFeatureGenerator;
import opennlp.tools.util.model.BaseModel;

import org.apache.camel.builder.RouteBuilder;
import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * One document (or a few) sent through a pipeline of each stage type; the echoed output, written as
 * "id {field=[value <annotation start-end>, ...]}" per document, shows what the stage did.
 */
@RunWith(Parameterized.class)
public class IndexStageTypesTest {
  /**
   * Documents starting with this prefix are sent with it as their content type, with the prefix
   * cut off the body; all others are sent as application/json.
   */
  private static final String VENDOR = "application/vnd.ixsadex-document";
  /**
   * Set in class setup, after stages() has built the rows, which is why rows name the collection
   * with the COLLECTION placeholder.
   */
  private static String collection;

  /**
   * The row's first value names the test and becomes the pipeline id suffix, as in
   * stagetest-regex-extractor.
   */
  @Parameters(name = "{0}")
  public static List<Object[]> stages() {
    // Each row holds a name, the stage JSON, the documents and the expected output. Trace of
    // regex-extractor: only body_t matches the source pattern body.*, so other stays unchanged; in
    // "n12 and n7" group 1 of the first match is "12" at characters 1 to 2 and of the second is
    // "7" at character 9, giving num_ss=[12, 7] and the annotations 1-3 and 9-10. In
    // field-mapping, /(.*)_num/ moved to $1_i turns n_num into n_i, and the unmapped delete rule
    // removes z.
    return Arrays.asList(new Object[][]{
        {"index-logging", "{'type':'index-logging','detailed':true}", "{'id':'a','x':'1'}", "a {x=[1]}"},
        {"skip", "{'type':'short-filter','skip':true,'filters':[{'sourceField':'x'}]}", "{'id':'a','x':'1'}",
            "a {x=[1]}"},
        {"condition", "{'type':'short-filter','condition':'doc.getId() == `b`','filters':[{'sourceField':'x'}]}",
            "[{'id':'a','x':'1'},{'id':'b','x':'1'}]", "a {x=[1]} | b {}"},
        {"regex-extractor", "{'type':'regex-extractor','rules':[{'source':['body.*'],'target':'num_ss',"
            + "'pattern':'n(\\\\d+)','group':1,'annotateAs':'number'}]}",
            "{'id':'a','body_t':'n12 and n7','other':'n9'}",
            "a {body_t=[n12 and n7 <number 1-3, number 9-10>], num_ss=[12, 7], other=[n9]}"},
        {"lookup-extractor", "{'type':'lookup-extractor','rules':[{'source':['text'],'target':'city_ss',"
            + "'entityTypes':[{'name':'city','definitions':['cities.txt']}],"
            + "'additionalEntities':[{'name':'city','definitions':['Rome']}]}]}",
            "{'id':'a','text':'From New York to Paris, then rome; a parisian catalog'}",
            "a {city_ss=[New York, Paris, rome], text=[From New York to Paris, then rome; a parisian catalog "
                + "<city 5-12, city 17-21, city 29-32>]}"},
        {"exclusion-filter", "{'type':'exclusion-filter','filters':[{'sourceField':'tag','location':'stop.txt'}]}",
            "{'id':'a','fields':[{'name':'tag','value':'SPAM'},{'name':'tag','value':'ok'},"
                + "{'name':'TAG','value':'junk'},{'name':'other','value':'spam'}]}",
            "a {other=[spam], tag=[ok]}"},
        {"nlp-extractor", "{'type':'nlp-extractor','rules':[{'source':['text'],'target':'people_ss',"
            + "'sentenceModel':'en-sent.bin','tokenizerModel':'en-token.bin',"
            + "'entityTypes':[{'name':'person','definition':'en-ner-person.bin'}]}]}",
            "{'id':'a','text':'Anna Berg met Carl Dahl.'}",
            "a {people_ss=[Anna Berg, Carl Dahl], text=[Anna Berg met Carl Dahl. <person 0-8, person 14-22>]}"},
        {"regex-filter", "{'type':'regex-filter','filters':[{'sourceField':'tag','pattern':'x\\\\d+'}]}",
            "{'id':'a','fields':[{'name':'tag','value':'x12'},{'name':'tag','value':'ax12'},"
                + "{'name':'other','value':'x1'}]}",
            "a {other=[x1], tag=[ax12]}"},
        {"short-filter", "{'type':'short-filter','filters':[{'sourceField':'tag'}]}",
            "{'id':'a','fields':[{'name':'tag','value':'ab'},{'name':'tag','value':'abc'},{'name':'x','value':'a'}]}",
            "a {tag=[abc], x=[a]}"},
        {"field-mapping", "{'type':'field-mapping','mappings':[{'source':'a','target':'a_copy'},"
            + "{'source':'b','target':'b_moved','operation':'move'},{'source':'c','operation':'delete'},"
            + "{'source':'d','target':'fixed','operation':'set'},{'source':'e','target':'more','operation':'add'},"
            + "{'source':'k','operation':'keep'},{'source':'/(.*)_num/','target':'$1_i','operation':'move'}],"
            + "'unmapped':{'source':'any','operation':'delete'}}",
            "{'id':'a','a':'1','b':'2','c':'3','d':'4','e':'5','k':'6','n_num':'7','z':'8'}",
            "a {a=[1], a_copy=[1], b_moved=[2], d=[fixed], e=[5, more], k=[6], n_i=[7]}"},
        {"html-transform", "{'type':'html-transform','recordSelector':'div.item','parentIdField':'parent_s',"
            + "'mappings':[{'selectRule':'h2','field':'title_s'},"
            + "{'selectRule':'a','attribute':'href','field':'link_ss','multivalue':true}],"
            + "'metadata':[{'field':'source_s','value':'web'}]}",
            "{'id':'p','body':'<div class=`item`><h2>One</h2><a href=`/1`>x</a><a href=`/2`>y</a></div>"
                + "<div class=`item`><h2>Two</h2></div>'}",
            "p#0 {link_ss=[/1, /2], parent_s=[p], source_s=[web], title_s=[One]}"
                + " | p#1 {parent_s=[p], source_s=[web], title_s=[Two]}"},
        {"xml-transform", "{'type':'xml-transform','rootXPath':'/rss/item','mappings':[{'xpath':'/rss/item/title',"
            + "'field':'title_s'},{'xpath':'/rss/item/tag','field':'tag_ss','multivalue':true}],'keepParent':true}",
            "{'id':'p','body':'<rss><item><title>A</title><tag>x</tag><tag>y</tag></item>"
                + "<item><title>B</title></item></rss>'}",
            "p#0 {tag_ss=[x, y], title_s=[A]} | p#1 {title_s=[B]}"
                + " | p {body=[<rss><item><title>A</title><tag>x</tag><tag>y</tag></item><item><title>B</title></item></rss>]}"},
        {"javascript-index", "{'type':'javascript-index','script':'function(doc, params) { doc.addField(`coll`, "
            + "params.get(`collection`) == collection); return [doc, {id: `b`, fields: [{name: `n`, value: `v`}]}]; }'}",
            "{'id':'a','x':'1'}", "a {coll=[true], x=[1]} | b {n=[v]}"},
        {"multivalue-resolver", "{'type':'multivalue-resolver','fieldStrategy':[{'fieldName':'f','resolverStrategy':"
            + "'pick_last'},{'fieldName':'g','resolverStrategy':'pick_min'},{'fieldName':'h','resolverStrategy':"
            + "'concatenate_unique'},{'fieldName':'c','resolverStrategy':'pick_by_creator'}],"
            + "'creatorStrategy':[{'fieldName':'c','creatorName':'me'}]}",
            VENDOR + "{'id':'a','fields':[{'name':'f','value':'x'},{'name':'f','value':'y'},{'name':'g','value':3},"
                + "{'name':'g','value':1},{'name':'h','value':'b'},{'name':'h','value':'a'},{'name':'h','value':'b'},"
                + "{'name':'c','value':'mine','metadata':{'creator':'me'}},{'name':'c','value':'yours',"
                + "'metadata':{'creator':'you'}},{'name':'u','value':1},{'name':'u','value':2}]}",
            "a {c=[mine], f=[y], g=[1], h=[b a], u=[1, 2]}"},
        {"signal-formatter", "{'type':'signal-formatter','allowedTypes':['click']}",
            "[{'id':'s1','type':'click','timestamp':'2020-01-02T03:04:05Z','params':{'query':' Solr  Rocks ',"
                + "'page size':2}},{'id':'s2','type':'view'},{'id':'s3'}]",
            "s1 {flag_s=[event], params.count=[1], params.page_size=[2], params.query=[solr rocks],"
                + " query_orig_s=[ Solr  Rocks ], timestamp=[1577934245000], type=[click]}"},
        {"signal-formatter-percent", "{'type':'signal-formatter'}",
            "{'id':'s1','type':'click','timestamp':'2020-01-02T03:04:05Z','params':{'query':'50%25 Off 100%'}}",
            "s1 {flag_s=[event], params.count=[1], params.query=[50%25 off 100%], query_orig_s=[50%25 Off 100%],"
                + " timestamp=[1577934245000], type=[click]}"},
        {"indexing-rpc", "{'type':'indexing-rpc','params':{'uri':'service://searchCluster/${cluster_s}'},"
            + "'mappingRules':[{'path':'/response/connectString','target':'zk_s'}]},"
            + "{'type':'indexing-rpc','params':{'uri':'solr://COLLECTION/select?q=id:${id}'},"
            + "'mappingRules':[{'path':'/response/result/@numFound','target':'found_s'}]}",
            "[{'id':'a','cluster_s':'default'},{'id':'b'}]",
            "a {cluster_s=[default], found_s=[0], zk_s=[127.0.0.1:2181/solr]} | b {found_s=[0]}"},
        {"indexing-rpc-types", "{'type':'indexing-rpc','params':{'uri':'http://127.0.0.1:8983/solr/COLLECTION/admin/"
            + "file?file=solrconfig.xml&contentType=application/x-xml'},'mappingRules':[{'path':'/config/luceneMatchVersion',"
            + "'target':'xml_s'}]},{'type':'indexing-rpc','params':{'uri':'http://127.0.0.1:8983/solr/'},"
            + "'mappingRules':[{'path':'/html/head/title','target':'html_s'}]}",
            "{'id':'a'}", "a {html_s=[Solr Admin], xml_s=[4.10.4]}"},
        {"tika-parser", "{'type':'tika-parser','contentField':'html','addOriginalContent':false},"
            + "{'type':'field-mapping','mappings':[{'source':'body','operation':'keep'},{'source':'title',"
            + "'operation':'keep'}],'unmapped':{'source':'any','operation':'delete'}}",
            "{'id':'t.html','html':'<html><head><title>Hi</title></head><body><p>Text here</p></body></html>'}",
            "t.html {body=[Text here\n], title=[Hi]}"},
        {"tika-parser-csv", "{'type':'tika-parser','addOriginalContent':false,'csvConfig':{'csvDelimiter':';',"
            + "'lineSeparator':'\\n','headersHandling':'IGNORE'}}",
            "{'id':'c.csv','fields':[{'name':'_raw_content_','value':'name;colour\\nplum;purple\\n'}]}",
            "c.csv#0 {column_0=[plum], column_1=[purple]}"},
        {"ref", "{'type':'ref','id':'stagetest-short','stageParams':{'filters':[{'sourceField':'t','length':2}]}}",
            "{'id':'a','fields':[{'name':'t','value':'a'},{'name':'t','value':'ab'}]}", "a {t=[ab]}"},
        {"camel", "{'type':'camel','escapeUri':'direct:stagetest-escape','returnUri':'direct:stagetest-return'},"
            + "{'type':'field-mapping','mappings':[{'source':'escaped_s','target':'returned_s'}]}",
            "{'id':'a'}", "a {escaped_s=[yes], returned_s=[yes]}"},
    });
  }

  /**
   * Stage JSON as one or more comma-separated stage objects; the test puts it inside a stages
   * array.
   */
  private final String name;
  private final String stages;
  /**
   * A single document object or an array of them, optionally with the VENDOR prefix.
   */
  private final String documents;
  /**
   * Echoed documents described one by one and joined with " | ", in the order the answer lists
   * them.
   */
  private final String expected;

  public IndexStageTypesTest(String name, String stages, String documents, String expected) {
    this.name = name;
    this.stages = stages;
    this.documents = documents;
    this.expected = expected;
  }

  @BeforeClass
  public static void setUp() throws Throwable {
    collection = ServiceHarness.createCollection("stagetest", "default");
    // cities.txt holds lowercase names, yet the lookup row expects "New York" and "Paris" as
    // written in the text, "rome" from the additional entity "Rome", and no match inside
    // "parisian".
    ServiceHarness.putBlob("cities.txt", "paris\nnew york\n".getBytes(StandardCharsets.UTF_8));
    // The exclusion row expects SPAM and junk removed from tag or TAG, while ok in tag and spam in
    // the unfiltered other field stay.
    ServiceHarness.putBlob("stop.txt", "spam\nJunk\n".getBytes(StandardCharsets.UTF_8));
    trainNlpModels();
    // This instance sets length 4; the "ref" row overrides it with length 2 through stageParams
    // and expects "a" dropped and "ab" kept.
    assertEquals(200, call("PUT", "/v1/index-stages/instances/stagetest-short",
        json("{'type':'short-filter','filters':[{'sourceField':'t','length':4}]}")).status);
    // the escape route of the camel stage: marks the documents and hands them to the return uri
    ServiceHarness.injector().getInstance(IndexCamelPipeline.class).getContext().addRoutes(new RouteBuilder() {
      @Override
      public void configure() {
        from("direct:stagetest-escape").process(exchange -> {
          IndexPipelineExchange documents = exchange.getIn().getBody(IndexPipelineExchange.class);
          // Each document read has to be written back, or it would not reach the return route.
          while (documents.hasNext()) {
            PipelineDocument document = documents.next();
            documents.write(document.addField("escaped_s", "yes"));
          }
          documents.finish();
        }).to("direct:stagetest-return");
      }
    });
  }

  @AfterClass
  public static void tearDown() throws Throwable {
    ServiceHarness.deleteCollection(collection);
  }

  /** Sentence, tokenizer and person name models, trained on a few lines with OpenNLP 1.5.3. */
  private static void trainNlpModels() throws Exception {
    // 100 iterations with cutoff 0, so features seen only once still count, which the few training
    // lines need.
    TrainingParameters params = new TrainingParameters();
    params.put(TrainingParameters.ITERATIONS_PARAM, "100");
    params.put(TrainingParameters.CUTOFF_PARAM, "0");
    String[] people = {"Anna Berg", "Carl Dahl", "Eva Falk", "Gustav Holm"};
    StringBuilder text = new StringBuilder();
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < people.length; i++) {
      // Each person meets the next one in a ring, so each name occurs once as subject and once as
      // object; the last pairs Gustav Holm with Anna Berg.
      String other = people[(i + 1) % people.length];
      // One sentence per line for the sentence detector; the "9.5" line shows it a dot that ends
      // no sentence.
      text.append(people[i]).append(" met ").append(other).append(".\nThe day was 9.5 hours long.\n");
      // Name finder samples are whitespace-separated tokens with the names between <START:person>
      // and <END>, and the final period is a separate token.
      names.append("<START:person> ").append(people[i]).append(" <END> met <START:person> ").append(other)
          .append(" <END> .\nThe day was 9.5 hours long .\n");
    }
    // The tokenizer format marks a token boundary without whitespace with <SPLIT>, here before
    // each sentence-ending period; the dot in "9.5" is not before a line break and stays inside
    // its token.
    String tokens = text.toString().replaceAll("\\.\n", "<SPLIT>.\n");
    putModel("en-sent.bin", SentenceDetectorME.train("en",
        new SentenceSampleStream(new PlainTextByLineStream(new StringReader(text.toString()))), true, null, params));
    putModel("en-token.bin", TokenizerME.train("en",
        new TokenSampleStream(new PlainTextByLineStream(new StringReader(tokens))), false, params));
    putModel("en-ner-person.bin", NameFinderME.train("en", "person",
        new NameSampleDataStream(new PlainTextByLineStream(new StringReader(names.toString()))), params,
        (AdaptiveFeatureGenerator) null, Collections.<String, Object>emptyMap()));
  }

  /**
   * The model is stored as a blob under the file name the nlp-extractor rule refers to.
   */
  private static void putModel(String name, BaseModel model) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    model.serialize(bytes);
    ServiceHarness.putBlob(name, bytes.toByteArray());
  }

  /** ' stands for a JSON quote, ` for a quote inside a JSON string. */
  private static String json(String quoted) {
    // The quote ' is replaced first, then each ` becomes an escaped quote inside a JSON string, so
    // 'doc.getId() == `b`' turns into "doc.getId() == \"b\"". COLLECTION is replaced
    // case-sensitively, so the lowercase collection in the javascript row stays a script variable.
    return quoted.replace('\'', '"').replace("`", "\\\"").replace("COLLECTION", collection);
  }

  @Test
  public void stageDoesItsWorkOnTheDocument() throws Exception {
    String pipeline = "stagetest-" + name;
    assertEquals(200, ServiceHarness.putPipeline(pipeline, json("{'stages':[" + stages + "]}")).status);
    // The multivalue-resolver row is the one sent as the vendor type; it expects the last f, the
    // smallest g, the distinct h values joined as "b a", the c value whose creator is "me", and
    // both u values, since u has no strategy.
    boolean vendor = documents.startsWith(VENDOR);
    Answer answer = send("POST", "/v1/index-pipelines/" + pipeline + "/collections/" + collection + "/index?echo=true",
        json(vendor ? documents.substring(VENDOR.length()) : documents).getBytes(StandardCharsets.UTF_8),
        "Content-Type", vendor ? VENDOR : "application/json");
    // The answer body is the failure message, which shows the service's error text on a non-200
    // status.
    assertEquals(answer.body, 200, answer.status);
    List<String> out = new ArrayList<>();
    // The answer is a JSON array of documents, each with an id and fields.
    for (JsonNode document : answer.json()) {
      out.add(describe(document));
    }
    // In the signal-formatter row, only s1 is expected because allowedTypes admits click only; its
    // query is trimmed, its inner spaces collapsed and lowercased, and its timestamp turned into
    // epoch milliseconds.
    assertEquals(expected, String.join(" | ", out));
  }

  /** "id {name=[value <type start-end, ...>, ...]}", field names sorted, values in document order. */
  private static String describe(JsonNode document) {
    // A TreeMap sorts the field names, so output does not depend on the order the stage wrote the
    // fields in.
    Map<String, List<String>> fields = new TreeMap<>();
    for (JsonNode field : document.get("fields")) {
      JsonNode value = field.get("value");
      // Object and array values are shown as their JSON text, scalars as plain text.
      String shown = value.isValueNode() ? value.asText() : value.toString();
      List<String> annotations = new ArrayList<>();
      for (JsonNode a : field.get("annotations")) {
        annotations.add(a.get("type").asText() + " " + a.get("start").asText() + "-" + a.get("end").asText());
      }
      if (!annotations.isEmpty()) {
        shown += " <" + String.join(", ", annotations) + ">";
      }
      // Repeated names such as tag collect their values in the order they occur.
      fields.computeIfAbsent(field.get("name").asText(), n -> new ArrayList<>()).add(shown);
    }
    // The map's own text form gives "{name=[v1, v2]}", and a document without fields yields "{}",
    // as with b in the condition row.
    return document.get("id").asText() + " " + fields;
  }
}
