/*
 * Reads a Guava Optional by passing the input to the deserializer for its type parameter and
 * wrapping the result in Optional.of. JSON null and empty input yield Optional.absent() through
 * the null and empty value hooks, so a missing value arrives as absent rather than as null.
 */
package com.ixsadex.apollojj.common.jackson;

import com.google.common.base.Optional;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.deser.std.StdDeserializer;
import org.codehaus.jackson.type.JavaType;

public class OptionalDeserializer extends StdDeserializer<Optional<?>> {
  private final JsonDeserializer<?> _referenceTypeDeserializer;

  public OptionalDeserializer(final JavaType valueType, final JsonDeserializer<?> referenceTypeDeserializer) {
    super(valueType);
    _referenceTypeDeserializer = referenceTypeDeserializer;
  }

  @Override
  public Optional<?> deserialize(final JsonParser jp, final DeserializationContext ctxt)
    throws IOException, JsonProcessingException {
    // Optional.of requires a non-null result from the inner deserializer.
    Object reference = _referenceTypeDeserializer.deserialize(jp, ctxt);
    return Optional.of(reference);
  }

  @Override
  public Optional<?> getNullValue() {
    return Optional.absent();
  }

  @Override
  public Optional<?> getEmptyValue() {
    return Optional.absent();
  }
}
