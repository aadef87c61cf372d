/*
 * Stands in for the host platform's compression factory: LZ4 block streams through lz4-java.
 */
package com.kingdee.bos.qing.common.rpc.codec.compression;

import java.io.InputStream;
import java.io.OutputStream;

import net.jpountz.lz4.LZ4BlockInputStream;
import net.jpountz.lz4.LZ4BlockOutputStream;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.xxhash.XXHashFactory;

public final class CompressionFactory {

    /** lz4-java's default block size and checksum seed, so that its default input reads the blocks. */
    private static final int BLOCK_SIZE = 1 << 16;
    private static final int CHECKSUM_SEED = 0x9747b28c;

    private static final Compression LZ4 = new Compression() {
        @Override
        public OutputStream createOutput(OutputStream out) {
            // syncFlush: flush() compresses and writes the data buffered so far as a block.
            return new LZ4BlockOutputStream(out, BLOCK_SIZE, LZ4Factory.fastestInstance().fastCompressor(),
                XXHashFactory.fastestInstance().newStreamingHash32(CHECKSUM_SEED).asChecksum(), true);
        }

        @Override
        public InputStream createInput(InputStream in) {
            // flush() writes whole blocks but only close() writes the end mark, so the end of the
            // input also ends the data.
            return new LZ4BlockInputStream(in, false);
        }
    };

    private CompressionFactory() {
    }

    public static Compression getCompression(byte type) {
        if (type != CompressionType.LZ4.getType()) {
            throw new IllegalArgumentException("unsupported compression type: " + type);
        }
        return LZ4;
    }
}
