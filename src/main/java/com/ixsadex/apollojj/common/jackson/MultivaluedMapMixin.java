/*
 * Mixed into a type, makes Jackson deserialize that type as MultivaluedMapImpl.
 */
package com.ixsadex.apollojj.common.jackson;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonDeserialize(as = MultivaluedMapImpl.class)
public abstract class MultivaluedMapMixin {
}
