/*
 * Stands in for the host platform's serialization factory: Kryo 5, writing each object with its
 * class name so that no registration is needed. Kryo is not thread-safe, so every output or input
 * gets its own instance.
 */
package com.kingdee.bos.qing.common.rpc.codec.serialization;

import java.io.InputStream;
import java.io.OutputStream;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.kingdee.bos.qing.common.rpc.codec.serialization.inbound.ObjectInput;
import com.kingdee.bos.qing.common.rpc.codec.serialization.outbound.ObjectOutput;

public final class SerializationFactory {

    private static final QRpcSerialization KRYO = new QRpcSerialization() {
        @Override
        public ObjectOutput getSerializeOutput(OutputStream out) {
            Kryo kryo = newKryo();
            Output output = new Output(out);
            return new ObjectOutput() {
                @Override
                public void writeObject(Object value) {
                    kryo.writeClassAndObject(output, value);
                }

                @Override
                public void flush() {
                    output.flush();
                }

                @Override
                public void close() {
                    output.close();
                }
            };
        }

        @Override
        public ObjectInput getDeserializeInput(InputStream in) {
            Kryo kryo = newKryo();
            Input input = new Input(in);
            return () -> kryo.readClassAndObject(input);
        }
    };

    private SerializationFactory() {
    }

    public static QRpcSerialization createSerialization(byte type) {
        if (type != SerializationType.KRYO.getType()) {
            throw new IllegalArgumentException("unsupported serialization type: " + type);
        }
        return KRYO;
    }

    private static Kryo newKryo() {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        return kryo;
    }
}
