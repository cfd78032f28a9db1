// Stand-in for DataFixerUpper's DynamicOps: builds and reads one serialized format (only the shapes used here).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T createString(String value);

    T createBoolean(boolean value);

    T createList(Stream<T> elements);

    /** Keys are values made by {@link #createString}. */
    T createMap(Map<T, T> entries);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<T> get(T input, String key);
}
