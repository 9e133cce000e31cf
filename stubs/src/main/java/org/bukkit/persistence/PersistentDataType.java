// Stand-in for the Paper server API: only what LotN calls.
package org.bukkit.persistence;

/** A stored value's type; the stand-in stores the complex value itself, so both sides are one class. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new Primitive<>(byte[].class);
    PersistentDataType<Byte, Boolean> BOOLEAN = new BooleanType();

    Class<P> getPrimitiveType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        Primitive(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getPrimitiveType() {
            return type;
        }

        @Override
        public T toPrimitive(T complex, PersistentDataAdapterContext context) {
            return complex;
        }

        @Override
        public T fromPrimitive(T primitive, PersistentDataAdapterContext context) {
            return primitive;
        }
    }

    final class BooleanType implements PersistentDataType<Byte, Boolean> {
        @Override
        public Class<Byte> getPrimitiveType() {
            return Byte.class;
        }

        @Override
        public Byte toPrimitive(Boolean complex, PersistentDataAdapterContext context) {
            return (byte) (complex ? 1 : 0);
        }

        @Override
        public Boolean fromPrimitive(Byte primitive, PersistentDataAdapterContext context) {
            return primitive != 0;
        }
    }
}
