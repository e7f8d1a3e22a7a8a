/*
 * Sits between an extractor and a TrackOutput. For text formats the decoder factory supports, it
 * decodes subtitle samples itself and forwards them downstream as encoded cue samples; other
 * formats pass straight through. Bytes for a decoded track pile up in a growable buffer between
 * readIndex and writeIndex. sampleMetadata then finds one sample's bytes there and parses them,
 * and each parsed result is encoded and written to the delegate as its own data plus metadata.
 * format() must come first, since it picks the decoder and records the format that output timing
 * relies on.
 */
package app.subtitle;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.TrackOutput;

import java.io.EOFException;
import java.io.IOException;

final class SubtitleTrackOutput implements TrackOutput {
    /**
     * Null means pass-through for the current format.
     */
    private SubtitleDecoder decoder;
    private Format format;
    private final TrackOutput delegate;
    private final SubtitleDecoder.Factory decoderFactory;
    private int readIndex;
    private int writeIndex;
    /**
     * Pending bytes lie between readIndex and writeIndex; metadata for each sample consumes them.
     */
    private byte[] buffer = Util.EMPTY_BYTE_ARRAY;
    private final SampleEncoder encoder = new SampleEncoder();
    private final ParsableByteArray scratch = new ParsableByteArray();

    public SubtitleTrackOutput(TrackOutput delegate, SubtitleDecoder.Factory decoderFactory) {
        this.delegate = delegate;
        this.decoderFactory = decoderFactory;
    }

    // Moves the pending bytes to the start of the buffer, growing it when they and the new bytes do not fit.
    private void ensureCapacity(int bytesToAppend) {
        if (buffer.length - writeIndex >= bytesToAppend) {
            return;
        }
        int validBytes = writeIndex - readIndex;
        int requiredLength = validBytes + bytesToAppend;
        // For example, 10 pending bytes, 30 to append and a 32-byte buffer give a required 40 and
        // a target of max(20, 40) = 40, so a new array is made. Doubling the pending size spreads
        // out reallocations.
        int targetLength = Math.max(validBytes * 2, requiredLength);
        byte[] backing = buffer;
        if (targetLength > backing.length) {
            byte[] newBacking = new byte[targetLength];
            System.arraycopy(backing, readIndex, newBacking, 0, validBytes);
            backing = newBacking;
        } else {
            // The buffer is big enough, so the pending bytes are only compacted; System.arraycopy
            // copies overlapping ranges correctly.
            System.arraycopy(backing, readIndex, backing, 0, validBytes);
        }
        readIndex = 0;
        writeIndex = validBytes;
        buffer = backing;
    }

    @Override
    public void sampleData(ParsableByteArray data, int length, int sampleFlags) {
        if (decoder == null) {
            delegate.sampleData(data, length, sampleFlags);
        } else {
            ensureCapacity(length);
            data.readBytes(buffer, writeIndex, length);
            writeIndex = writeIndex + length;
        }
    }

    @Override
    public int sampleData(DataReader dataReader, int length, boolean allowEndOfInput, int sampleFlags) throws IOException {
        if (decoder == null) {
            return delegate.sampleData(dataReader, length, allowEndOfInput, sampleFlags);
        }
        ensureCapacity(length);
        // The reader may return fewer bytes than asked, and only those advance writeIndex.
        int read = dataReader.read(buffer, writeIndex, length);
        if (read == C.RESULT_END_OF_INPUT) {
            if (allowEndOfInput) {
                return C.RESULT_END_OF_INPUT;
            }
            throw new EOFException();
        }
        writeIndex = writeIndex + read;
        return read;
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, TrackOutput.CryptoData cryptoData) {
        if (decoder == null) {
            delegate.sampleMetadata(timeUs, flags, size, offset, cryptoData);
            return;
        }
        Assertions.checkArgument(cryptoData == null, "DRM on subtitles is not supported");
        // offset counts the bytes written after this sample ends: writeIndex 100, offset 0 and
        // size 40 give a start of 60.
        final int sampleStartIndex = (writeIndex - offset) - size;
        decoder.parse(
            buffer,
            sampleStartIndex,
            size,
            SubtitleDecoder.Options.defaults(),
            sample -> onSample(timeUs, flags, (SubtitleSample) sample)
        );
        // Bytes up to the end of this sample are consumed, and any later ones stay pending. An
        // empty buffer restarts at index 0 so its front is reused.
        readIndex = sampleStartIndex + size;
        if (readIndex == writeIndex) {
            readIndex = 0;
            writeIndex = 0;
        }
    }

    private void onSample(long timeUs, int flags, SubtitleSample sample) {
        outputSample(sample, timeUs, flags);
    }

    private void outputSample(SubtitleSample sample, long timeUs, int flags) {
        // format() must have set a format before any parsed sample arrives.
        Assertions.checkStateNotNull(this.format);
        byte[] encodedSample = encoder.encode(sample.cues, sample.durationUs);
        scratch.reset(encodedSample);
        // The encoded bytes are written just before their metadata, so the metadata uses offset 0
        // and the encoded length as its size.
        delegate.sampleData(scratch, encodedSample.length);
        long adjustedTimeUs = timeUs;
        long startTimeUs = sample.startTimeUs;
        if (startTimeUs == C.TIME_UNSET) {
            // Without its own start time the sample keeps the incoming timestamp.
            Assertions.checkState(this.format.subsampleOffsetUs == Long.MAX_VALUE);
        } else {
            long subsampleOffsetUs = this.format.subsampleOffsetUs;
            // With format.subsampleOffsetUs at Long.MAX_VALUE, the sample start is relative to the
            // incoming timestamp; otherwise it is relative to format.subsampleOffsetUs. For example,
            // subsampleOffsetUs of 1000000 and a start of 500 give 1000500 whatever timeUs is.
            adjustedTimeUs = subsampleOffsetUs == Long.MAX_VALUE ? timeUs + startTimeUs : subsampleOffsetUs + startTimeUs;
        }
        delegate.sampleMetadata(adjustedTimeUs, flags, encodedSample.length, 0, null);
    }

    @Override
    public void format(Format format) {
        Format cueFormat;
        Assertions.checkNotNull(format.sampleMimeType);
        // Formats must have a sampleMimeType that MimeTypes.getTrackType maps to C.TRACK_TYPE_TEXT; anything else fails the check.
        Assertions.checkArgument(MimeTypes.getTrackType(format.sampleMimeType) == C.TRACK_TYPE_TEXT);
        if (!format.equals(this.format)) {
            this.format = format;
            // The decoder is recreated only when the format changes, so an equal repeated format
            // keeps the existing decoder and its state.
            decoder = decoderFactory.supportsFormat(format) ? decoderFactory.create(format) : null;
        }
        if (decoder == null) {
            delegate.format(format);
        } else {
            // Downstream sees the cue MIME type, with the original sampleMimeType passed to setCodecs,
            // subsampleOffsetUs set to Long.MAX_VALUE, and the factory's replacement behaviour.
            cueFormat = format.buildUpon().setSampleMimeType(MimeTypes.APPLICATION_MEDIA3_CUES).setCodecs(format.sampleMimeType).setSubsampleOffsetUs(Long.MAX_VALUE).setCueReplacementBehavior(decoderFactory.getReplacementBehavior(format)).build();
            delegate.format(cueFormat);
        }
    }

    /**
     * Only resets the decoder; the buffer, its indices and the format are left as they are.
     */
    public void release() {
        SubtitleDecoder dec = decoder;
        if (dec != null) {
            dec.reset();
        }
    }
}
