/*
 * Plugs Guava Optional support into a Jackson 1.x ObjectMapper. When the module is registered,
 * setupModule adds one deserializer lookup and one serializer lookup, and Jackson asks each lookup
 * for a handler per requested type. Both check whether the raw class is Optional or a subtype of
 * it. If so, they return an Optional handler; any other type goes on to the base lookup. On
 * reading, the Optional handler wraps the deserializer Jackson already has for the Optional's type
 * parameter.
 */
package com.ixsadex.apollojj.common.jackson;

import com.google.common.base.Optional;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.BeanDescription;
import org.codehaus.jackson.map.BeanProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializerProvider;
import org.codehaus.jackson.map.Deserializers;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.Module;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.Serializers;
import org.codehaus.jackson.type.JavaType;

public class ApolloModule extends Module {

  @Override
  public String getModuleName() {
    // The mapper identifies the module by this name together with the version below.
    return "ApolloJackson";
  }

  @Override
  public Version version() {
    return new Version(0, 1, 0, "");
  }

  @Override
  public void setupModule(final Module.SetupContext setupContext) {
    setupContext.addDeserializers(new ApolloDeserializers());
    setupContext.addSerializers(new ApolloSerializers());
  }

  public static class ApolloDeserializers extends Deserializers.Base {
    @Override
    public JsonDeserializer<?> findBeanDeserializer(final JavaType type, final DeserializationConfig config,
                                                    final DeserializerProvider provider, final BeanDescription beanDesc,
                                                    final BeanProperty property) throws JsonMappingException {
      Class<?> raw = type.getRawClass();
      if (Optional.class.isAssignableFrom(raw)) {
        // This is the Optional's type parameter, e.g. String for Optional<String>. Its own
        // deserializer is looked up next and reused for the wrapped value.
        JavaType referenceType = type.containedType(0);
        return new OptionalDeserializer(type, provider.findTypedValueDeserializer(config, referenceType, property));
      }
      return super.findBeanDeserializer(type, config, provider, beanDesc, property);
    }
  }

  public static class ApolloSerializers extends Serializers.Base {
    @Override
    public JsonSerializer<?> findSerializer(SerializationConfig config, JavaType type, BeanDescription beanDesc,
                                            BeanProperty property) {
      Class<?> raw = type.getRawClass();
      if (Optional.class.isAssignableFrom(raw)) {
        return new OptionalSerializer();
      }
      return super.findSerializer(config, type, beanDesc, property);
    }
  }
}
