package com.ixsadex.apollojj.pipeline.schema;

import com.ixsadex.apollojj.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.EnumProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.MapProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollojj.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollojj.pipeline.schema.Annotations.StringProperty;

import java.io.IOException;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

/**
 * Builds the JSON schema of a stage config class, or of any class whose fields carry
 * SchemaProperty, from its annotations and field types. Only fields with SchemaProperty become
 * properties, superclass fields first. A field's type annotation (StringProperty, ...) decides its
 * schema type; without one the Java type does: strings, chars, enums, patterns, dates and URIs are
 * strings, collections and arrays are arrays, maps are objects whose values share one schema, a
 * value typed Object may be anything, and any other class is a nested object built the same way.
 */
public class SchemaGenerator {
  private static final TypeFactory TYPES = TypeFactory.defaultInstance();

  // Reads the defaults that are written as JSON: those of arrays, objects and untyped values.
  private static final ObjectMapper DEFAULTS = new ObjectMapper();

  private static final Set<Class<?>> INTEGERS = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
      int.class, long.class, short.class, byte.class, Integer.class, Long.class, Short.class, Byte.class,
      BigInteger.class));

  private static final Set<Class<?>> NUMBERS = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
      double.class, float.class, Double.class, Float.class, BigDecimal.class, Number.class));

  private SchemaGenerator() {
  }

  /**
   * A class with Schema gets its title and description, and a required "type" property whose only
   * allowed value, and default, is the Schema type, so that a config written from the schema
   * reads back into this class.
   */
  public static ObjectType processObject(final Class<?> clazz) {
    return processObject(clazz, new HashSet<Class<?>>());
  }

  /**
   * inProgress holds the classes being built further up, so a class that contains itself ends in
   * a plain object instead of recursing forever.
   */
  private static ObjectType processObject(final Class<?> clazz, final Set<Class<?>> inProgress) {
    ObjectType object = ObjectType.create();
    if (!inProgress.add(clazz)) {
      return object;
    }

    Schema schema = clazz.getAnnotation(Schema.class);
    if (schema != null) {
      object.withTitle(schema.title()).withDescription(schema.description());
      object.withProperty("type", StringType.create().withTitle("Type")
          .withAllowedValues(schema.type()).withDefaultValue(schema.type()));
      object.withRequired("type");
    }

    SchemaPropertyGroups groups = clazz.getAnnotation(SchemaPropertyGroups.class);
    if (groups != null) {
      for (SchemaPropertyGroup group : groups.value()) {
        object.withPropertyGroup(group.label(), group.properties());
      }
    }

    for (Class<?> c : hierarchy(clazz)) {
      for (Field field : c.getDeclaredFields()) {
        SchemaProperty property = field.getAnnotation(SchemaProperty.class);
        if (property == null || Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        String name = propertyName(field, property);
        object.withProperty(name, processField(field, property, inProgress));
        if (property.required()) {
          object.withRequired(name);
        }
        if (!property.group().isEmpty()) {
          object.withPropertyGroup(property.group(), name);
        }
      }
    }

    inProgress.remove(clazz);
    return object;
  }

  /**
   * The field's JsonProperty name when given, else the SchemaProperty name, else the field name.
   */
  private static String propertyName(final Field field, final SchemaProperty property) {
    JsonProperty json = field.getAnnotation(JsonProperty.class);
    if (json != null && !json.value().isEmpty()) {
      return json.value();
    }
    if (!property.name().isEmpty()) {
      return property.name();
    }
    return field.getName();
  }

  // Superclasses first, Object left out.
  private static List<Class<?>> hierarchy(final Class<?> clazz) {
    LinkedList<Class<?>> classes = new LinkedList<>();
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      classes.addFirst(c);
    }
    return classes;
  }

  private static AnyType<?, ?> processField(final Field field, final SchemaProperty property,
                                            final Set<Class<?>> inProgress) {
    JavaType type = TYPES.constructType(field.getGenericType());
    AnyType<?, ?> schema;

    ArrayProperty arrayProperty = field.getAnnotation(ArrayProperty.class);
    MapProperty mapProperty = field.getAnnotation(MapProperty.class);
    if (arrayProperty != null || isArray(type)) {
      // A type annotation beside ArrayProperty describes the items.
      ArrayType<?> array = createArray(processValue(field, contentType(type), inProgress));
      if (arrayProperty != null && arrayProperty.minItems() >= 0) {
        array.withMinItems(arrayProperty.minItems());
      }
      if (arrayProperty != null && arrayProperty.maxItems() >= 0) {
        array.withMaxItems(arrayProperty.maxItems());
      }
      schema = array;
    } else if (mapProperty != null || type.isMapLikeType()) {
      ObjectType map = createMap(processValue(field, contentType(type), inProgress));
      if (mapProperty != null && mapProperty.minProperties() >= 0) {
        map.withMinProperties(mapProperty.minProperties());
      }
      if (mapProperty != null && mapProperty.maxProperties() >= 0) {
        map.withMaxProperties(mapProperty.maxProperties());
      }
      schema = map;
    } else {
      schema = processValue(field, type, inProgress);
    }

    schema.withTitle(property.title());
    schema.withDescription(property.description());
    schema.withHints(property.hints());
    if (!property.defaultValue().isEmpty()) {
      setDefault(schema, property.defaultValue(), field);
    }
    return schema;
  }

  /**
   * The schema of a value of the given type (null when unknown), with the field's type
   * annotations applied; for arrays and maps nested in the field they apply to the innermost
   * values.
   */
  private static AnyType<?, ?> processValue(final AnnotatedElement field, final JavaType type,
                                            final Set<Class<?>> inProgress) {
    if (isArray(type)) {
      return createArray(processValue(field, type.getContentType(), inProgress));
    }
    if (type != null && type.isMapLikeType()) {
      return createMap(processValue(field, type.getContentType(), inProgress));
    }

    Class<?> raw = type == null ? Object.class : type.getRawClass();
    if (field.isAnnotationPresent(StringProperty.class) || field.isAnnotationPresent(EnumProperty.class)
        || isString(raw)) {
      return stringType(field.getAnnotation(StringProperty.class), raw);
    }
    if (field.isAnnotationPresent(IntegerProperty.class) || INTEGERS.contains(raw)) {
      return integerType(field.getAnnotation(IntegerProperty.class));
    }
    if (field.isAnnotationPresent(NumberProperty.class) || NUMBERS.contains(raw)) {
      return numberType(field.getAnnotation(NumberProperty.class));
    }
    if (field.isAnnotationPresent(BooleanProperty.class) || raw == boolean.class || raw == Boolean.class) {
      BooleanType bool = BooleanType.create();
      BooleanProperty property = field.getAnnotation(BooleanProperty.class);
      // false is also the annotation's default, so only true says anything.
      if (property != null && property.defaultValue()) {
        bool.withDefaultValue(Boolean.TRUE);
      }
      return bool;
    }
    if (raw == Object.class) {
      return new AnyValueType();
    }
    return processObject(raw, inProgress);
  }

  private static boolean isString(final Class<?> raw) {
    return raw == String.class || raw == char.class || raw == Character.class || raw.isEnum()
        || raw == Pattern.class || Date.class.isAssignableFrom(raw) || Calendar.class.isAssignableFrom(raw)
        || raw == URI.class || raw == URL.class;
  }

  private static boolean isArray(final JavaType type) {
    return type != null && (type.isCollectionLikeType() || type.isArrayType());
  }

  private static JavaType contentType(final JavaType type) {
    if (isArray(type) || type.isMapLikeType()) {
      return type.getContentType();
    }
    return null;
  }

  /**
   * Enums allow the names they are written with: their JsonValue method's result, else name().
   */
  private static StringType stringType(final StringProperty property, final Class<?> raw) {
    StringType string = StringType.create();
    if (raw.isEnum()) {
      string.withAllowedValues(enumValues(raw));
    } else if (raw == Pattern.class) {
      string.withFormat("regex");
    } else if (Date.class.isAssignableFrom(raw) || Calendar.class.isAssignableFrom(raw)) {
      string.withFormat("date-time");
    } else if (raw == URI.class) {
      string.withFormat("uri");
    } else if (raw == URL.class) {
      string.withFormat("url");
    }

    if (property != null) {
      string.withAllowedValues(property.allowedValues());
      if (!property.format().isEmpty()) {
        string.withFormat(property.format());
      }
      if (property.minLength() >= 0) {
        string.withMinLength(property.minLength());
      }
      if (property.maxLength() >= 0) {
        string.withMaxLength(property.maxLength());
      }
      if (!property.pattern().isEmpty()) {
        string.withPattern(property.pattern());
      }
      if (!property.defaultValue().isEmpty()) {
        string.withDefaultValue(property.defaultValue());
      }
    }
    return string;
  }

  private static String[] enumValues(final Class<?> enumClass) {
    Method jsonValue = null;
    for (Method method : enumClass.getMethods()) {
      if (method.isAnnotationPresent(JsonValue.class) && method.getParameterTypes().length == 0) {
        jsonValue = method;
      }
    }
    Object[] constants = enumClass.getEnumConstants();
    String[] values = new String[constants.length];
    for (int i = 0; i < constants.length; i++) {
      try {
        values[i] = jsonValue != null ? String.valueOf(jsonValue.invoke(constants[i]))
            : ((Enum<?>) constants[i]).name();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot read the JSON value of " + constants[i], e);
      }
    }
    return values;
  }

  // Long.MIN_VALUE, Long.MAX_VALUE and 0 are the annotation's "not set" defaults.
  private static IntegerType integerType(final IntegerProperty property) {
    IntegerType integer = IntegerType.create();
    if (property != null) {
      for (long value : property.allowedValues()) {
        integer.withAllowedValues(value);
      }
      if (property.minimum() != Long.MIN_VALUE) {
        integer.withMinimum(property.minimum(), property.exclusiveMinimum());
      }
      if (property.maximum() != Long.MAX_VALUE) {
        integer.withMaximum(property.maximum(), property.exclusiveMaximum());
      }
      if (property.multipleOf() != 0) {
        integer.withMultipleOf(property.multipleOf());
      }
    }
    return integer;
  }

  // Double.MIN_VALUE, Double.MAX_VALUE and 0 are the annotation's "not set" defaults.
  private static NumberType numberType(final NumberProperty property) {
    NumberType number = NumberType.create();
    if (property != null) {
      for (double value : property.allowedValues()) {
        number.withAllowedValues(value);
      }
      if (property.minimum() != Double.MIN_VALUE) {
        number.withMinimum(property.minimum(), property.exclusiveMinimum());
      }
      if (property.maximum() != Double.MAX_VALUE) {
        number.withMaximum(property.maximum(), property.exclusiveMaximum());
      }
      if (property.multipleOf() != 0) {
        number.withMultipleOf(property.multipleOf());
      }
    }
    return number;
  }

  private static ObjectType createMap(final AnyType<?, ?> values) {
    return ObjectType.create().withAdditionalProperties(values);
  }

  private static ArrayType<?> createArray(final AnyType<?, ?> items) {
    if (items instanceof StringType) {
      return ArrayType.createStringArray((StringType) items);
    } else if (items instanceof IntegerType) {
      return ArrayType.createIntegerArray((IntegerType) items);
    } else if (items instanceof NumberType) {
      return ArrayType.createNumberArray((NumberType) items);
    } else if (items instanceof BooleanType) {
      return ArrayType.createBooleanArray((BooleanType) items);
    } else if (items instanceof ArrayType) {
      return ArrayType.createArrayArray((ArrayType<?>) items);
    } else if (items instanceof ObjectType) {
      return ArrayType.createObjectArray((ObjectType) items);
    }
    final AnyValueType anyItems = (AnyValueType) items;
    return new ArrayType<Object>() {
      @Override
      public AnyValueType getItems() {
        return anyItems;
      }
    };
  }

  /**
   * The SchemaProperty default is text: converted to the property's type, and read as JSON for
   * arrays, objects and untyped values.
   */
  @SuppressWarnings("unchecked")
  private static void setDefault(final AnyType<?, ?> schema, final String text, final Field field) {
    try {
      if (schema instanceof StringType) {
        ((StringType) schema).withDefaultValue(text);
      } else if (schema instanceof IntegerType) {
        ((IntegerType) schema).withDefaultValue(Long.valueOf(text.trim()));
      } else if (schema instanceof NumberType) {
        ((NumberType) schema).withDefaultValue(Double.valueOf(text.trim()));
      } else if (schema instanceof BooleanType) {
        String value = text.trim();
        if (!value.equals("true") && !value.equals("false")) {
          throw new IllegalArgumentException("not a boolean");
        }
        ((BooleanType) schema).withDefaultValue(Boolean.valueOf(value));
      } else if (schema instanceof AnyValueType) {
        ((AnyValueType) schema).withDefaultValue(readAnyValue(text));
      } else if (schema instanceof ArrayType) {
        ((ArrayType<Object>) schema).withDefaultValue(DEFAULTS.readValue(text, List.class));
      } else {
        ((ObjectType) schema).withDefaultValue(DEFAULTS.readValue(text, Map.class));
      }
    } catch (IllegalArgumentException | IOException e) {
      throw new IllegalArgumentException("Default value '" + text + "' of " + field.getDeclaringClass().getName()
          + "." + field.getName() + " does not fit its " + schema.getType() + " schema", e);
    }
  }

  // JSON text gives its value (5, true, "a"), any other text is the string itself.
  private static Object readAnyValue(final String text) {
    try {
      return DEFAULTS.readValue(text, Object.class);
    } catch (IOException e) {
      return text;
    }
  }

  /**
   * The schema of a value of any JSON type, such as a field typed Object: it has no "type" key,
   * which JSON Schema reads as "anything", and the validator has nothing to check.
   */
  private static class AnyValueType extends AnyType<Object, AnyValueType> {
    @Override
    protected AnyValueType getThis() {
      return this;
    }

    @Override
    public SchemaTypes getType() {
      return null;
    }
  }
}
