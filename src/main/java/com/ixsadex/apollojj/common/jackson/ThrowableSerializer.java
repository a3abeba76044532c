package com.ixsadex.apollojj.common.jackson;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.ser.std.SerializerBase;

/**
 * Writes a throwable as {"class": ..., "message": ..., "cause": ...}, without the stack trace.
 * The cause is written only when there is one, and goes through the mapper again, so a RESTError
 * cause keeps its own bean form.
 */
public class ThrowableSerializer extends SerializerBase<Throwable> {

  public ThrowableSerializer() {
    super(Throwable.class);
  }

  @Override
  public void serialize(Throwable value, JsonGenerator jgen, SerializerProvider provider)
    throws IOException, JsonProcessingException {
    jgen.writeStartObject();
    jgen.writeStringField("class", value.getClass().getName());
    jgen.writeStringField("message", value.getMessage());
    Throwable cause = value.getCause();
    if (cause != null && cause != value) {
      provider.defaultSerializeField("cause", cause, jgen);
    }
    jgen.writeEndObject();
  }
}
