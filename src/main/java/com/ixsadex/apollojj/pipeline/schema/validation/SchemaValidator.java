package com.ixsadex.apollojj.pipeline.schema.validation;

import com.ixsadex.apollojj.pipeline.StageConfig;
import com.ixsadex.apollojj.pipeline.schema.AnyType;
import com.ixsadex.apollojj.pipeline.schema.ArrayType;
import com.ixsadex.apollojj.pipeline.schema.BooleanType;
import com.ixsadex.apollojj.pipeline.schema.IntegerType;
import com.ixsadex.apollojj.pipeline.schema.NumberType;
import com.ixsadex.apollojj.pipeline.schema.ObjectType;
import com.ixsadex.apollojj.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollojj.pipeline.schema.StringType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.util.StdDateFormat;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Checks stage configs against the schema SchemaGenerator builds for their class, and builds new
 * configs from that schema's defaults. A config is checked in its JSON form, as the given mapper
 * writes it; JSON null counts as a missing value.
 */
public class SchemaValidator {
  private final ObjectMapper mapper;

  public SchemaValidator(final ObjectMapper mapper) {
    this.mapper = mapper;
  }

  /**
   * First fills every missing or null value that has a schema default, in nested objects and in
   * array items too, so a regex rule without "group" gets 0 and a field mapping without
   * "operation" gets "copy". Then checks required values, types, allowed values and the string,
   * number, array and map limits. When a default was filled in, the config is read back from its
   * completed JSON and the given instance takes over the state of that copy, so whatever the
   * caller stores or runs afterwards carries the defaults. A default can not be told apart from a
   * primitive field's zero or false, so those stay as they are.
   *
   * @throws RESTValidationError with every error found; the config is then left unchanged
   */
  public void validateStageConfig(final StageConfig config) throws RESTValidationError {
    ObjectType schema = SchemaGenerator.processObject(config.getClass());
    ObjectNode json = mapper.valueToTree(config);

    boolean filled = fillDefaults(schema, json);

    List<ValidationError> errors = new ArrayList<>();
    validateObject(schema, json, "", errors);
    ValidationResult result = new ValidationResult(json, errors);
    if (!result.isValid()) {
      throw new RESTValidationError(result.getErrors());
    }

    if (filled) {
      StageConfig completed;
      try {
        completed = mapper.readValue(json, config.getClass());
      } catch (IOException e) {
        throw new IllegalStateException("Could not apply the schema defaults to " + json, e);
      }
      copyState(completed, config);
    }
  }

  /**
   * A config of the given class built from its schema: each property with a default gets it,
   * arrays and maps without one start empty, everything else stays missing. The config has no id.
   */
  public <T extends StageConfig> T newDefaultStageConfig(final Class<T> clazz) throws IOException {
    ObjectType schema = SchemaGenerator.processObject(clazz);
    ObjectNode json = mapper.createObjectNode();
    for (Map.Entry<String, AnyType> property : schema.getProperties().entrySet()) {
      AnyType<?, ?> type = property.getValue();
      if (type.getDefaultValue() != null) {
        json.put(property.getKey(), mapper.valueToTree(type.getDefaultValue()));
      } else if (type instanceof ArrayType) {
        json.putArray(property.getKey());
      } else if (type instanceof ObjectType && ((ObjectType) type).getAdditionalProperties() instanceof AnyType) {
        json.putObject(property.getKey());
      }
    }
    // A class without Schema has no "type" property, but its JSON still needs the type id.
    if (!json.has("type") && StageConfig.getType(clazz) != null) {
      json.put("type", StageConfig.getType(clazz));
    }
    return mapper.readValue(json, clazz);
  }

  /**
   * Compiles a regular expression from a config, naming the field it came from when it does not
   * compile. A null regex gives null, leaving a missing value to the schema's required check.
   */
  public static Pattern parseRegex(final String field, final String regex) throws RESTValidationError {
    if (regex == null) {
      return null;
    }
    try {
      return Pattern.compile(regex);
    } catch (PatternSyntaxException e) {
      throw new RESTValidationError(new ValidationError(field, regex, ValidationError.INVALID_REGEX_VALUE, e));
    }
  }

  private boolean fillDefaults(final ObjectType schema, final ObjectNode json) {
    boolean filled = false;
    Map<String, AnyType> properties = schema.getProperties();
    Object additional = schema.getAdditionalProperties();
    Iterator<Map.Entry<String, JsonNode>> fields = json.getFields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> field = fields.next();
      AnyType<?, ?> type = properties.get(field.getKey());
      if (type == null && additional instanceof AnyType) {
        type = (AnyType<?, ?>) additional;
      }
      if (type != null) {
        filled |= fillNestedDefaults(type, field.getValue());
      }
    }

    for (Map.Entry<String, AnyType> property : properties.entrySet()) {
      JsonNode value = json.get(property.getKey());
      Object defaultValue = property.getValue().getDefaultValue();
      if ((value == null || value.isNull()) && defaultValue != null) {
        json.put(property.getKey(), mapper.valueToTree(defaultValue));
        filled = true;
      }
    }
    return filled;
  }

  private boolean fillNestedDefaults(final AnyType<?, ?> type, final JsonNode value) {
    boolean filled = false;
    if (type instanceof ObjectType && value.isObject()) {
      filled = fillDefaults((ObjectType) type, (ObjectNode) value);
    } else if (type instanceof ArrayType && value.isArray()) {
      for (JsonNode item : value) {
        filled |= fillNestedDefaults(((ArrayType<?>) type).getItems(), item);
      }
    }
    return filled;
  }

  // value is never null or JSON null here.
  private void validate(final AnyType<?, ?> type, final JsonNode value, final String path,
                        final List<ValidationError> errors) {
    if (type instanceof ObjectType) {
      validateObject((ObjectType) type, value, path, errors);
    } else if (type instanceof ArrayType) {
      validateArray((ArrayType<?>) type, value, path, errors);
    } else if (type instanceof StringType) {
      validateString((StringType) type, value, path, errors);
    } else if (type instanceof IntegerType) {
      validateInteger((IntegerType) type, value, path, errors);
    } else if (type instanceof NumberType) {
      validateNumber((NumberType) type, value, path, errors);
    } else if (type instanceof BooleanType) {
      if (!value.isBoolean()) {
        errors.add(new ValidationError(path, value, ValidationError.VALUE_NOT_BOOLEAN));
      } else if (!isAllowed(type, value.getBooleanValue())) {
        errors.add(new ValidationError(path, value, ValidationError.VALUE_NOT_ALLOWED));
      }
    }
  }

  /**
   * Keys without a property schema are checked against the additionalProperties schema, refused
   * when it is false, and otherwise allowed.
   */
  private void validateObject(final ObjectType type, final JsonNode value, final String path,
                              final List<ValidationError> errors) {
    if (!value.isObject()) {
      errors.add(new ValidationError(path, value, ValidationError.VALUE_NOT_MAP));
      return;
    }

    Set<String> required = type.getRequired();
    if (required != null) {
      for (String name : required) {
        JsonNode field = value.get(name);
        if (field == null || field.isNull()) {
          errors.add(new ValidationError(child(path, name), null, ValidationError.VALUE_REQUIRED));
        }
      }
    }

    Map<String, AnyType> properties = type.getProperties();
    Object additional = type.getAdditionalProperties();
    Iterator<Map.Entry<String, JsonNode>> fields = value.getFields();
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> field = fields.next();
      String fieldPath = child(path, field.getKey());
      AnyType<?, ?> fieldType = properties.get(field.getKey());
      if (fieldType == null) {
        if (Boolean.FALSE.equals(additional)) {
          errors.add(new ValidationError(fieldPath, field.getValue(), ValidationError.FIELD_NOT_ALLOWED));
          continue;
        } else if (additional instanceof AnyType) {
          fieldType = (AnyType<?, ?>) additional;
        }
      }
      if (fieldType != null && !field.getValue().isNull()) {
        validate(fieldType, field.getValue(), fieldPath, errors);
      }
    }

    if (type.getMinProperties() != null && value.size() < type.getMinProperties()) {
      errors.add(new ValidationError(path, value, ValidationError.MAP_TOO_SMALL));
    }
    if (type.getMaxProperties() != null && value.size() > type.getMaxProperties()) {
      errors.add(new ValidationError(path, value, ValidationError.MAP_TOO_LARGE));
    }
  }

  // Null items are let through, like null property values.
  private void validateArray(final ArrayType<?> type, final JsonNode value, final String path,
                             final List<ValidationError> errors) {
    if (!value.isArray()) {
      errors.add(new ValidationError(path, value, ValidationError.VALUE_NOT_ARRAY));
      return;
    }
    if (type.getMinItems() != null && value.size() < type.getMinItems()) {
      errors.add(new ValidationError(path, value, ValidationError.ARRAY_TOO_SMALL));
    }
    if (type.getMaxItems() != null && value.size() > type.getMaxItems()) {
      errors.add(new ValidationError(path, value, ValidationError.ARRAY_TOO_LARGE));
    }
    for (int i = 0; i < value.size(); i++) {
      if (!value.get(i).isNull()) {
        validate(type.getItems(), value.get(i), path + "[" + i + "]", errors);
      }
    }
  }

  /**
   * The pattern needs a match somewhere in the value, as in JSON Schema. Formats checked: regex,
   * uri, url, date and date-time; dates may also be numbers, which is how the mapper writes a
   * Date by default.
   */
  private void validateString(final StringType type, final JsonNode value, final String path,
                              final List<ValidationError> errors) {
    String format = type.getFormat();
    boolean date = "date".equals(format) || "date-time".equals(format);
    if (date && value.isIntegralNumber()) {
      return;
    }
    if (!value.isTextual()) {
      errors.add(new ValidationError(path, value, ValidationError.VALUE_NOT_STRING));
      return;
    }

    String text = value.getTextValue();
    if (!isAllowed(type, text)) {
      errors.add(new ValidationError(path, value, ValidationError.VALUE_NOT_ALLOWED));
    }
    if (type.getMinLength() != null && text.length() < type.getMinLength()) {
      errors.add(new ValidationError(path, value, ValidationError.STRING_VALUE_TOO_SHORT));
    }
    if (type.getMaxLength() != null && text.length() > type.getMaxLength()) {
      errors.add(new ValidationError(path, value, ValidationError.STRING_VALUE_TOO_LONG));
    }
    if (type.getPattern() != null && !Pattern.compile(type.getPattern()).matcher(text).find()) {
      errors.add(new ValidationError(path, value, ValidationError.STRING_VALUE_NOT_MATCH));
    }

    if (format == null) {
      return;
    }
    try {
      switch (format) {
        case "regex":
          Pattern.compile(text);
          break;
        case "uri":
          new URI(text);
          break;
        case "url":
          new URL(text);
          break;
        case "date":
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
          dateFormat.setLenient(false);
          dateFormat.parse(text);
          break;
        case "date-time":
          new StdDateFormat().parse(text);
          break;
        default:
          break;
      }
    } catch (PatternSyntaxException e) {
      errors.add(new ValidationError(path, value, ValidationError.INVALID_REGEX_VALUE, e));
    } catch (URISyntaxException e) {
      errors.add(new ValidationError(path, value, ValidationError.INVALID_URI_VALUE, e));
    } catch (MalformedURLException e) {
      errors.add(new ValidationError(path, value, ValidationError.INVALID_URL_VALUE, e));
    } catch (ParseException e) {
      errors.add(new ValidationError(path, value, ValidationError.INVALID_DATE_VALUE, e));
    }
  }

  // A number without a fraction, like 3.0, counts as an integer.
  private void validateInteger(final IntegerType type, final JsonNode value, final String path,
                               final List<ValidationError> errors) {
    if (!value.isIntegralNumber()
        && !(value.isFloatingPointNumber() && value.getDoubleValue() == Math.rint(value.getDoubleValue()))) {
      errors.add(new ValidationError(path, value, ValidationError.VALUE_NOT_INTEGER));
      return;
    }
    long number = value.getLongValue();
    if (!isAllowed(type, number)) {
      errors.add(new ValidationError(path, value, ValidationError.VALUE_NOT_ALLOWED));
    }
    Long minimum = type.getMinimum();
    if (minimum != null && (number < minimum || (Boolean.TRUE.equals(type.getExclusiveMinimum()) && number == minimum))) {
      errors.add(new ValidationError(path, value, ValidationError.NUMBER_TOO_SMALL));
    }
    Long maximum = type.getMaximum();
    if (maximum != null && (number > maximum || (Boolean.TRUE.equals(type.getExclusiveMaximum()) && number == maximum))) {
      errors.add(new ValidationError(path, value, ValidationError.NUMBER_TOO_LARGE));
    }
    Long multipleOf = type.getMultipleOf();
    if (multipleOf != null && multipleOf != 0 && number % multipleOf != 0) {
      errors.add(new ValidationError(path, value, ValidationError.NUMBER_NOT_MULTIPLE));
    }
  }

  private void validateNumber(final NumberType type, final JsonNode value, final String path,
                              final List<ValidationError> errors) {
    if (!value.isNumber()) {
      errors.add(new ValidationError(path, value, ValidationError.VALUE_NOT_NUMBER));
      return;
    }
    double number = value.getDoubleValue();
    if (!isAllowed(type, number)) {
      errors.add(new ValidationError(path, value, ValidationError.VALUE_NOT_ALLOWED));
    }
    Double minimum = type.getMinimum();
    if (minimum != null && (number < minimum || (Boolean.TRUE.equals(type.getExclusiveMinimum()) && number == minimum))) {
      errors.add(new ValidationError(path, value, ValidationError.NUMBER_TOO_SMALL));
    }
    Double maximum = type.getMaximum();
    if (maximum != null && (number > maximum || (Boolean.TRUE.equals(type.getExclusiveMaximum()) && number == maximum))) {
      errors.add(new ValidationError(path, value, ValidationError.NUMBER_TOO_LARGE));
    }
    Double multipleOf = type.getMultipleOf();
    if (multipleOf != null && multipleOf != 0) {
      // Allows for the rounding of binary fractions, so 0.3 is a multiple of 0.1.
      double quotient = number / multipleOf;
      if (Math.abs(quotient - Math.rint(quotient)) > 1e-9) {
        errors.add(new ValidationError(path, value, ValidationError.NUMBER_NOT_MULTIPLE));
      }
    }
  }

  private static boolean isAllowed(final AnyType<?, ?> type, final Object value) {
    Set<?> allowed = type.getAllowedValues();
    return allowed == null || allowed.contains(value);
  }

  private static String child(final String path, final String name) {
    return path.isEmpty() ? name : path + "." + name;
  }

  /**
   * Sets every instance field of target, final ones included, to source's value, so target
   * becomes a copy of source, derived fields and all. Both are of the same class.
   */
  private static void copyState(final Object source, final Object target) {
    for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        try {
          field.setAccessible(true);
          field.set(target, field.get(source));
        } catch (IllegalAccessException | RuntimeException e) {
          throw new IllegalStateException("Could not apply the schema defaults to " + target.getClass().getName()
              + "." + field.getName(), e);
        }
      }
    }
  }
}
