/*
 * Checks that a stream starts with a GIF signature, then walks the file's blocks to count image
 * frames, so that isAnimatedGif can report whether there is more than one. parseHeader must be
 * called first: it reads the signature, readLSD reads the logical screen descriptor and skips any
 * global color table, and readContent scans the blocks that follow. readImage raises the shared
 * frameCount each time a frame's data is fully skipped. Every read advances the stream, so a
 * reader can parse a given stream only once.
 */
package com.lanlaza.app.common.util;

import java.io.IOException;
import java.io.InputStream;

public class GifHeaderReader {
    private InputStream inputStream;
    /**
     * Counts frames seen so far; scanning stops once it reaches MAX_PARSE_FRAME_COUNT.
     */
    private int frameCount = 0;
    /**
     * Two frames are enough to tell whether the image is animated.
     */
    static final int MAX_PARSE_FRAME_COUNT = 2;

    public GifHeaderReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Stays false until parseHeader has counted at least two frames.
     */
    public boolean isAnimatedGif() {
       return frameCount > 1;
    }

    public boolean parseHeader() {
        byte[] signature = new byte[6];
        try {
            inputStream.read(signature);
        } catch (IOException e) {
            return false;
        }
        String gifHeader = new String(signature);
        if (!gifHeader.equals("GIF89a") && !gifHeader.equals("GIF87a")) {
            return false;
        }
        return readLSD();
    }

    private boolean readLSD() {
        readShort();
        readShort();
        int packedLSD = readByte();
        boolean globalColorTableFlag = (packedLSD & 0x80) != 0;
        // Three bits give the table size: low bits 3 mean 2 << 3 = 16 entries, or 48 bytes of RGB
        // to skip.
        int sizeOfGlobalColorTable = 2 << (packedLSD & 0x07);
        // Background color index and pixel aspect ratio, neither of which is needed.
        readByte();
        readByte();
        boolean ok = true;
        if (globalColorTableFlag) {
            ok = skipSubBlock(sizeOfGlobalColorTable * 3);
        }
        if (ok) {
            ok = readContent();
        }
        return ok;
    }

    private boolean readContent() {
        boolean trailerFound = false;
        // Stops at the trailer, the end of the stream or after the second frame, whichever comes
        // first.
        while (frameCount < MAX_PARSE_FRAME_COUNT && !trailerFound) {
            // readByte returns -1 at the end of the stream, which ends the loop through the case
            // below.
            int code = readByte();
            switch (code) {
                case 0x21: // Extension
                    code = readByte();
                    switch (code) {
                        // Each extension is skipped in the same way, as a chain of data
                        // sub-blocks.
                        case 0xf9: // Graphics Control Extension
                            skipBlock();
                            break;
                        case 0xff: // Application Extension
                            skipBlock();
                            break;
                        default:
                            skipBlock();
                            break;
                    }
                    break;

                case 0x2c: // Image Separator
                    readImage();
                    break;
                case 0x3b: // Trailer
                case -1: // End of stream
                    trailerFound = true;
                    break;
                // Any other byte is passed over one at a time.
                default:
                    break;
            }
        }
        return true;
    }

    private boolean readImage() {
        readShort(); // Image Left
        readShort(); // Image Top
        readShort(); // Image Width
        readShort(); // Image Height
        int packed = readByte(); // Packed Fields
        int sizeOfLocalColorTable = 2 << (packed & 0x07);
        boolean localColorTableFlag = (packed & 0x80) != 0;
        if (localColorTableFlag) {
            skipSubBlock(sizeOfLocalColorTable * 3);
        }
        // Skips the LZW minimum code size byte; the image data sub-blocks follow.
        readByte();
        boolean ok = skipBlock();
        if (ok) {
            frameCount++;
        }
        return ok;
    }

    /**
     * Reads a length byte and skips that many bytes, repeating until a zero-length terminator, the
     * end of the stream or a failed skip.
     */
    private boolean skipBlock() {
        boolean ok = true;
        while (true) {
            int sizeofDataSubBlock = readByte();
            if (sizeofDataSubBlock > 0) {
                ok = skipSubBlock(sizeofDataSubBlock);
            }
            if (!(sizeofDataSubBlock > 0 && ok)) {
                break;
            }
        }
        return ok;
    }

    /**
     * A zero length or the end of the stream gives false without skipping anything.
     */
    private boolean skipSubBlock() {
        int sizeofDataSubBlock = readByte();
        return (sizeofDataSubBlock > 0) && skipSubBlock(sizeofDataSubBlock);
    }

    private boolean skipSubBlock(int size) {
        long skipped;
        long remaining = size;
        try {
            while (remaining > 0) {
                skipped = inputStream.skip(remaining);
                if (skipped <= 0) {
                    // When skip makes no progress, a single read tells a stalled skip apart from
                    // the end of the stream.
                    if (inputStream.read() < 0) {
                        return false;
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
        } catch (IOException e) {
            return false;
        }
        // skip may move fewer bytes than asked, so it is repeated; reaching the end of the
        // stream first counts as a failure.
        return true;
    }

    private int readShort() {
        byte[] bytes = new byte[2];
        try {
            inputStream.read(bytes);
        } catch (IOException e) {
            return 0;
        }
        // Little-endian: bytes 0x0A, 0x01 give 0x010A = 266.
        return (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8);
    }

    private int readByte() {
        byte[] bytes = new byte[1];
        try {
            if (inputStream.read(bytes) < 0) {
                return -1;
            }
        } catch (IOException e) {
            return 0;
        }
        return bytes[0] & 0xff;
    }

}
