/*
 * Lets Camel routes write any object as JSON and read JSON back into one fixed type, both through
 * the supplied Jackson ObjectMapper.
 */
package com.ixsadex.apollojj.pipeline;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.camel.Exchange;
import org.apache.camel.spi.DataFormat;
import org.codehaus.jackson.map.ObjectMapper;

public class JacksonCamelDataFormat implements DataFormat {

  private final ObjectMapper mapper;
  private final Class<?> unmarshalType;

  public JacksonCamelDataFormat(ObjectMapper mapper, Class<?> unmarshalType) {
    this.mapper = mapper;
    this.unmarshalType = unmarshalType;
  }

  @Override
  public void marshal(Exchange exchange, Object graph, OutputStream stream) throws Exception {
    mapper.writeValue(stream, graph);
  }

  @Override
  public Object unmarshal(Exchange exchange, InputStream stream) throws Exception {
    // The Camel exchange is not consulted; every unmarshal produces an instance of unmarshalType.
    return mapper.readValue(stream, unmarshalType);
  }
}
