package com.ixsadex.apollojj.common.jackson;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.ixsadex.apollojj.common.error.RESTError;
import com.netflix.governator.lifecycle.ClasspathScanner;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.Module;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.deser.BeanDeserializerBuilder;
import org.codehaus.jackson.map.deser.BeanDeserializerModifier;
import org.codehaus.jackson.map.introspect.AnnotatedMember;
import org.codehaus.jackson.map.introspect.AnnotatedMethod;
import org.codehaus.jackson.map.introspect.BasicBeanDescription;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.map.module.SimpleAbstractTypeResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the ObjectMapper shared by the service, its clients and its stores: Guava Optional
 * support, the error mixins, and every StageConfig subtype named with
 * JsonTypeName. Unknown properties are skipped on read, so JSON written by a getter that has no
 * matching creator parameter (e.g. ErrorType's id, RESTError's errorMessage), or by another
 * version, still reads back.
 */
public class ObjectMapperFactory {
  private static final Logger LOG = LoggerFactory.getLogger(ObjectMapperFactory.class);

  /**
   * Named, not referenced, so this class does not depend on the pipeline classes; when they are
   * not on the classpath no subtypes are registered.
   */
  private static final String STAGE_CONFIG_CLASS = "com.ixsadex.apollojj.pipeline.StageConfig";

  /**
   * The classpath is scanned once, on the first create.
   */
  private static final Supplier<List<Class<?>>> stageConfigTypes = Suppliers.memoize(new Supplier<List<Class<?>>>() {
    @Override
    public List<Class<?>> get() {
      return findStageConfigTypes();
    }
  });

  private ObjectMapperFactory() {
  }

  public static ObjectMapper create() {
    ObjectMapper mapper = new ObjectMapper();
    // For reading only, so that writing keeps a throwable's "cause".
    mapper.setDeserializationConfig(
        mapper.getDeserializationConfig().withAnnotationIntrospector(new ThrowableCauseIgnoringIntrospector()));
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.registerModule(new ApolloModule());
    mapper.registerModule(new ReadFixesModule());

    addMixIn(mapper, RESTError.class, RESTErrorMixin.class);
    addMixIn(mapper, Throwable.class, ThrowableMixin.class);
    addMixIn(mapper, MultivaluedMap.class, MultivaluedMapMixin.class);

    List<Class<?>> types = stageConfigTypes.get();
    mapper.registerSubtypes(types.toArray(new Class<?>[types.size()]));
    return mapper;
  }

  public static void addMixIn(ObjectMapper mapper, Class<?> target, Class<?> mixIn) {
    mapper.getSerializationConfig().addMixInAnnotations(target, mixIn);
    mapper.getDeserializationConfig().addMixInAnnotations(target, mixIn);
  }

  private static List<Class<?>> findStageConfigTypes() {
    ClassLoader classLoader = ObjectMapperFactory.class.getClassLoader();
    Class<?> stageConfigClass;
    try {
      stageConfigClass = Class.forName(STAGE_CONFIG_CLASS, false, classLoader);
    } catch (ClassNotFoundException | LinkageError e) {
      LOG.debug("No {} on the classpath, no stage config subtypes registered", STAGE_CONFIG_CLASS);
      return Collections.emptyList();
    }

    List<Class<? extends Annotation>> annotations = new ArrayList<>();
    annotations.add(JsonTypeName.class);
    ClasspathScanner scanner = new ClasspathScanner(Collections.singletonList("com.ixsadex"), annotations, classLoader);

    List<Class<?>> types = new ArrayList<>();
    for (Class<?> aClass : scanner.getClasses()) {
      if (stageConfigClass.isAssignableFrom(aClass) && aClass.isAnnotationPresent(JsonTypeName.class)) {
        types.add(aClass);
      }
    }
    LOG.debug("Registering {} stage config subtypes", types.size());
    return Collections.unmodifiableList(types);
  }

  /**
   * Fixes for reading with Jackson 1.9. A MultivaluedMap property fails with "No default
   * constructor found" when only MultivaluedMapMixin's "as" names the implementation, because the
   * creator is looked up on the interface; the interface is mapped to MultivaluedMapImpl. A
   * throwable's "cause" is read through initCause, which throws for one built with a cause
   * argument (RESTError always is), so it is skipped instead.
   */
  static class ReadFixesModule extends Module {
    @Override
    public String getModuleName() {
      return "ApolloReadFixes";
    }

    @Override
    public Version version() {
      return new Version(0, 1, 0, "");
    }

    @Override
    public void setupModule(Module.SetupContext setupContext) {
      SimpleAbstractTypeResolver resolver = new SimpleAbstractTypeResolver();
      resolver.addMapping(MultivaluedMap.class, MultivaluedMapImpl.class);
      setupContext.addAbstractTypeResolver(resolver);

      setupContext.addBeanDeserializerModifier(new BeanDeserializerModifier() {
        @Override
        public BeanDeserializerBuilder updateBuilder(DeserializationConfig config, BasicBeanDescription beanDesc,
                                                     BeanDeserializerBuilder builder) {
          if (Throwable.class.isAssignableFrom(beanDesc.getBeanClass())) {
            builder.removeProperty("cause");
            builder.addIgnorable("cause");
          }
          return builder;
        }
      });
    }
  }

  /**
   * Jackson 1.x also takes Throwable's non-public setCause as a setter of "cause" (it keeps a
   * hidden setter when the getter is public), and making it accessible fails on Java 9 and later,
   * so no Throwable, RESTError included, could be read. It is ignored.
   */
  static class ThrowableCauseIgnoringIntrospector extends JacksonAnnotationIntrospector {
    @Override
    public boolean hasIgnoreMarker(AnnotatedMember member) {
      if (member instanceof AnnotatedMethod && member.getDeclaringClass() == Throwable.class
          && "setCause".equals(member.getName()) && ((AnnotatedMethod) member).getParameterCount() == 1) {
        return true;
      }
      return super.hasIgnoreMarker(member);
    }
  }
}
