package com.ixsadex.apollojj.common.jackson;

import com.google.common.base.Optional;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.ser.std.SerializerBase;

/**
 * Writes a present Optional as its value and an absent one as JSON null, the counterpart of
 * OptionalDeserializer.
 */
public class OptionalSerializer extends SerializerBase<Optional<?>> {

  public OptionalSerializer() {
    super(Optional.class, false);
  }

  @Override
  public void serialize(Optional<?> value, JsonGenerator jgen, SerializerProvider provider)
    throws IOException, JsonProcessingException {
    if (value.isPresent()) {
      // The value's own serializer is looked up from its runtime type.
      provider.defaultSerializeValue(value.get(), jgen);
    } else {
      jgen.writeNull();
    }
  }
}
