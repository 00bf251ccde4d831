// Stand-in for another plug-in's reader: maps a file one region of at most arraySize bytes at a time.
package cn.sharesdk.twitter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class MappedFileReader {
    private final FileChannel channel;
    private final int arraySize;
    private long offset;
    private byte[] array;

    public MappedFileReader(String path, int arraySize) throws IOException {
        channel = new RandomAccessFile(path, "r").getChannel();
        this.arraySize = arraySize;
    }

    // Maps the next region and returns its length, or -1 at the end.
    public int read() throws IOException {
        if (offset >= channel.size()) {
            channel.close();
            return -1;
        }
        array = new byte[(int) Math.min(arraySize, channel.size() - offset)];
        channel.map(FileChannel.MapMode.READ_ONLY, offset, array.length).get(array);
        offset += array.length;
        return array.length;
    }

    public byte[] getArray() {
        return array;
    }
}
